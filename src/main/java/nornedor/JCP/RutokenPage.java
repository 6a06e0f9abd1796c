/*
 * Lets the user choose a smart-card reader on a settings page and saves that choice as a
 * preference that other code reads through the static getReaderName. The constructor builds a
 * combo box of reader names, filtered to Rutoken readers by default, restores the saved name and
 * writes the result back to the preference at once. getListReaders takes a native snapshot of
 * reader names; formComboListReaders filters it into the combo box; reReadComboListReaders runs
 * both when the popup opens or the filter checkbox changes. apply and isModified share
 * m_NameReaderList and m_lastIndex to track what was last saved.
 */
package nornedor.JCP;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.LinkedList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import nornedor.reader.rtUtil;
import nornedor.readerImpl.nativeWinJavaReader;

import ru.CryptoPro.JCP.ControlPane.MainControlPane;
import ru.CryptoPro.JCP.ControlPane.PageInterface;
import ru.CryptoPro.JCP.pref.JCPPref;

public class RutokenPage implements PageInterface, ActionListener, FocusListener {
	private static final String RUTOKENPAGE_NAME = "Rutoken";
	/**
	 * Parts separated by "|": a reader name is kept when it contains any one of them.
	 */
	private static final String FILTER = "Aktiv Co. ruToken|ruToken|Rutoken";
	private JComboBox m_box = null;
	/**
	 * One-slot array so getListReaders can fill or replace the list in slot 0.
	 */
	private LinkedList[] m_boxList = new LinkedList[1];
	private int m_lastIndex = 0;
	protected static final JCPPref pref = new JCPPref(RutokenPage.class);
	public static final String KEY_RUTOKEN_READERNAME = "KEY_RUTOKEN_READERNAME";
	/**
	 * Names that have been applied or restored so far; m_lastIndex points at the one last written
	 * to the preference.
	 */
	private LinkedList m_NameReaderList = null;
	private JPanel m_page = null;
	private JLabel m_label = null;
	private MainControlPane m_main = null;
	private JCheckBox m_checkBox = null;
	boolean m_checkBoxSelected = false;
	private JLabel m_labelCheckBox = null;
	private static RutokenPage m_RutokenPage = null;

	public synchronized static void setRutokenPage(RutokenPage page) {
		m_RutokenPage = page;
	}

	public synchronized static RutokenPage getRutokenPage() {
		return m_RutokenPage;
	}

	public static String getReaderName() {
		return pref.get(KEY_RUTOKEN_READERNAME, "");
	}

	/**
	 * Reads the reader names from the default context, or from the current context when that
	 * returns null. The list is rebuilt only when the snapshot differs from m_ReadersLast. A null
	 * list resets that snapshot, so the list is always filled on that call.
	 */
	public LinkedList[] getListReaders(LinkedList[] list, String filter, boolean[] ret_changed) {
		if (list == null) {
			list = new LinkedList[1];
			m_ReadersLast = null;
		}
		boolean changed = false;
		char p[] = nativeWinJavaReader.getListReadersDefaultContext(m_Readers);
		if (p == null) {
			p = nativeWinJavaReader.getListReadersCurrentContext(m_Readers);
		}
		if (!rtUtil.cmpMultiString(p, m_ReadersLast)){
			rtUtil.multiString2ListString(p, list, filter);
			m_ReadersLast = rtUtil.copyMultiString(p, m_ReadersLast);
			changed = true;
		}
		m_Readers = p;
		if (ret_changed != null && ret_changed.length != 0)
			ret_changed[0] = changed;
		return list;
	}

	/**
	 * With a null filter every name is added. Otherwise a name is added only if it contains a part
	 * of the filter: with FILTER, "ruToken X" matches "ruToken" and is added once, because the
	 * loop breaks after the first match.
	 */
	public void formComboListReaders(LinkedList[] list, String filter) {
		m_box.removeAllItems();
		String[] filterA = (filter != null ? filter.split("\\|") : null);
		for (int i = 0; i < list[0].size(); i++) {
			if (filter != null && ((filterA != null) || (((String) list[0].get(i)).indexOf(filter) == -1))) {
				// keep only readers whose name contains one of the filter parts
				if (filterA != null) {
					int j = 0;
					for (; j < filterA.length; j++)
						if (((String) list[0].get(i)).indexOf(filterA[j]) != -1) {
							m_box.addItem(list[0].get(i));
							break;
						}
				}
			} else
				m_box.addItem(list[0].get(i));
		}
	}

