package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

import javax.microedition.lcdui.Canvas;

import msonar.LampiroFB;

/**
 * Test harness: the stand-ins on loopback ports of their own and the MIDlet in the headless
 * emulator (org.microemu.app.Headless), joined as a user runs them. Each test class gets a JVM.
 */
final class Emu {
    /** Ports of their own (-Demu.base moves them), so a stand-in started by run.sh can stay up. */
    static final int BASE = Integer.getInteger("emu.base", 20000).intValue();
    static final int XMPP = BASE + 5222, STATUS = BASE + 8480, PROXY1 = BASE + 8080, PROXY2 = BASE + 8081;
    static stubs.Stubs running;
    static File dir;

    interface Check {
        boolean ok() throws Exception;
    }

    /** Starts the stand-ins; "data:key=value" changes the data file copy, "key=value" a setting. */
    static stubs.Stubs startStubs(String... settings) throws Exception {
        if (dir == null) {
            dir = tempDir("emu");
        }
        Properties data = load(new File("stubs/data.properties"));
        Properties p = new Properties();
        p.setProperty("stubs.xmpp.port", "" + XMPP);
        p.setProperty("stubs.status.port", "" + STATUS);
        p.setProperty("stubs.proxy.ports", PROXY1 + "," + PROXY2);
        p.setProperty("stubs.web.port", "0");
        p.setProperty("stubs.state", new File(dir, "state.properties").getPath());
        for (String s : settings) {
            int i = s.indexOf('=');
            if (s.startsWith("data:")) {
                data.setProperty(s.substring(5, i), s.substring(i + 1));
            } else {
                p.setProperty(s.substring(0, i), s.substring(i + 1));
            }
        }
        File dataFile = new File(dir, "data.properties");
        OutputStream out = new FileOutputStream(dataFile);
        data.store(out, null);
        out.close();
        p.setProperty("stubs.data", dataFile.getPath());
        running = stubs.Stubs.start(p);
        return running;
    }

    static void stopStubs() throws Exception {
        if (running != null) {
            running.stop();
            running = null;
        }
    }

    /** Starts the MIDlet headless with a JAD pointing at the stand-ins' ports. */
    static void startMidlet(String... properties) throws Exception {
        if (dir == null) {
            dir = tempDir("emu");
        }
        Properties jad = load(new File("chat.jad"));
        jad.setProperty("xmpp-port", "" + XMPP);
        jad.setProperty("status-url", "http://localhost:" + STATUS);
        jad.setProperty("proxy-ports", PROXY1 + "," + PROXY2);
        for (String s : properties) {
            int i = s.indexOf('=');
            jad.setProperty(s.substring(0, i), s.substring(i + 1));
        }
        File jadFile = new File(dir, "test.jad");
        StringBuffer sb = new StringBuffer();
        for (java.util.Enumeration e = jad.propertyNames(); e.hasMoreElements(); ) {
            String k = (String) e.nextElement();
            sb.append(k).append(": ").append(jad.getProperty(k)).append('\n');
        }
        OutputStream out = new FileOutputStream(jadFile);
        out.write(sb.toString().getBytes("UTF-8"));
        out.close();
        org.microemu.app.Headless.main(new String[] {"--propertiesjad", jadFile.getPath(),
                "--appclassloader", "system", "msonar.LampiroFB"});
        waitFor(new Check() {
            public boolean ok() {
                return LampiroFB.instance != null && ScreenManager.getInstance().getCurrentScreen() != null;
            }
        }, 10000);
    }

    /** A new empty folder. */
    static File tempDir(String prefix) throws java.io.IOException {
        File f = File.createTempFile(prefix, "");
        f.delete();
        f.mkdirs();
        return f;
    }

    /** A fresh user.home, where the emulator keeps its record store and settings on disk. */
    static void freshHome() throws java.io.IOException {
        System.setProperty("user.home", tempDir("home").getPath());
    }

    static Properties load(File f) throws Exception {
        Properties p = new Properties();
        InputStream in = new FileInputStream(f);
        p.load(in);
        in.close();
        return p;
    }

