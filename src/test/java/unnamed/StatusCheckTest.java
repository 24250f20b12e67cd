package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import msonar.LampiroFB;

/**
 * The login-status check at the first show of the login screen. Each start of the program
 * runs in a class loader of its own, as a new start on the phone; the record store stays on disk.
 */
public class StatusCheckTest {
    static final Strings S = Strings.getInstance();

    /** A home of its own: the record store (and so the udid) of a new device. */
    @Before
    public void home() throws Exception {
        Emu.freshHome();
    }

    @AfterClass
    public static void stop() throws Exception {
        Emu.stopStubs();
    }

    /** Starts the program anew (fresh statics) and runs {@link #run} in it. */
    static String[] start(String keys, Runnable x) throws Throwable {
        String[] cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))
                .split(File.pathSeparator);
        URL[] urls = new URL[cp.length];
        for (int i = 0; i < cp.length; i++) {
            urls[i] = new File(cp[i]).toURI().toURL();
        }
        ClassLoader loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
        try {
            return (String[]) loader.loadClass(StatusCheckTest.class.getName())
                    .getMethod("run", String.class, Runnable.class).invoke(null, keys, x);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * In the started program: waits for the status check, then presses keys (L, R soft keys, F fire,
     * D down; X runs x). Gives udid, last error, the URLs handed to the platform, the screen after the
     * check, then per key the screen at once and once it has changed.
     */
    public static String[] run(String keys, Runnable x) throws Exception {
        final StringBuffer urls = new StringBuffer();
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                if (text.indexOf("URL: ") > 0) {
                    urls.append(text.substring(text.indexOf("URL: ") + 5));
                }
            }
        });
        // As Emu.startMidlet, with the record store on disk (user.home), so that it outlives the start.
        File f = File.createTempFile("status", ".jad");
        Files.write(f.toPath(), new String(Files.readAllBytes(new File("chat.jad").toPath()), "UTF-8")
                .replaceAll("xmpp-port: .*", "xmpp-port: " + Emu.XMPP)
                .replaceAll("status-url: .*", "status-url: http://localhost:" + Emu.STATUS)
                .replaceAll("proxy-ports: .*", "proxy-ports: " + Emu.PROXY1 + "," + Emu.PROXY2).getBytes("UTF-8"));
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--propertiesjad", f.getPath(),
                "--appclassloader", "system", "msonar.LampiroFB"});
        Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                String t = Emu.texts();
                return t.indexOf(S.get(56)) >= 0 && t.indexOf(S.get(211)) < 0;
            }
        }, 10000);
        Thread.sleep(300);
        String[] out = new String[4 + 2 * keys.length()];
        out[3] = state();
        for (int i = 0; i < keys.length(); i++) {
            char k = keys.charAt(i);
            if (k == 'X') {
                x.run();
            } else {
                Emu.key(k == 'L' ? -6 : k == 'R' ? -7 : ScreenManager.getInstance().getKeyCode(k == 'F' ? 8 : 6));
            }
            final String now = out[4 + 2 * i] = state();
            Emu.waitFor(new Emu.Check() {
                public boolean ok() {
                    return !state().equals(now);
                }
            }, 2000);
            for (String a = null, b = state(); !b.equals(a); b = state()) {
                a = b;
                Thread.sleep(300);
            }
            out[5 + 2 * i] = state();
        }
        out[0] = Settings.getInstance().udid;
        out[1] = Settings.getInstance().lastError;
        out[2] = urls.toString();
        return out;
    }

    static String state() {
        boolean ended = org.microemu.MIDletBridge.getCurrentMIDlet() != LampiroFB.instance;
        return Emu.texts() + " alerts=" + Emu.screen().subScreens.size() + (ended ? " ended" : "");
    }

    /** Opens the connect page for a udid, as the user does with the URL the program hands on. */
    static String link(String udid) throws Exception {
        String r = "{\"device\":{\"udid\":\"" + udid + "\"}}";
        return read("http://localhost:" + Emu.STATUS + "/chat-for-facebook-pro/connect?r=" + UrlEncoder.encode(r));
    }

    static String read(String url) throws Exception {
        return new String(StreamUtil.readAll(new URL(url).openStream()), "UTF-8");
    }

    @Test
    public void knownDeviceGetsTheFormWithoutAlert() throws Throwable {
        Emu.stopStubs();
        Emu.startStubs();
        String udid = start("", null)[0];
        assertTrue(link(udid).indexOf("connected") > 0);
        String[] r = start("", null);
        assertEquals(udid, r[0]);
        assertTrue(r[3], r[3].endsWith(" alerts=0") && r[3].indexOf(S.get(903)) >= 0);
    }

    @Test
    public void updateAlertsShowTheServiceTextAndTheirKeys() throws Throwable {
        Emu.stopStubs();
        Emu.startStubs("data:status.min.version=9.0");
        String[] r = start("DR", null);
        assertTrue(r[3], r[3].indexOf("|Update required|This version is no longer supported") >= 0);
        assertTrue(r[5], r[5].equals(r[3]));
        assertTrue(r[7], r[7].endsWith(" ended"));
        assertEquals("http://apps.vendor.example/download/chat.jad", r[2]);

        Emu.stopStubs();
        Emu.startStubs("data:status.newest.version=9.0");
        r = start("LD", null);
        assertTrue(r[3], r[3].indexOf("|New version|A new version of the chat") >= 0);
        assertTrue(r[5], r[5].endsWith(" alerts=0"));
        assertTrue(r[7], !r[7].equals(r[5]) && !r[7].endsWith(" ended"));
    }

    @Test
    public void errorAnswersShowTheirAlerts() throws Throwable {
        Emu.stopStubs();
        String[] r = start("RDF", null);
        assertTrue(r[3], r[3].indexOf("|" + S.get(3) + "|") >= 0);
        assertTrue(r[7], r[7].equals(r[3]));
        assertTrue(r[9], r[9].endsWith(" ended"));

        Emu.startStubs("data:status.nonjson=true");
        r = start("L", null);
        assertTrue(r[3], r[3].indexOf("|" + S.get(7) + "|") >= 0);
        assertEquals("JSON_ERROR1", r[1]);
        assertTrue(r[5], r[5].endsWith(" alerts=0"));
    }
}