	/**
	 * The list is rebuilt only if the reader set changed or force is set. When keepSelection is
	 * set, the previous selection is restored by matching its string, and it stays unselected if
	 * that reader disappeared.
	 */
	public void reReadComboListReaders(boolean force, boolean keepSelection) {
		boolean[] changed = { false };
		getListReaders(m_boxList, null, changed);
		if (changed[0] || force) {
			String s = null;
			if (keepSelection && (m_box != null))
				s = (String) m_box.getSelectedItem();
			formComboListReaders(m_boxList, m_checkBox.isSelected() ? FILTER : null);
			if (keepSelection && (s != null)) {
				int i = 0;
				int n = m_box.getItemCount();
				for (i = 0; i < n; i++)
					if (s.equals(m_box.getItemAt(i)))
						break;
				if (i < n)
					m_box.setSelectedIndex(i);
			}
			if (m_main != null)
				m_main.setModification();
		}
	}

	/**
	 * An empty combo box is saved as "". Otherwise the selected name is appended once and then
	 * looked up, so duplicates never enter m_NameReaderList.
	 */
	public boolean apply() {
		int index = 0;
		if(m_box.getItemCount() == 0) {
			if (m_NameReaderList.indexOf("") == -1)
				m_NameReaderList.addLast("");
			index = m_NameReaderList.indexOf("");
		} else {
			if(m_NameReaderList.indexOf(m_box.getItemAt(m_box.getSelectedIndex())) == -1) {
				m_NameReaderList.addLast(m_box.getItemAt(m_box.getSelectedIndex()));
			}
			index = m_NameReaderList.indexOf(m_box.getItemAt(m_box.getSelectedIndex()));
		}

		m_lastIndex = index;
		pref.put(KEY_RUTOKEN_READERNAME, (String) m_NameReaderList.get(m_lastIndex));
		return true;
	}

	public JPanel getPage() {
		return m_page;
	}

	public boolean isModified() {
		// an empty list is saved as ""
		return !m_NameReaderList.get(m_lastIndex).equals(m_box.getItemCount() == 0 ? "" : m_box.getItemAt(m_box.getSelectedIndex()));
	}

	public void setMaster(MainControlPane master) {
		m_main = master;
	}

	public void actionPerformed(ActionEvent e) {
		apply();
	}

	public RutokenPage() {
		m_page = new JPanel();
		m_box = new JComboBox<>();
		m_main = null;
		m_label = new JLabel("Select reader:");
		m_checkBox = new JCheckBox();
		m_labelCheckBox = new JLabel("Filter Rutoken:");
		m_page.setName(RUTOKENPAGE_NAME);
		m_page.add(m_label, 0);
		m_label.setVisible(true);
		m_label.setEnabled(true);
		m_page.add(m_box, 1);
		m_page.add(m_labelCheckBox, 2);
		m_label.setVisible(true);
		m_label.setEnabled(true);
		m_page.add(m_checkBox, 3);
		m_checkBox.setSelected(true);
		m_checkBoxSelected = m_checkBox.isSelected();

		m_NameReaderList = new LinkedList();
		getListReaders(m_boxList, null, null);
		formComboListReaders(m_boxList, m_checkBox.isSelected() ? FILTER : null);
		// The listener is registered after the first fill, so building the initial list does not
		// trigger apply.
		m_box.addActionListener(this);

		m_checkBox.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (m_checkBox.isSelected() != m_checkBoxSelected) {
					m_checkBoxSelected = m_checkBox.isSelected();
					reReadComboListReaders(true, true);
				}
				apply();
			}
		});
		m_box.addPopupMenuListener(new PopupMenuListener() {

			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				reReadComboListReaders(false, true);
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
		// At this point m_NameReaderList is empty, so exactly one name is added below.
		if (m_box.getItemCount() == 0)
			m_NameReaderList.addLast("");
		else {
			String s = getReaderName();
			if (s != null && s.length() != 0) {
				int i = 0;
				int n = m_box.getItemCount();
				for (i = 0; i < n; i++)
					if (s.equals(m_box.getItemAt(i)))
						break;
				// A saved name that is no longer present falls back to the first item. For
				// example, a saved "X" with items "A","B" gives i = 0, and "A" is stored.
				if (i < n)
					m_box.setSelectedIndex(i);
				else
					i = 0;
				if (!m_NameReaderList.contains(s)) {
					m_NameReaderList.addLast(m_box.getItemAt(i));
				}
			} else {
				if (!m_NameReaderList.contains(m_box.getItemAt(0)))
					m_NameReaderList.addLast(m_box.getItemAt(0));
			}
		}
		
		// m_lastIndex points at the name just added, which is written back to the preference
		// immediately.
		m_lastIndex = (m_NameReaderList.size() != 0 ? m_NameReaderList.size() - 1 : 0);
		pref.put(KEY_RUTOKEN_READERNAME, (String) m_NameReaderList.get(m_lastIndex));

		setRutokenPage(this);
	}

	public void focusGained(FocusEvent e) {
	}

	public void focusLost(FocusEvent e) {
		
	}
	
	/**
	 * Raw multi-string buffers: the latest native reading and the copy used for change detection.
	 */
	private char[] m_Readers = null;
	private char[] m_ReadersLast = null;
}
