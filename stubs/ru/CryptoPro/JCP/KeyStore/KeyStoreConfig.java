/*
 * Stand-in for the JCP host: the key store classes registered with JCP.
 */
package ru.CryptoPro.JCP.KeyStore;

import ru.CryptoPro.JCP.pref.ClassRegistry;

public class KeyStoreConfig extends ClassRegistry {
    private KeyStoreConfig() {
        super(KeyStoreConfig.class);
    }

    public static KeyStoreConfig getConfig() {
        return new KeyStoreConfig();
    }
}
