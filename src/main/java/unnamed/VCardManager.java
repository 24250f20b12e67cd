/*
 * Keeps contacts' vCard photos current. Presence packets are watched, and when a known contact's
 * advertised photo hash changes, its vCard is requested over XMPP as an IQ get. Each request
 * returns a VCardFuture that VCardResultAdapter completes; the callback attached to it
 * (PhotoHandler after refresh, UiHelper after a hash change) then acts on the vCard. storePhoto
 * and PhotoHandler scale the photo to avatar size, cache the rewritten vCard in a VCardStore and
 * dispatch VCARD_CHANGED. Cached entries are parsed back with KXmlParser and reduced by
 * extractPhoto to {name, {type, bytes}}.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.bouncycastle.util.encoders.Base64Encoder;
import org.kxml2.io.KXmlParser;

public final class VCardManager implements PacketListener
{
    private XmppClient client;
    VCardStore cache;
    public static String VCARD_CHANGED = "_vcard_changed";

    /**
     * Fills the own contact's name from the cached vCard for its own jid, then subscribes to
     * presence packets.
     */
    public VCardManager(XmppClient client)
    {
        this.client = client;
        this.cache = VCardStore.open();
        // The own account's vCard is cached under client.jid (PhotoHandler stores it there), so
        // the name is available before any request.
        Object[] data = parseCached(client.jid);
        String name = null;
        if (data != null)
        {
            name = (String) data[0];
            // data is null when the cached vCard has no photo, so the name is not applied in that
            // case either; a vCard without FN or NICKNAME gives "".
            if (name != null)
            {
                client.getContact().name = name;
            }
        }


        PacketRouter router = client.getStream();
        // Presence carries the vcard-temp:x:update photo hash that handlePacket compares.
        TopicFilter filter = new TopicFilter("presence", null, null);

        router.addListener(filter, this, false);
    }

    /**
     * Returns {name, {imgType, imgBytes}}, or null when there is no PHOTO with a BINVAL. Name is
     * FN, else NICKNAME, else "".
     */
    static Object[] extractPhoto(XmlElement vCard)
    {
        XmlElement nameEl = vCard.getChild(null, "FN");
        if (nameEl == null)
        {
            nameEl = vCard.getChild(null, "NICKNAME");
        }
        String name = nameEl == null ? "" : nameEl.getText();

        XmlElement photoEl = vCard.getChild(null, "PHOTO");
        if (photoEl == null)
        {
            return null;
        }


        // TYPE may be left out (imgType is then null); a PHOTO without BINVAL holds no image.
        XmlElement typeElement = photoEl.getChild(null, "TYPE");

        String imgType = typeElement == null ? null : typeElement.getText();

        XmlElement binVal = photoEl.getChild(null, "BINVAL");
        if (binVal == null)
        {
            return null;
        }

        byte[] imgBytes = binVal.getBinary();
        return new Object[]
                {
                        name,
                        new Object[]
                                {
                                        imgType, imgBytes
                                }
                };
    }

    /**
     * Sends an IQ get with an empty vcard-temp vCard child and returns at once; VCardResultAdapter
     * completes or fails the future when the reply arrives.
     */
    public final VCardFuture requestVCard(String jidAddress)
    {


        VCardFuture future = new VCardFuture();


        IqRequest request = new IqRequest(jidAddress, "get");
        XmlElement vCard = request.addChild("vcard-temp", "vCard");
        vCard.setAttribute("version", "2.0");
        vCard.setAttribute("prodid", "-//HandGen//NONSGML vGen v1.0//EN");

        request.send(client.getStream(), new VCardResultAdapter(future));

        return future;

    }

    public final void refresh()
    {
        final Contact contact = client.getContact();
        // The cached entry is dropped first, so getCachedPhoto(jid) returns null until
        // PhotoHandler stores the reply.
        VCardStore.open().remove(contact.jid);

        requestVCard(contact.jid).onComplete(new PhotoHandler(this,contact));

    }

    public final void handlePacket(XmlElement element)
    {
        // Presence from senders missing from the roster is ignored.
        final Contact contact = client.getRoster().findContact(element.getAttribute("from"));
        if (contact == null)
        {
            return;
        }

        XmlElement vcardUpdate = element.getChild("vcard-temp:x:update", "x");

        if (vcardUpdate == null)
        {
            return;
        }

        XmlElement photo = vcardUpdate.getChild(null,"photo");

        if (photo == null)
        {
            return;
        }


        String hash = photo.getText();

        // A vCard is fetched only when an earlier hash was known and differs. For example, null to
        // "abc" just records "abc" and refreshes the row, while "abc" to "def" also fetches the
        // vCard.
        if (contact.photoHash!=null && !hash.equals(contact.photoHash))
        {
            requestVCard(contact.jid).onComplete(new UiHelper(this,contact,hash));
        }

        if (!hash.equals(contact.photoHash))
        {
            boolean first = contact.photoHash == null;
            contact.photoHash = hash;
            XmppClient.getInstance().getRoster().save();
            if (first)
            {
                // the row may have painted before the hash was known: it loads the photo now
                refreshRow(contact);
            }
        }




    }

    /**
     * Returns {imgType, imgBytes} from the vCard cached under key, or null when nothing is cached,
     * the entry does not parse, or it has no PHOTO BINVAL.
     */
    public final Object[] getCachedPhoto(String key)
    {
        Object[] data = parseCached(key);
        if (data!=null)
        {
            return (Object[]) data[1];
        }
        return null;
    }

    private Object[] parseCached(String key)
    {
        byte[] data = cache.load(key);

        if (data!=null)
        {
            XmlElement vCardElement = null;

            KXmlParser reader = new KXmlParser();
            try
            {
                // Namespace processing must be enabled before parsing starts, which is why the
                // feature is set before the input.
                reader.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);
                // The bytes are decoded with the platform default charset.
                reader.setInput(new InputStreamReader(new ByteArrayInputStream(data)));
                vCardElement = TopicFilter.parseDocument(reader);

            }
            catch (Exception e)
            {
            }

            // An entry that does not parse counts as none cached.
            return vCardElement == null ? null : VCardManager.extractPhoto(vCardElement);
        }

        return null;
    }

    /**
     * Unlike PhotoHandler, this sets contact.photoHash, saves the roster and caches under the new
     * hash rather than the jid. A vCard without a PHOTO BINVAL changes nothing, not even the hash.
     */
    public final void storePhoto(Object vCard, Contact contact, String newHash)
    {


        Object[] data = extractPhoto((XmlElement) vCard);
        if (data!=null)
        {
            // photo changed!
            contact.photoHash = newHash;

            XmppClient.getInstance().getRoster().save();
            byte[] originalImgData = (byte[]) ((Object[]) data[1])[1];


            // force resize

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Base64Encoder encoder = new Base64Encoder();
            byte[] raw = Picture.decode(originalImgData,originalImgData.length).scale(ContactItem.avatarSize,ContactItem.avatarSize).applyFilter(Picture.DEFAULT_FILTER).data;

            try
            {
                encoder.encode(raw,0,raw.length,out);
            }
            catch (IOException e)
            {
            }

            originalImgData = out.toByteArray();


            ((Object[]) data[1])[1] = originalImgData;


            XmlElement binVal = ((XmlElement) vCard).getOrCreatePath(
                    new String[] {null, null},
                    new String[] {"PHOTO", "BINVAL"});
            binVal.clearText();
            binVal.setText(Base64Util.encode(originalImgData));

            byte[] vCardBytes = ((XmlElement) vCard).serialize();
            // Keyed by the photo hash, so this contact's photo is found by passing its hash to
            // getCachedPhoto.
            cache.store(contact.photoHash,vCardBytes);
            Registry.dispatch(VCARD_CHANGED,new Object[]{contact,data});
            // Runs after the store so the row picks up the newly cached avatar.
            refreshRow(contact);
        }
    }

    /** Refreshes the contact's roster row (its avatar from the cache), which is repainted. */
    private void refreshRow(Contact contact)
    {
        // Holding the screen lock keeps this roster update from running alongside other code that
        // synchronizes on it.
        synchronized (ScreenManager.getLock())
        {
            RosterScreen.processContact(client.listener, contact);
        }
    }
}
