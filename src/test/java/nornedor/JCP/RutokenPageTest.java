/*
 * Builds the reader page the way the control pane does and compares its combo box with the
 * terminals listed by the default TerminalFactory, with the name filter on and off. It also checks
 * that choosing a reader saves its name and that the filter keeps only names holding one of its
 * parts. Component 1 of the page is the reader combo box and component 3 is the filter check box.
 */
package nornedor.JCP;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import org.junit.Test;

import ru.CryptoPro.JCP.ControlPane.MainControlPane;
import ru.CryptoPro.JCP.ControlPane.MainControlPaneConfig;

/** The reader page as the control pane creates it, over the readers of pcscd */
public class RutokenPageTest {
    private static List<String> items(JComboBox box) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < box.getItemCount(); i++)
            items.add((String) box.getItemAt(i));
        return items;
    }

    @Test
    public void pageListsReadersAndSavesTheChoice() throws Exception {
        // Once the class is registered, constructing MainControlPane creates the page, and
        // getRutokenPage returns that page.
        MainControlPaneConfig.getConfig().addClassUnchecked(RutokenPage.class.getName());
        new MainControlPane();
        RutokenPage page = RutokenPage.getRutokenPage();
        JComboBox box = (JComboBox) page.getPage().getComponent(1);
        JCheckBox filter = (JCheckBox) page.getPage().getComponent(3);

        // the filter is on and pcscd's virtual readers hold no Rutoken name: no reader, the empty name is saved
        assertEquals(0, box.getItemCount());
        assertEquals("", RutokenPage.getReaderName());

        // With the filter off, every terminal is listed in the order the TerminalFactory gives
        // them.
        filter.doClick();
        List<String> readers = new ArrayList<>();
        for (CardTerminal terminal : TerminalFactory.getDefault().terminals().list())
            readers.add(terminal.getName());
        assertEquals(readers, items(box));

        // Selecting the last reader saves its name as the chosen one.
        box.setSelectedIndex(readers.size() - 1);
        assertEquals(readers.get(readers.size() - 1), RutokenPage.getReaderName());
    }

    @Test
    public void filterKeepsNamesHoldingAFilterPart() throws Exception {
        RutokenPage page = new RutokenPage();
        LinkedList names = new LinkedList(List.of("Aktiv Co. ruToken 0", "Virtual PCD 00 00", "Aktiv Rutoken ECP 00 00"));
        // The filter parts are separated by "|". "Virtual PCD 00 00" holds none of them and is
        // dropped, while "Aktiv Rutoken ECP 00 00" holds "Rutoken" and is kept.
        page.formComboListReaders(new LinkedList[]{names}, "Aktiv Co. ruToken|ruToken|Rutoken");
        assertEquals(List.of("Aktiv Co. ruToken 0", "Aktiv Rutoken ECP 00 00"), items((JComboBox) page.getPage().getComponent(1)));
    }
}
