/*
 * Stand-in for the JCP host: the page classes registered with the control pane.
 */
package ru.CryptoPro.JCP.ControlPane;

import ru.CryptoPro.JCP.pref.ClassRegistry;

public class MainControlPaneConfig extends ClassRegistry {
    private MainControlPaneConfig() {
        super(MainControlPaneConfig.class);
    }

    public static MainControlPaneConfig getConfig() {
        return new MainControlPaneConfig();
    }
}
