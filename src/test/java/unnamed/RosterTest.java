package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The roster screen after login: groups, sorted rows, presence icons and places, unread
 * messages, the offline filter. Ivan (a contact of Alice's, no photo) logs in as a second user.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RosterTest {
    static final Strings S = RosterScreen.getStrings();
    static final String IVAN = "ivan@chat.example";

    @BeforeClass
    public static void start() throws Exception {
        Emu.freshHome();
        Emu.startStubs("data:users=alice,bob,carol,dave,ivan", "data:ivan.token=AAT-ivan-1", "data:ivan.password=i");
        Emu.linkDevice("alice");
        Emu.startMidlet();
        login();
    }

    @AfterClass
    public static void stop() throws Exception {
        Emu.stopStubs();
    }

    /** The Log in soft key on the login screen, then the roster screen. */
    static void login() throws Exception {
        awaitLoginScreen();
        if (Emu.screen().selectedIndex < 0) {
            // back from a log out nothing is focused yet: the first key focuses the Log in link
            Emu.down();
        }
        Emu.key(-6);
        assertTrue(Emu.texts(), Emu.waitFor(new Emu.Check() {
            public boolean ok() throws Exception {
                return Emu.loggedIn();
            }
        }, 20000));
    }

    static void awaitLoginScreen() throws Exception {
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return Emu.screen() instanceof RegisterScreen && Emu.texts().indexOf(S.get(56)) >= 0;
            }
        }, 10000));
    }

    /** Opens the menu with the right soft key and selects the entry with that text. */
    static void choose(String label) {
        Screen menu = Emu.screen().getActiveMenu();
        Emu.key(-7);
        for (int i = 0; i < 6; i++) {
            Emu.key(ScreenManager.getInstance().getKeyCode(javax.microedition.lcdui.Canvas.UP));
        }
        for (int i = 0; i < 6 && !label.equals(((TextItem) menu.getSelectedItem()).text); i++) {
            Emu.down();
        }
        assertEquals(label, ((TextItem) menu.getSelectedItem()).text);
        Emu.key(-7);
    }

    static ContactItem row(String group, String jid) {
        RosterGroup g = (RosterGroup) GroupBase.groupRegistry.get(group);
        return g == null ? null : g.getItem(XmppClient.getInstance().getRoster().getContact(jid));
    }

    static String names(String group) {
        GroupBase g = (GroupBase) GroupBase.groupRegistry.get(group);
        Vector v = g == null ? null : RosterScreen.getInstance().list.getItems(g);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; v != null && i < v.size(); i++) {
            sb.append(((ContactItem) v.elementAt(i)).contact.getName()).append(',');
        }
        return sb.toString();
    }

    static boolean shows(MenuItem item, Picture image) {
        if (item instanceof TextItem && ((TextItem) item).image == image) {
            return true;
        }
        MenuItem[] items = item instanceof ItemGroup ? ((ItemGroup) item).items : new MenuItem[0];
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && shows(items[i], image)) {
                return true;
            }
        }
        return false;
    }

    static void await(final String group, final String names) throws Exception {
        Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return names(group).equals(names);
            }
        }, 10000);
        assertEquals(names, names(group));
    }

    static boolean awaitIcon(final String jid, final Picture image) throws Exception {
        return Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return shows(row("Work", jid), image);
            }
        }, 5000);
    }

    @Test
    public void aPresenceAndMessagesOfASecondUser() throws Exception {
        Picture offline = ContactItem.iconFor(null, null, 5);
        assertEquals("", names("Work"));
        // a subscription request before coming online: the row is made from the stored request
        Peer ivan = new Peer("ivan", "<presence to='alice@chat.example' type='subscribe'/><presence/>");
        await("Work", "Ivan Ingram,");
        ContactItem item = row("Work", IVAN);
        assertEquals("subscribe", ((PresenceContactItem) item).presenceType);
        Picture online = item.statusIcon();
        assertNotSame(offline, online);
        assertTrue(shows(item, online));

        choose(S.get(966));
        await("Work", "Ivan Ingram,Dave Dunn,Frank Fisher,Oscar Owens,Victor Vance,");
        assertTrue(shows(row("Work", "dave@chat.example"), offline));

        ivan.send("<presence><show>away</show></presence>");
        assertNotSame(online, ContactItem.iconFor(null, null, 3));
        assertTrue(awaitIcon(IVAN, ContactItem.iconFor(null, null, 3)));

        ivan.send("<message to='alice@chat.example' type='chat'><body>hi</body></message>");
        assertTrue(awaitIcon(IVAN, ContactItem.messageIcon));

        // going offline moves the row among the offline ones, by name
        ivan.send("<presence type='unavailable'/>");
        await("Work", "Dave Dunn,Frank Fisher,Ivan Ingram,Oscar Owens,Victor Vance,");
    }

    /** Hidden offline rows: gone with the filter, except those whose chat was opened. */
    @Test
    public void bOfflineHidingKeepsOpenedChats() throws Exception {
        RosterScreen.allowedJids.addElement("frank@chat.example");
        choose(S.get(967));
        await("Work", "Frank Fisher,");
        assertTrue(Emu.texts().indexOf("Family|") < 0);
        choose(S.get(966));
        await("Family", "Erin Evans,Judy Jones,Trent Turner,");
    }

    /** The scrollbar's thumb as painted: at the top at the first row, at the bottom at the last one. */
    @Test
    public void dThumbFollowsTheFocusDownTheList() throws Exception {
        MenuScreen roster = Emu.screen();
        for (int i = 0; i < 40 && roster.selectedIndex != roster.findNextItem(0, true); i++) {
            Emu.key(ScreenManager.getInstance().getKeyCode(javax.microedition.lcdui.Canvas.UP));
        }
        int[] thumb = thumb();
        assertTrue(thumb[1] - thumb[0] > 5 && thumb[1] < thumb[3] - 5);
        assertEquals(thumb[2], thumb[0]);
        for (int i = 0; i < 40 && roster.selectedIndex < roster.getItems().size() - 1; i++) {
            Emu.down();
        }
        thumb = thumb();
        assertTrue(thumb[0] > thumb[2] + 5 && thumb[3] - thumb[1] <= 2);
    }

    /** Taps (the canvas's pointer events, after a drag to the top): a row twice, a row's message icon, the Menu label, an entry twice. */
    @Test
    public void cTapsActAsTheirKeys() throws Exception {
        RosterScreen roster = RosterScreen.getInstance();
        ScreenManager.getInstance().pointerPressed(50, 50);
        ScreenManager.getInstance().pointerDragged(50, 5000);
        ScreenManager.getInstance().pointerReleased(50, 5000);
        RosterItemPanel first = (RosterItemPanel) roster.getItemAt(roster.findNextItem(0, true));
        RosterItemPanel second = (RosterItemPanel) roster.getItemAt(roster.findNextItem(roster.indexOf(first) + 1, true));
        Emu.tap(first);
        assertTrue(Emu.screen() == roster && roster.list.getSelectedItem() == first.items[0]);
        Emu.tap(first);
        assertEquals(((ContactItem) first.items[0]).contact, ((Session) Emu.screen()).contact);
        ChatTest.choose(S.get(969));
        Emu.paint();
        Emu.tap(second.iconOrigin[0] + 1, second.iconOrigin[1] + 1);
        assertEquals(((ContactItem) second.items[0]).contact, ((Session) Emu.screen()).contact);
        ChatTest.choose(S.get(969));

        Emu.tap(roster.rightSoftKey);
        assertTrue(roster.activeMenu.open);
        Emu.tap(roster.activeMenu.getItemAt(0));
        assertTrue(roster.activeMenu.open && roster.activeMenu.selectedIndex == 0);
        Emu.tap(roster.activeMenu.getItemAt(0));
        assertTrue(Emu.texts(), ChatTest.shows(S.get(920) + "|" + ((ContactItem) second.items[0]).contact.getName() + "|"));
        Emu.tap(roster.leftSoftKey);
        assertEquals(0, roster.subScreens.size());
    }

    /** Top and bottom of the thumb and of the track inside the frame, painted into an image (the track's middle column). */
    static int[] thumb() {
        ScreenManager sm = ScreenManager.getInstance();
        MenuScreen s = Emu.screen();
        javax.microedition.lcdui.Image image = Emu.paint();
        int[] column = new int[sm.getHeight()];
        image.getRGB(column, 0, 1, sm.getWidth() - (Theme.fontSize + 1) / 2, 0, 1, column.length);
        int[] thumb = {-1, -1, s.titleBar.getHeight(s.graphics) + 1, sm.getHeight() - s.softKeyBar.getHeight(s.graphics)};
        for (int y = thumb[2]; y < thumb[3]; y++) {
            if ((column[y] & 0xFFFFFF) == Theme.selectionColor) {
                thumb[0] = thumb[0] < 0 ? y : thumb[0];
                thumb[1] = y + 1;
            }
        }
        return thumb;
    }

    /** The periodic refresh makes the main group: with no rows it shows no header. */
    @Test
    public void dEmptyMainGroupShowsNoHeader() throws Exception {
        new ContactCleanupTask(RosterScreen.getInstance(), new Hashtable()).run();
        assertTrue(Emu.texts(), Emu.texts().indexOf(S.get(254) + "|") < 0);
        assertTrue(Emu.texts(), Emu.texts().indexOf("Work|") >= 0);
    }
}
