/*
 * Stand-in for the JCP host: the control pane. A tab for each page class registered in
 * MainControlPaneConfig, and an Apply button, enabled by setModification(), that applies the
 * modified pages. Start: java -cp stubs.jar ru.CryptoPro.JCP.ControlPane.MainControlPane
 */
package ru.CryptoPro.JCP.ControlPane;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import ru.CryptoPro.JCP.pref.ClassRegistry;

public class MainControlPane extends JPanel {
    private final JButton applyButton = new JButton("Apply");
    private final List<PageInterface> pages = new ArrayList<>();

    public MainControlPane() throws Exception {
        super(new BorderLayout());
        JTabbedPane tabs = new JTabbedPane();
        for (String name : MainControlPaneConfig.getConfig().classes()) {
            PageInterface page = (PageInterface) ClassRegistry.create(name);
            page.setMaster(this);
            tabs.addTab(page.getPage().getName(), page.getPage());
            pages.add(page);
        }
        applyButton.setEnabled(false);
        applyButton.addActionListener(e -> {
            for (PageInterface page : pages)
                if (page.isModified())
                    page.apply();
            applyButton.setEnabled(false);
        });
        add(tabs, BorderLayout.CENTER);
        add(applyButton, BorderLayout.SOUTH);
    }

    public void setModification() {
        applyButton.setEnabled(true);
    }

    public static void main(String[] args) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame("Control pane");
            try {
                frame.setContentPane(new MainControlPane());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(520, 240);
            frame.setVisible(true);
        });
    }
}
