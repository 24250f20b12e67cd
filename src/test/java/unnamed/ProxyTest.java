package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Connection probing: the direct socket, else the first HTTP proxy port that answers; the port is kept. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProxyTest {
    @BeforeClass
    public static void start() throws Exception {
        LoginTest.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        Emu.stopStubs();
    }

    /** The port kept in the record store. */
    static int savedPort() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Settings.readStore("settings")));
        in.readUTF();
        return in.readInt();
    }

    @Test
    public void a_closedSocketLogsInThroughFirstProxyThatAnswers() throws Exception {
        LoginTest.login("stubs.xmpp.port=" + (Emu.XMPP + 1), "stubs.proxy.ports=" + Emu.PROXY2);
        assertTrue(LoginTest.waitRoster());
        assertTrue(XmppClient.getInstance().getStream().transport instanceof HttpTransport);
        assertTrue(savedPort() == Emu.PROXY2);
        LoginTest.logout();
    }

    @Test
    public void b_nextLoginStartsFromSavedPort() throws Exception {
        // the direct socket answers now, yet the saved proxy port is tried first
        LoginTest.login();
        assertTrue(LoginTest.waitRoster());
        assertTrue(XmppClient.getInstance().getStream().transport instanceof HttpTransport);
        LoginTest.logout();
    }

    @Test
    public void c_noWayToServerShowsError() throws Exception {
        LoginTest.login("stubs.xmpp.port=" + (Emu.XMPP + 1), "stubs.proxy.ports=" + (Emu.PROXY2 + 10));
        LoginTest.expectError(LoginTest.S.get(238));
    }
}
