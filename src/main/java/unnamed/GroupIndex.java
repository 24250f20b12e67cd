package unnamed;

/**
 * Finds the group shown by a roster list.
 */
final class GroupIndex {
	/**
	 * The group holding the list's selected row, else its first group.
	 */
	static RosterGroup groupOf(RosterModel list) {
		MenuItem selected = list.getSelectedItem();
		for (int i = 0; i < list.groups.size(); i++) {
			RosterGroup g = (RosterGroup) list.groups.elementAt(i);
			if (selected != null && list.getItems(g).contains(selected)) {
				return g;
			}
		}
		return list.groups.size() > 0 ? (RosterGroup) list.groups.elementAt(0) : null;
	}
}
