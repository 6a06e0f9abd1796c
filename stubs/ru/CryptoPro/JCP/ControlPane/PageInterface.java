/*
 * Stand-in for the JCP host: a page of the control pane.
 */
package ru.CryptoPro.JCP.ControlPane;

import javax.swing.JPanel;

public interface PageInterface {
    JPanel getPage();

    void setMaster(MainControlPane master);

    boolean isModified();

    boolean apply();
}
