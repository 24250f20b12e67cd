/*
 * Timer task that first refreshes the roster of the roster screen's client. When a contact table
 * was given, it then passes each key, cast to Contact, to the group returned by
 * RosterScreen.findGroup(true), taking the screen lock separately for each update.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimerTask;

final class ContactCleanupTask 
extends TimerTask
{
	private final RosterScreen service;
	private final Hashtable contacts;

	ContactCleanupTask(RosterScreen service, Hashtable contacts)
	{
		this.service = service;
		this.contacts = contacts;
	}

	public final void run()
	{
		RosterScreen.getClient(this.service).getRoster().refresh();
		if (this.contacts != null)
		{
			Enumeration contactEnumeration = this.contacts.keys();
			RosterGroup filterGroup = RosterScreen.findGroup(true);
			while (contactEnumeration.hasMoreElements())
			{
				Contact contact = (Contact) contactEnumeration.nextElement();
				synchronized (ScreenManager.getLock())
				{
					filterGroup.updateItem(contact);
				}
			}

		}
	}
}
