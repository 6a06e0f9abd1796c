/*
 * Stand-in for the JCP host: the settings of a class, kept with java.util.prefs (user root),
 * written at once, so that what one run writes the next run reads.
 */
package ru.CryptoPro.JCP.pref;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class JCPPref {
    private final Preferences node;

    public JCPPref(Class owner) {
        node = Preferences.userRoot().node(owner.getName().replace('.', '/'));
    }

    public String get(String key, String def) {
        return node.get(key, def);
    }

    public void put(String key, String value) {
        node.put(key, value);
        try {
            node.flush();
        } catch (BackingStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean getBoolean(String key, boolean def) {
        return Boolean.parseBoolean(get(key, Boolean.toString(def)));
    }

    public void putBoolean(String key, boolean value) {
        put(key, Boolean.toString(value));
    }
}
