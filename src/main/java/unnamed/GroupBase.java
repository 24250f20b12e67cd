package unnamed;

import java.util.Hashtable;

/**
 * A named section of the roster list, kept in the group registry by its key.
 */
class GroupBase {

	static Strings strings = Strings.getInstance();

	/** Registry key (group name, or the screen's selfKey alias) -> group. */
	static Hashtable groupRegistry = new Hashtable();

	String groupKey;
	String groupName;
	RosterModel model;

	GroupBase(String name, RosterModel model, int index) {
		this.groupKey = name;
		this.groupName = name;
		this.model = model;
		model.addGroup(this, index);
	}

	/**
	 * Returns the registered group of that name, else creates and registers it: first in the list
	 * when scroller is set, else last.
	 */
	static GroupBase getOrCreate(String name, RosterModel model, boolean scroller) {
		GroupBase group = (GroupBase) groupRegistry.get(name);
		if (group == null) {
			group = new RosterGroup(name, model, scroller ? 0 : model.groups.size());
			groupRegistry.put(name, group);
		}
		return group;
	}
}