    static boolean waitFor(Check c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                if (c.ok()) {
                    return true;
                }
            } catch (RuntimeException ignored) {
            }
            Thread.sleep(50);
        }
        return c.ok();
    }

    /** The roster shows (painted once, so keys find its graphics) and the login screen has handled the end of the login (SESSION_STARTED): it drops its instance. */
    static boolean loggedIn() throws Exception {
        java.lang.reflect.Field f = RegisterScreen.class.getDeclaredField("instance");
        f.setAccessible(true);
        return f.get(null) == null && screen() instanceof RosterScreen && screen().getGraphics() != null;
    }

    static MenuScreen screen() {
        return ScreenManager.getInstance().getCurrentScreen();
    }

    /** Presses a key as the phone does: the soft keys are -6 and -7. */
    static void key(int keyCode) {
        ScreenManager.getInstance().keyPressed(keyCode);
    }

    /** Presses the soft key that stands under this label on the current screen. */
    static void softKey(final String label) throws Exception {
        final MenuItem[] keys = screen().softKeyBar.items;
        if (!waitFor(new Check() {
            public boolean ok() {
                return label.equals(((TextItem) keys[0]).text) || label.equals(((TextItem) keys[1]).text);
            }
        }, 5000)) {
            throw new AssertionError("no soft key " + label + ": " + texts());
        }
        key(label.equals(((TextItem) keys[0]).text) ? -6 : -7);
    }

    /** Paints the current screen into an image as the phone does, so that its items know their places. */
    static javax.microedition.lcdui.Image paint() {
        ScreenManager sm = ScreenManager.getInstance();
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(sm.getWidth(), sm.getHeight());
        sm.paint(image.getGraphics());
        return image;
    }

    /** A tap in the middle of the item as painted. */
    static void tap(MenuItem item) {
        paint();
        tap(item.area[0] + item.area[2] / 2, item.area[1] + item.area[3] / 2);
    }

    /** A tap through the canvas's pointer events. */
    static void tap(int x, int y) {
        ScreenManager.getInstance().pointerPressed(x, y);
        ScreenManager.getInstance().pointerReleased(x, y);
    }

    static void fire() {
        key(ScreenManager.getInstance().getKeyCode(Canvas.FIRE));
    }

    static void down() {
        key(ScreenManager.getInstance().getKeyCode(Canvas.DOWN));
    }

    /** Opens the connect page for this device, as the user does with the URL the program hands on. */
    static String linkDevice(String user) throws Exception {
        String r = "{\"device\":{\"udid\":\"" + Settings.getInstance().udid + "\"}}";
        URL url = new URL("http://localhost:" + STATUS + "/chat-for-facebook-pro/connect?r="
                + java.net.URLEncoder.encode(r, "UTF-8") + (user == null ? "" : "&user=" + user));
        InputStream in = url.openStream();
        byte[] b = new byte[4096];
        int n = in.read(b);
        in.close();
        return new String(b, 0, Math.max(n, 0), "UTF-8");
    }

    /** The texts of the current screen's items, sub-screens included, for assertions. */
    static String texts() {
        StringBuffer sb = new StringBuffer();
        MenuScreen s = screen();
        collect(s, sb);
        collect(s.softKeyBar, sb);
        for (int i = 0; i < s.subScreens.size(); i++) {
            collect((MenuItem) s.subScreens.elementAt(i), sb);
        }
        return sb.toString();
    }

    private static void collect(MenuItem item, StringBuffer sb) {
        if (item instanceof TextItem) {
            TextItem t = (TextItem) item;
            sb.append(t.image != null ? "[image]" : "").append(t.text == null ? "" : t.text).append('|');
        }
        if (item instanceof Screen) {
            java.util.Vector v = ((Screen) item).getItems();
            for (int i = 0; i < v.size(); i++) {
                collect((MenuItem) v.elementAt(i), sb);
            }
        }
        if (item instanceof ItemGroup) {
            MenuItem[] items = ((ItemGroup) item).items;
            for (int i = 0; items != null && i < items.length; i++) {
                if (items[i] != null) {
                    collect(items[i], sb);
                }
            }
        }
    }
}
