/*
 * Callback that takes a downloaded vCard and shrinks its photo to avatar size. It writes the
 * result back into the vCard's PHOTO/BINVAL, caches the serialized vCard under the contact's jid,
 * and dispatches VCARD_CHANGED with the contact and the extracted data. VCardManager.refresh
 * creates it with the manager, whose cache it uses, and the contact. Aborts are ignored.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

import org.bouncycastle.util.encoders.Base64Encoder;

public final class PhotoHandler implements Callback
{

    private Contact contact;

    private VCardManager manager;

    PhotoHandler(VCardManager manager, Contact contact)
    {
        this.manager = manager;
        this.contact = contact;
    }

    public final void onAbort()
    {

    }

    public final void onResult(Object info)
    {
        XmlElement vCard = (XmlElement) info;

        // extractPhoto returns null when there is no PHOTO with a BINVAL; in that case nothing is
        // renamed, cached or dispatched.
        Object[] data = VCardManager.extractPhoto(vCard);
        if (data!=null)
        {
            contact.name = (String) data[0];

            // data[1] is {imgType, imgBytes}, so index 1 holds the image bytes.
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
                e.printStackTrace();
            }

            // The Base64 of the scaled image replaces the original bytes inside data, so
            // VCARD_CHANGED listeners receive the scaled version.
            originalImgData = out.toByteArray();


            ((Object[]) data[1])[1] = originalImgData;


            XmlElement binVal = vCard.getOrCreatePath(
                    new String[]{null, null},
                    new String[]{"PHOTO", "BINVAL"});
            binVal.clearText();
            binVal.setText(Base64Util.encode(originalImgData));

            byte[] vCardBytes = vCard.serialize();
            // Keyed by jid, the same key VCardManager's constructor passes to parseCached to read
            // the own contact's name.
            manager.cache.store(contact.jid, vCardBytes);
            Registry.dispatch(VCardManager.VCARD_CHANGED,new Object[]{contact,data});
        }


    }

    public PhotoHandler()
    {
    }

    /**
     * Opens a Generic Connection Framework connection for the URL; any IOException goes to the
     * caller.
     */
    public static Connection openConnection(String url) throws IOException
    {
        return Connector.open(url + "");
    }

}
