package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The roster list: each group is a header row followed by its contact rows, all held as menu items
 * of the roster screen.
 */
final class RosterModel {

	private final RosterScreen screen;

	/** Groups in list order. */
	Vector groups = new Vector();

	/** Group -> Vector of its rows. */
	private Hashtable rows = new Hashtable();

	/** Group -> header row. */
	private Hashtable headers = new Hashtable();

	/** Row -> the panel that shows it (with its options row) in the screen. */
	private Hashtable panels = new Hashtable();

	RosterModel(RosterScreen screen) {
		this.screen = screen;
	}

	/** Index of the group's header in the screen's items (a header shows while its group has rows). */
	private int offset(GroupBase group) {
		int pos = 0;
		for (int i = 0; i < groups.size() && groups.elementAt(i) != group; i++) {
			int n = count((GroupBase) groups.elementAt(i));
			pos += n == 0 ? 0 : 1 + n;
		}
		return pos;
	}

	void addGroup(GroupBase group, int index) {
		if (index > groups.size()) {
			index = groups.size();
		}
		groups.insertElementAt(group, index);
		rows.put(group, new Vector());
		TextItem header = new TextItem(group.groupName);
		header.font = Theme.boldFont;
		header.focusable = false;
		headers.put(group, header);
	}

	int count(GroupBase group) {
		Vector v = (Vector) rows.get(group);
		return v == null ? 0 : v.size();
	}

	Vector getItems(GroupBase group) {
		return (Vector) rows.get(group);
	}

	void insert(GroupBase group, MenuItem item, int index) {
		Vector v = (Vector) rows.get(group);
		if (v == null) {
			// a disposed group that gets rows again comes back at the end of the list
			addGroup(group, groups.size());
			v = (Vector) rows.get(group);
		}
		if (v.size() == 0) {
			screen.insertMenuItem(offset(group), (MenuItem) headers.get(group));
		}
		v.insertElementAt(item, index);
		screen.insertMenuItem(offset(group) + 1 + index, panel(item));
	}

	void remove(GroupBase group, MenuItem item) {
		Vector v = (Vector) rows.get(group);
		if (v != null && v.removeElement(item)) {
			screen.removeMenuItem(panel(item));
			panels.remove(item);
			if (v.size() == 0) {
				screen.removeMenuItem((MenuItem) headers.get(group));
			}
		}
	}

	/** Takes the group, its header and its rows out of the list. */
	void dispose(GroupBase group) {
		Vector v = (Vector) rows.remove(group);
		for (int i = 0; v != null && i < v.size(); i++) {
			screen.removeMenuItem(panel((MenuItem) v.elementAt(i)));
			panels.remove(v.elementAt(i));
		}
		MenuItem header = (MenuItem) headers.remove(group);
		if (header != null) {
			screen.removeMenuItem(header);
		}
		groups.removeElement(group);
	}

	/** All rows of the list, headers included. */
	Vector getItems() {
		return screen.getItems();
	}

	private MenuItem panel(MenuItem item) {
		MenuItem panel = (MenuItem) panels.get(item);
		if (panel == null && item instanceof ContactItem) {
			panel = new RosterItemPanel((ContactItem) item, screen);
			panels.put(item, panel);
		}
		return panel == null ? item : panel;
	}

	/** The row of the selected panel (or the selected header). */
	MenuItem getSelectedItem() {
		int i = screen.selectedIndex;
		MenuItem item = i >= 0 && i < screen.getItems().size() ? (MenuItem) screen.getItems().elementAt(i) : null;
		return item instanceof RosterItemPanel ? ((RosterItemPanel) item).items[0] : item;
	}

	/** The group headers. */
	MenuItem[] toArray() {
		MenuItem[] result = new MenuItem[groups.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (MenuItem) headers.get(groups.elementAt(i));
		}
		return result;
	}

	/** Keeps the focus on the row whose chat is being opened. */
	void track(ContactItem item) {
		int index = panels.get(item) == null ? -1 : screen.indexOf((MenuItem) panels.get(item));
		if (index >= 0) {
			screen.setFocusIndex(index);
		}
	}
}
