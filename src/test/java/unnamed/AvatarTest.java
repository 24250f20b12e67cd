package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Avatars from vCards, the avatar cache, the picture URL fallback and the photo hash rules. */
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
        return avatar(row(user));
    }

    /** The colour of the top left pixel of this row's avatar. */
    static int avatar(ContactItem item) {
        int[] px = new int[1];
        item.avatarView.image.getImage().getRGB(px, 0, 1, 0, 0, 1, 1);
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

    /** A contact's vCard photo, or when the vCard fails the picture URL, becomes the avatar; the own name comes from the own vCard. */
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
        // bob publishes a new photo (a vCard set), as a user who changes the picture
        bob.send("<iq type='set' id='v'><vCard xmlns='vcard-temp'><PHOTO><TYPE>image/png</TYPE><BINVAL>"
                + png(0x20c020) + "</BINVAL></PHOTO></vCard></iq>");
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

    /** Waits until this row shows an avatar of that colour. */
    static boolean shows(final ContactItem item, final int rgb) throws Exception {
        return Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return avatar(item) == rgb;
            }
        }, 5000);
    }

    /** A PNG in Base64 whose top left pixel has this colour. */
    static String png(int rgb) throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(16, 16, 1);
        img.setRGB(0, 0, 16, 16, new int[256], 0, 0);
        img.setRGB(0, 0, rgb);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", png);
        return Base64Util.encode(png.toByteArray());
    }

    /** The number of iq requests made so far (this probe is one of them). */
    static int iqs() {
        return Integer.parseInt(new IqRequest(null, "get").getAttribute("id").substring(1));
    }

    /** Started again (the stored hash, a new row): the cached avatar shows and no vCard is asked for. */
    @Test
    public void c_cachedAvatarNeedsNoRequest() throws Exception {
        ContactItem item = new ContactItem(contact("bob"));
        int before = iqs();
        item.scheduleLoad();
        assertTrue(shows(item, 0x20c020));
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

    /** A cached entry that does not parse is asked for again; a vCard's PHOTO without TYPE still gives the avatar, one without BINVAL none. */
    @Test
    public void f_brokenCacheAndPartialPhotos() throws Exception {
        VCardStore.getInstance().store(contact("bob").photoHash, "<vCard".getBytes());
        final ContactItem item = new ContactItem(contact("bob"));
        item.scheduleLoad();
        // refreshed as a repaint does: the load task's own refresh may end after the vCard's
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                synchronized (ScreenManager.getLock()) {
                    item.refreshAvatarIcon();
                }
                return avatar(item) == 0x20c020;
            }
        }, 5000));
        VCardManager manager = XmppClient.getInstance().getVCardManager();
        XmlElement vCard = new XmlElement("vcard-temp", "vCard");
        vCard.addChild(null, "PHOTO").addChild(null, "BINVAL").setText(png(0x3050a0));
        new UiHelper(manager, contact("bob"), "7").onResult(vCard);
        assertTrue("bob " + Integer.toHexString(avatar("bob")), shows("bob", 0x3050a0));
        vCard = new XmlElement("vcard-temp", "vCard");
        vCard.addChild(null, "PHOTO").addChild(null, "EXTVAL").setText("http://pictures.example/bob.png");
        new UiHelper(manager, contact("bob"), "8").onResult(vCard);
        assertEquals("7", contact("bob").photoHash);
    }

    /** A photo hash that is no picture id: the picture URL fallback gives up, the vCard is not asked for again, and the avatar timer goes on. */
    @Test
    public void g_hashThatIsNoPictureIdKeepsTheTimer() throws Exception {
        final String hex = "a94a8fe5ccb19ba61c4c0873d391e987982fbbd3";
        dave.send("<presence><x xmlns='vcard-temp:x:update'><photo>" + hex + "</photo></x></presence>");
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return hex.equals(contact("dave").photoHash);
            }
        }, 5000));
        // the roster's row asks for the vCard once, and its fallback gives up
        Thread.sleep(1000);
        int before = iqs();
        new ContactItem(contact("dave")).scheduleLoad();
        Thread.sleep(1000);
        // one vCard request, and no more once the fallback has given up
        assertEquals(before + 2, iqs());
        final boolean[] ran = new boolean[1];
        Base64Util.timer.schedule(new java.util.TimerTask() {
            public void run() {
                ran[0] = true;
            }
        }, 0);
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return ran[0];
            }
        }, 2000));
    }
}
