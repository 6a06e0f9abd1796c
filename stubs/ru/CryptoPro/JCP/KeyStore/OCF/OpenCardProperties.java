/*
 * Stand-in for the JCP host: the card service factories registered with OCF.
 */
package ru.CryptoPro.JCP.KeyStore.OCF;

import java.util.List;

import ru.CryptoPro.JCP.pref.ClassRegistry;

public class OpenCardProperties extends ClassRegistry {
    private static final OpenCardProperties FACTORIES = new OpenCardProperties();

    private OpenCardProperties() {
        super(OpenCardProperties.class);
    }

    public static boolean addCardFactory(String name) {
        return FACTORIES.addClassUnchecked(name);
    }

    public static void removeCardFactory(String name) {
        FACTORIES.removeClass(name);
    }

    public static List<String> getCardFactories() {
        return FACTORIES.classes();
    }
}
