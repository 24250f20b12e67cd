package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 8: avatars from vCards, the avatar cache, the picture URL fallback and the photo hash rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AvatarTest {

    static Peer bob, dave;

    @BeforeClass
    public static void start() throws Exception {
        // the picture host on port 80, reached through the pom's hosts file
        Emu.startStubs("stubs.web.port=80");
        bob = new Peer("bob", "<presence/>");
        dave = new Peer("dave", "<presence/>");
        Emu.startMidlet();
        Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return Emu.screen() instanceof RegisterScreen && Emu.texts().indexOf("Connect") >= 0;
            }
        }, 10000);
        Emu.linkDevice("alice");
        RegisterScreen login = (RegisterScreen) Emu.screen();
        new LoginTask(login).run();
        login.onItemAction(RegisterScreen.getLoginItem(login));
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return Emu.screen() == RosterScreen.getInstance() && contact("dave").photoHash != null;
            }
        }, 15000));
    }

    @AfterClass
    public static void stop() throws Exception {
        Emu.stopStubs();
    }

    static Contact contact(String user) {
        return XmppClient.getInstance().getRoster().getContact(user + "@chat.example");
    }

    static ContactItem row(String user) {
        ContactItem item = null;
        for (java.util.Enumeration e = GroupBase.groupRegistry.elements(); item == null && e.hasMoreElements(); ) {
            item = ((RosterGroup) e.nextElement()).getItem(contact(user));
        }
        return item;
    }

    /** The colour of the top left pixel of the user's avatar in the roster. */
    static int avatar(String user) {
        int[] px = new int[1];
        row(user).avatarView.image.getImage().getRGB(px, 0, 1, 0, 0, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    /** Waits until the user's row shows an avatar of that colour (with no refresh or key press). */
    static boolean shows(final String user, final int rgb) throws Exception {
        return Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return avatar(user) == rgb;
            }
        }, 5000);
    }

    /** Job: a contact's vCard photo, or when the vCard fails the picture URL, becomes the avatar; the own name comes from the own vCard. */
    @Test
    public void a_contactsShowTheirPhotos() throws Exception {
        assertTrue("bob " + Integer.toHexString(avatar("bob")), shows("bob", 0x4060d0));
        assertTrue("dave " + Integer.toHexString(avatar("dave")), shows("dave", 0xc08020));
        assertEquals("Alice Adams", XmppClient.getInstance().getContact().name);
        assertEquals("Alice Adams", RosterScreen.getInstance().getTitle());
    }

    /** A presence with a changed photo hash fetches the new photo, cached under the new hash. */
    @Test
    public void b_changedHashBringsTheNewPhoto() throws Exception {
        final String old = contact("bob").photoHash;
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(16, 16, 1);
        img.setRGB(0, 0, 16, 16, new int[256], 0, 0);
        img.setRGB(0, 0, 0x20c020);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", png);
        // bob publishes a new photo (a vCard set), as a user who changes the picture
        bob.send("<iq type='set' id='v'><vCard xmlns='vcard-temp'><PHOTO><TYPE>image/png</TYPE><BINVAL>"
                + Base64Util.encode(png.toByteArray()) + "</BINVAL></PHOTO></vCard></iq>");
        assertTrue(bob.waitFor("id=\"v\""));
        bob.send("<presence/>");
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return !old.equals(contact("bob").photoHash);
            }
        }, 5000));
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return VCardStore.getInstance().load(contact("bob").photoHash) != null;
            }
        }, 5000));
        assertTrue("bob " + Integer.toHexString(avatar("bob")), shows("bob", 0x20c020));
    }

    /** The number of iq requests made so far (this probe is one of them). */
    static int iqs() {
        return Integer.parseInt(new IqRequest(null, "get").getAttribute("id").substring(1));
    }

    /** Started again (the stored hash, a new row): the cached avatar shows and no vCard is asked for. */
    @Test
    public void c_cachedAvatarNeedsNoRequest() throws Exception {
        final ContactItem item = new ContactItem(contact("bob"));
        int before = iqs();
        item.scheduleLoad();
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                int[] px = new int[1];
                item.avatarView.image.getImage().getRGB(px, 0, 1, 0, 0, 1, 1);
                return (px[0] & 0xFFFFFF) == 0x20c020;
            }
        }, 5000));
        assertEquals(before + 1, iqs());
    }

    /** The same hash again asks for nothing. */
    @Test
    public void d_sameHashAsksNothing() throws Exception {
        int before = iqs();
        bob.send("<presence/>");
        Thread.sleep(500);
        assertEquals(before + 1, iqs());
    }

    /** A row painted before the contact's first hash loads the photo when it comes; the manager only records that hash. */
    @Test
    public void e_firstHashLoadsInTheRowAlreadyPainted() throws Exception {
        assertNull(contact("carol").photoHash);
        ChatTest.choose("Show offline contacts");
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return row("carol").isLoaded();
            }
        }, 5000));
        int before = iqs();
        new Peer("carol", "<presence/>");
        assertTrue("carol " + Integer.toHexString(avatar("carol")), shows("carol", 0x40a050));
        assertEquals(before + 2, iqs());
    }
}
