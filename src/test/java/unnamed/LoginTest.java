package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Log in through the stand-ins (stream, STARTTLS, SASL, registration, bind, session), with
 * the progress form, Cancel and the error alerts. One MIDlet run; each test ends on the login form.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
    static final Strings S = RegisterScreen.getStrings();

    @BeforeClass
    public static void start() throws Exception {
        // the emulator's record store lives under user.home: a fresh one per run
        Emu.freshHome();
        Emu.startStubs();
        Emu.linkDevice("alice");
        Emu.startMidlet();
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return Emu.screen() instanceof RegisterScreen && Emu.texts().indexOf(S.get(903)) >= 0;
            }
        }, 10000));
    }

    @AfterClass
    public static void stop() throws Exception {
        Emu.stopStubs();
    }

    /** Restarts the stand-ins with these settings and presses the Login link. */
    static void login(String... settings) throws Exception {
        Emu.stopStubs();
        Emu.startStubs(settings);
        pressLogin();
    }

    static void pressLogin() throws Exception {
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return Emu.screen() instanceof RegisterScreen;
            }
        }, 5000));
        final RegisterScreen form = (RegisterScreen) Emu.screen();
        form.focusItem(form.contentLayout);
        form.contentLayout.focusItem(RegisterScreen.getLoginItem(form));
        Emu.fire();
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return Emu.texts().indexOf(S.get(226)) >= 0;
            }
        }, 5000));
    }

    static boolean waitRoster() throws Exception {
        return Emu.waitFor(new Emu.Check() {
            public boolean ok() throws Exception {
                return Emu.loggedIn();
            }
        }, 20000);
    }

    /** Waits for the error alert with this text, closes it and checks that the form is back. */
    static void expectError(final String text) throws Exception {
        assertTrue(Emu.texts(), Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return Emu.texts().indexOf(S.get(207) + "|" + S.get(208) + " " + text) >= 0;
            }
        }, 20000));
        Emu.key(-6);
        assertTrue(Emu.texts(), Emu.screen() instanceof RegisterScreen && Emu.texts().indexOf(S.get(56)) >= 0
                && Emu.texts().indexOf(S.get(226)) < 0);
    }

    /** Logs out as the roster screen's Log out dialog does, back to the login form. */
    static void logout() throws Exception {
        new ConfirmCallback((RosterScreen) Emu.screen(), Emu.screen(), "", "", new String[]{"OK"}).onButtonPressed("OK");
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return Emu.screen() instanceof RegisterScreen && Emu.texts().indexOf(S.get(56)) >= 0;
            }
        }, 5000));
    }

    /** What the user typed into the form's user and password fields. */
    static void typed(String jid, String password) throws Exception {
        for (int i = 0; i < 2; i++) {
            java.lang.reflect.Field f = RegisterScreen.class.getDeclaredField(i == 0 ? "jidField" : "passwordField");
            f.setAccessible(true);
            ((InputField) f.get(RegisterScreen.getInstance())).setText(i == 0 ? jid : password);
        }
    }

    @Test
    public void a_loginThroughTlsAndTokenShowsRoster() throws Exception {
        login();
        assertTrue(waitRoster());
        assertTrue(XmppClient.getInstance().getRoster().getContact("bob@chat.example") != null);
        assertTrue("alice@chat.example".equals(XmppClient.getInstance().jid));
        logout();
        // a newer roster pending at the status service: the status check drops the stored copy
        Emu.stopStubs();
        Emu.startStubs("data:status.pending.roster=true");
        new LoginTask((RegisterScreen) Emu.screen()).run();
        assertEquals(0, new java.io.DataInputStream(new java.io.ByteArrayInputStream(Settings.readStore("roster"))).readInt());
    }

    @Test
    public void b_tokenNoLongerAcceptedShowsError() throws Exception {
        login("data:alice.token=AAT-alice-revoked00");
        expectError("You must reconnect");
    }

    @Test
    public void c_cancelDuringLoginBringsFormBack() throws Exception {
        // the chat server's port accepts the socket and never answers
        Emu.stopStubs();
        Emu.startStubs("stubs.xmpp.port=" + (Emu.XMPP + 1));
        ServerSocket held = new ServerSocket(Emu.XMPP, 5, InetAddress.getLoopbackAddress());
        try {
            pressLogin();
            held.accept().close();
            Socket s = held.accept();
            s.setSoTimeout(5000);
            java.io.InputStream in = s.getInputStream();
            assertTrue(in.read(new byte[4096]) > 0);
            for (int i = 0; i < 6; i++) {
                Emu.down();
            }
            Emu.fire();
            assertTrue(Emu.texts(), Emu.waitFor(new Emu.Check() {
                public boolean ok() {
                    return Emu.texts().indexOf(S.get(56)) >= 0 && Emu.texts().indexOf(S.get(226)) < 0;
                }
            }, 5000));
            // the stream is closed: the server reads its end
            while (in.read() >= 0) {
            }
            s.close();
        } finally {
            held.close();
        }
    }

    @Test
    public void d_plainWithWrongPasswordShowsError() throws Exception {
        typed("bob@chat.example", "wrong");
        login("stubs.sasl=PLAIN");
        expectError("Cannot authenticate");
    }

    @Test
    public void e_googleTokenLogsIn() throws Exception {
        typed("carol@chat.example", "christmas");
        login("stubs.sasl=X-GOOGLE-TOKEN");
        assertTrue(waitRoster());
        assertTrue("carol@chat.example".equals(XmppClient.getInstance().jid));
        logout();
    }

    @Test
    public void f_registrationCreatesAccount() throws Exception {
        typed("newbie@chat.example", "fresh1");
        // the server also offers DIGEST-MD5, which the client does not speak: it takes PLAIN
        login("stubs.register=true", "stubs.sasl=DIGEST-MD5,PLAIN");
        assertTrue(waitRoster());
        assertTrue(Emu.load(new File(Emu.dir, "state.properties")).getProperty("registered.newbie") != null);
        logout();
    }
}
