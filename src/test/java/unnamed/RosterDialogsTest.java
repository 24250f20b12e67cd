/*
 * Drives the roster menu's remove, log out and exit entries in a fresh emulator home. askRemove
 * focuses Dave's row in Work and waits for the remove dialog's title, his name and two button
 * labels. The test first leaves the dialog with DOWN then FIRE and checks Dave remains, then
 * confirms with FIRE alone. After logging out and back in, Dave must still be gone and Work must
 * list the other four.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.AfterClass;
import org.junit.Test;

import msonar.LampiroFB;

/** Remove a contact (asked first), log out and log in again, exit; from the roster menu. */
public class RosterDialogsTest {
    /**
     * Labels are fetched by number from the app's own string table, so checks match whatever text
     * the app shows.
     */
    static final Strings S = RosterScreen.getStrings();
    static final String DAVE = "dave@chat.example";

    @AfterClass
    public static void stop() throws Exception {
        Emu.stopStubs();
    }

    /** Focuses Dave's row and asks to remove him; FIRE then presses the dialog's focused button. */
    static void askRemove() throws Exception {
        // Focusing the row makes the remove entry act on Dave.
        RosterScreen.getInstance().list.track(RosterTest.row("Work", DAVE));
        RosterTest.choose(S.get(920));
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                // Emu.texts joins the shown texts with '|', so this matches title, name and both
                // buttons in that order.
                return Emu.texts().indexOf(S.get(920) + "|Dave Dunn|" + S.get(9) + "|" + S.get(18) + "|") >= 0;
            }
        }, 5000));
    }

    @Test
    public void removeLogOutLogInAndExit() throws Exception {
        Emu.freshHome();
        Emu.startStubs();
        Emu.linkDevice("alice");
        Emu.startMidlet();
        RosterTest.login();
        RosterTest.choose(S.get(966));
        RosterTest.await("Work", "Dave Dunn,Frank Fisher,Ivan Ingram,Oscar Owens,Victor Vance,");

        askRemove();
        // DOWN moves the focus off the default button; the dialog then closes with Dave kept.
        Emu.down();
        Emu.fire();
        assertTrue(Emu.texts().indexOf(S.get(9) + "|") < 0);
        assertNotNull(RosterTest.row("Work", DAVE));

        askRemove();
        // FIRE on the default focused button confirms the removal.
        Emu.fire();
        assertEquals("Frank Fisher,Ivan Ingram,Oscar Owens,Victor Vance,", RosterTest.names("Work"));
        assertNull(XmppClient.getInstance().getRoster().getContact(DAVE));

        RosterScreen.getInstance().list.track(RosterTest.row("Work", "frank@chat.example"));
        RosterTest.choose(S.get(962));
        Emu.fire();
        RosterTest.awaitLoginScreen();
        Emu.fire(); // nothing is focused: the key reaches nothing of the session that was logged out
        assertTrue(Emu.screen() instanceof RegisterScreen);
        RosterTest.login();
        // The roster comes back from the server after the new login; waiting for Frank's contact
        // first keeps the order check from seeing an empty group.
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return XmppClient.getInstance().getRoster().getContact("frank@chat.example") != null;
            }
        }, 10000));
        RosterTest.await("Work", "Frank Fisher,Ivan Ingram,Oscar Owens,Victor Vance,");
        assertNull(XmppClient.getInstance().getRoster().getContact(DAVE));

        // Exit is confirmed once the emulator's current MIDlet is no longer the app's instance.
        RosterTest.choose(S.get(964));
        Emu.fire();
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return org.microemu.MIDletBridge.getCurrentMIDlet() != LampiroFB.instance;
            }
        }, 5000));
    }
}
