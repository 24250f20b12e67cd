/*
 * Timer task that ensures the client's binder and then sends one ping IQ for each contact in its
 * vector. Each IQ is addressed to the contact's jid, an at sign, and the Base64 of config entry
 * 43. That entry defaults to the client's own resource. The IQ is handed to the client's stanza
 * handler.
 */
package unnamed;

import java.util.Enumeration;
import java.util.TimerTask;
import java.util.Vector;

final class PresenceTimerTask 
extends TimerTask 
{
	private final Vector contacts;

	PresenceTimerTask(Vector contacts)
	{
		this.contacts = contacts;
	}

	public final void run()
	{
		XmppClient.getInstance().ensureBinder();
			for (Enumeration e = contacts.elements(); e.hasMoreElements(); )
			{	
				Contact c = (Contact) e.nextElement();
				XmlElement iq = new PageRef(XmppClient.getInstance().getContact().createIq(null));  
				StringBuffer to = new StringBuffer();
				to.append(c.jid).append("@");
				to.append(Base64Util.encode(AppConfig.getInstance().getWithDefault((short) 43, XmppClient.getInstance().getContact().getResource())));

				iq.setAttribute("to", to.toString());
				iq.addChild(new XmlElement(Namespace.NS_PING,"x"));

				XmppClient.getInstance().handleStanza(iq);
			}

	}
}
