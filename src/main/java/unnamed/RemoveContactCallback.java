/*
 * Dialog callback that deletes a roster contact, acting only when the pressed label equals strings
 * entry 9 and an item is set. It removes the entry from the roster and closes any open chat
 * session for its jid. It drops the jid from the roster entries table and from the roster screen.
 * Finally it sends an IQ set whose roster query holds a destroy child.
 */
package unnamed;

final class RemoveContactCallback 
extends Dialog
{
	private final RosterScreen service;
	private final ContactItem item;

	RemoveContactCallback(RosterScreen service, MenuScreen parentScreen, String title, 
			String message, String[] buttons, ContactItem item)
	{
		super(parentScreen, title, message, buttons);
		this.service = service;
		this.item = item;
	}

	public final void onButtonPressed(String buttonLabel)
	{
		if (!RosterScreen.getStrings().get(9).equals(buttonLabel) || this.item == null) 
		{
			return;
		}
		Contact entry = this.item.contact;

		RosterScreen.getClient(this.service).getRoster().removeEntry(entry, false);
		Session screen;
		screen = (Session) RosterScreen.chatScreens.get(entry.jid);
		if (screen != null)
		{
			screen.close();
		}
		IqRequest request = new IqRequest(entry.jid, "set");
		request.setChild(Namespace.NS_ROSTER, "query").setChild(null, "destroy");
		RosterScreen.getClient(this.service).getRoster().entries.remove(entry.jid);
		this.service.removeRosterEntry(entry);
		request.send(RosterScreen.getClient(this.service), null);

	}

}
