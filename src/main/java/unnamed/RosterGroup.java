/*
 * Contact group that keeps one ContactItem per Contact in itemsByContact and their order in a
 * RosterModel. updateItem moves, inserts or removes a contact's row so that each row compares at
 * most equal to its left neighbour under Contact.compareTo, then refreshes it. When a group's
 * model count drops to zero, the group disposes itself and leaves the group registry. createItem
 * picks the row class from the contact's presence and type.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Contact group.
 *
 */
public class RosterGroup extends GroupBase {

	public static TextItem groupHeaderLabel = new TextItem(GroupBase.strings.get(254));
	
	public Hashtable itemsByContact;
	
	protected RosterGroup(String name, RosterModel model, int index) {
		super(name, model, index);
		
		itemsByContact = new Hashtable();
		
		new StringBuffer().append("UIContactGroup ").append(name).toString();
		DebugLog.log();
	}
	
	/**
	 * Remove item by contact.
	 * @param contact 
	 */
	public final void removeItem(Contact contact) {
		// Removing a contact without a row still checks whether the group is now empty.
		MenuItem item = (MenuItem) itemsByContact.remove(contact);
		if (item != null) {
			model.remove(this, item);
		}
		if (model.count(this) == 0) {
			model.dispose(this);
			groupRegistry.remove(groupKey);
			if (this == RosterScreen.findGroup(false)) {
				groupRegistry.remove(RosterScreen.getInstance().selfKey);
			}
		}
	}
	
	/**
	 * Update (remove/insert) item.
	 * @param contact
	 * @return modification status
	 */
	public boolean updateItem(Contact contact) {
		boolean result = false;
		
		ContactItem item = (ContactItem) itemsByContact.get(contact);
		RosterScreen app = RosterScreen.getInstance();
		
		int count = model.count(this);
		
		// A missing row counts as out of place, so a new row goes through the insert path.
		boolean orderViolation = false;
		{
			if (item == null) {
				orderViolation = true; // always
			} else {
				ContactItem otherItem = item;
				Vector items = model.getItems(this);
				if (items != null) {
					int index = items.indexOf(otherItem);
					if (index > 0) {
						ContactItem left = (ContactItem) items.elementAt(index - 1);
						// Order rule: a row must not compare greater than its left neighbour or
						// less than its right one.
						orderViolation |= (otherItem.contact.compareTo(left.contact) > 0);
					}
					if (index < items.size() - 1) {
						ContactItem right = (ContactItem) items.elementAt(index + 1);
						orderViolation |= (otherItem.contact.compareTo(right.contact) < 0);
					}
				}
			}
		}
		
		if (item != null && orderViolation) {
			result = true;
			model.remove(this, item);
		}
		
		// A new row is created only for an available contact or while offline contacts are shown,
		// even if shouldShow would allow it.
		if (item != null || contact.isAvailable() || app.isOfflineShown()) {
			boolean included = false;
			if (shouldShow(contact)) {
				if (orderViolation) {
					if (item == null) {
						item = createItem(contact);
						itemsByContact.put(contact, item);
					}
					result = true;
					{
						// binary search for the insert position
						int index = 0, count1;
						int min = 0;
		
						// Binary search for the first row the new item does not compare less than.
						// With four rows where the item is less than the first two: mid 2 gives
						// max 2, mid 1 gives min 2, so it goes in at index 2.
						for (int max = (count1 = model.count(this)); min != max; ) {
							int mid = (min + max) / 2;
							ContactItem other = (ContactItem) model.getItems(this).elementAt(mid);
							if (item.contact.compareTo(other.contact) < 0) {
								min = mid + 1;
							} else {
								max = mid;
							}
						}
		
						index = min;
		
						model.insert(this, item, index);
					}
				}
				result |= item.refresh();
			}
		}
		
		// Hidden contacts lose both the model entry and the map entry.
		if (!shouldShow(contact)) {
			if (item != null) {
				model.remove(this, item);
				result = true;
			}
			itemsByContact.remove(contact);
		}
		
		int newCount = model.count(this);
		
		if (newCount == 0) {
			model.dispose(this);
			groupRegistry.remove(groupName);
			if (this == RosterScreen.findGroup(false)) {
				groupRegistry.remove(app.selfKey);
			}
			// Emptying a group that had rows counts as a change; a group that was already empty
			// does not.
			if (count != 0) {
				result = true;
			}
		}
		
		return result;
	}
	
	
	protected boolean shouldShow(Contact contact) {
		RosterScreen app = RosterScreen.getInstance();
		
		return contact.isAvailable() || app.isOfflineShown() || RosterScreen.allowedJids.contains(contact.jid);
	}

	/**
	 * Get item for contact.
	 * @param contact
	 * @return items
	 */
	public final ContactItem getItem(Contact contact) {
		return (ContactItem) itemsByContact.get(contact);
	}
	
	
	public static RosterGroup create(String groupName, RosterModel model,
			boolean scroller) {
		
		// The group registered under this name must be a RosterGroup, or the cast throws
		// ClassCastException.
		return (RosterGroup) GroupBase.getOrCreate(groupName, model, scroller);
	}

	
	protected static ContactItem createItem(Contact contact) {
		XmppClient client = XmppClient.getInstance();
		
		ContactItem item = null;
		{
			// A stored presence wins over the room check, so a room contact with a presence
			// becomes a PresenceContactItem.
			XmlElement presence = (XmlElement) client.getRoster().presences.get(contact.jid);
			if (presence != null) {
				String presenceType = presence.findChild(
						new String[] { Namespace.defaultUri, Namespace.defaultUri },
						new String[] { "query", Namespace.queryUri }).getAttribute("type");
				item = new PresenceContactItem(contact, presenceType);
			} else if (contact instanceof RoomContact) {
				item = new RoomContactItem(contact);
			} else {
				item = new ContactItem(contact);
			}
		}
		
		return item;
	}
}
