/*
 * Timer task run when a contact's vCard request is aborted: it fetches the contact's picture over
 * HTTP and stores it in the vCard photo cache the same way a vCard result is stored. The photoHash
 * is parsed as a number to build a picture URL, and the first response's location header is
 * followed. The body is decoded, scaled, filtered and encoded into a PHOTO element. Any caught
 * failure leaves the cache unchanged, and the owning row is refreshed afterwards under the screen
 * lock.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.bouncycastle.util.encoders.Base64Encoder;

final class AvatarFetchTask extends TimerTask {
	private final AvatarLoadCallback loader;

	AvatarFetchTask(AvatarLoadCallback callback) { 
		loader = callback;
	}
	
	public final void run() {
		Contact contact = loader.owner.contact;
		String facebookid = contact.photoHash;
		String jid = facebookid + "@chat.facebook.com";
		
		VCardManager manager = XmppClient.getInstance().getVCardManager();
		HttpConnection conn = null;
		try
		{
			// Negating the parsed hash gives the id, so a hash of "-1234" yields 1234. A hash that
			// is not a number leaves conn null, and the first call on it in the next block throws
			// into the general catch.
			long pictureId = -Long.parseLong(facebookid);
			String facebookPic = "http://graph.facebook.com/" + pictureId + "/picture";
			conn = (HttpConnection) Connector.open(facebookPic);
		}
		catch( IOException ioException )
		{
		}
		catch( NumberFormatException notAnId )
		{
			// a hash that is no picture id gives no URL: the default avatar stays
		}
		InputStream in = null;
		try {
			conn.setRequestMethod(HttpConnection.GET);
			// The first request is used only for its location header; the picture itself is read
			// from that address.
			String location = conn.getHeaderField("location");
			conn.close();
			conn = (HttpConnection) Connector.open(location + "");
			conn.setRequestMethod(HttpConnection.GET);
			in = conn.openInputStream();
			// getLength gives -1 when the length is unknown, so len is not positive and the
			// byte-by-byte branch below reads until end of stream.
			long contentLength = conn.getLength();
			if (contentLength > Runtime.getRuntime().freeMemory()) {
				throw new IOException("content length exceeds free memory");
			}
			int len = (int) contentLength;
			byte[] data;
			if (len > 0) {
				int offset = 0;
				data = new byte[len];
				// Reads until the buffer is full or read reports end of stream; a body shorter
				// than the announced length makes the check below throw.
				for (int count = 0; offset != len && count != -1; count = in.read(data, offset, len - offset), offset += count) {
				}
				if (offset != len) {
					throw new IOException("stream ended before the content length");
				}
	        } else {
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            int ch;
	            while ((ch = in.read()) != -1) {
	                baos.write(ch);
	            }
	            data = baos.toByteArray();
	        }
			Picture img = Picture.decode(data, data.length);
			// Scaled to the same square size the default avatar uses, so both fill the avatar
			// column alike.
			img = img.scale(ContactItem.avatarSize, ContactItem.avatarSize);
			byte[] pixels = img.applyFilter(Picture.DEFAULT_FILTER).data;

			Base64Encoder encoder = new Base64Encoder();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			encoder.encode(pixels, 0, pixels.length, baos);
			String base64Str = Base64Util.encode(baos.toByteArray());
		
			XmlElement vcard = new XmlElement("root", "root");
			vcard.addChild(null, "FN").addChild(null, "NICKNAME").setText(jid);
			XmlElement photo = vcard.addChild(null, "PHOTO");
			photo.addChild(null, "TYPE").setText("png");
			photo.addChild(null, "BINVAL").setText(base64Str);
			// Stored under the contact's photoHash, the key loadAvatar looks up in the cache.
			manager.storePhoto(vcard, contact, contact.photoHash);
		} catch(Exception e) {
			// the default avatar stays in place
		} catch(OutOfMemoryError e) {
			// the default avatar stays in place
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (IOException e) {
				}
			}
		}
		// Reached after success and after any caught failure, so the row redraws from whatever the
		// cache now holds.
		synchronized (ScreenManager.getLock()) {
			this.loader.owner.refreshAvatarIcon();
		}
	}
}
