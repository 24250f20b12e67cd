package unnamed;

import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * The Connect link. A new device hands the connect page to the platform and quits; once
 * linked, Connect asks the reconnect status. Each start runs anew (StatusCheckTest.start).
 */
public class ConnectTest {
    /**
     * Texts are looked up by number and matched between "|" separators, so each must be a whole
     * item text, not part of a longer one.
     */
    static final Strings S = Strings.getInstance();

    @Before
    public void home() throws Exception {
        new StatusCheckTest().home();
    }

    @AfterClass
    public static void stop() throws Exception {
        Emu.stopStubs();
    }

    @Test
    public void connectLinksTheDeviceThenReconnects() throws Throwable {
        Emu.stopStubs();
        Emu.startStubs();
        String[] r = StatusCheckTest.start("DF", null);
        assertTrue(r[3], r[3].indexOf("|" + S.get(906) + "|") >= 0);
        assertTrue(r[7], r[7].endsWith(" ended"));
        String page = "http://apps.vendor.example/chat-for-facebook-pro/connect?r=";
        assertTrue(r[2], r[2].startsWith(page));
        // The r parameter holds URL-encoded JSON, so the page prefix is cut off before decoding.
        String json = URLDecoder.decode(r[2].substring(page.length()), "UTF-8");
        assertTrue(json, json.indexOf("{\"device\":{\"platform\":\"j2me\",\"udid\":\"" + r[0] + "\"") == 0
                && json.endsWith(",\"session\":{\"use_tls\":true}}"));
        String answer = StatusCheckTest.read(r[2].replace("apps.vendor.example", "localhost:" + Emu.STATUS));
        assertTrue(answer, answer.indexOf("connected") > 0);

        r = StatusCheckTest.start("DF", null);
        assertTrue(r[3], r[3].indexOf("|" + S.get(903) + "|") >= 0 && r[3].endsWith(" alerts=0"));
        assertTrue(r[6], r[6].indexOf("|" + S.get(226) + "|") >= 0);
        assertTrue(r[7], r[7].indexOf("|" + S.get(904) + "|") >= 0);
    }

    @Test
    public void reconnectErrorsShowAlertsAndTheFormComesBack() throws Throwable {
        Emu.stopStubs();
        Emu.startStubs();
        StatusCheckTest.link(StatusCheckTest.start("", null)[0]);
        // The status service stops while the progress form is up: it takes the request, then closes.
        String[] r = StatusCheckTest.start("DXFL", new Runnable() {
            public void run() {
                try {
                    Emu.stopStubs();
                    // After stopStubs frees the port, this socket accepts one request, holds it
                    // 200 ms and closes it without an answer.
                    final ServerSocket ss = new ServerSocket(Emu.STATUS, 1, InetAddress.getLoopbackAddress());
                    new Thread() {
                        public void run() {
                            try {
                                Socket s = ss.accept();
                                Thread.sleep(200);
                                s.close();
                                ss.close();
                            } catch (Exception e) {
                            }
                        }
                    }.start();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        assertTrue(r[8], r[8].indexOf("|" + S.get(226) + "|") >= 0);
        assertTrue(r[9], r[9].indexOf("|" + S.get(3) + "|") >= 0);
        assertTrue(r[11], r[11].indexOf("|" + S.get(903) + "|") >= 0 && r[11].endsWith(" alerts=0"));

        Emu.startStubs();
        r = StatusCheckTest.start("DXF", new Runnable() {
            public void run() {
                try {
                    Emu.stopStubs();
                    // The data setting makes the status service answer with a body that is not
                    // JSON.
                    Emu.startStubs("data:status.nonjson=true");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        assertTrue(r[9], r[9].indexOf("|" + S.get(7) + "|") >= 0);
    }
}
