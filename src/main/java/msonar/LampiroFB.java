/*
 * Starts the application by putting the shared ScreenManager canvas on the display and showing the
 * registration screen. It also offers static hooks to shut down, to open a URL through the
 * platform and to set the shared Theme values. The constructor stores the running MIDlet in
 * instance, which shutdown reads.
 */
package msonar;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Fonts;
import unnamed.RegisterScreen;
import unnamed.ScreenManager;
import unnamed.Theme;

/**
 * The MIDlet: shows the login screen on the program's canvas.
 */
public class LampiroFB extends MIDlet {
    /**
     * Set by the constructor; while it is null, shutdown does nothing.
     */
    public static LampiroFB instance;
    private boolean started;

    public LampiroFB() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after each resume from pause, so this flag keeps the screen from
        // being set up a second time.
        if (started) {
            return;
        }
        started = true;
        ScreenManager manager = ScreenManager.getInstance();
        Display.getDisplay(this).setCurrent(manager);
        manager.showScreen(RegisterScreen.getInstance(), true);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void shutdown() {
        if (instance != null) {
            instance.exit(true);
        }
    }

    public void exit(boolean unconditional) {
        // destroyApp is called first because notifyDestroyed does not call it.
        destroyApp(unconditional);
        notifyDestroyed();
    }

    /** Asks the phone to open url (browser); false when it can't. */
    public boolean openUrl(String url) {
        try {
            // ConnectionNotFoundException means the platform cannot handle this URL, which is
            // reported as false.
            platformRequest(url);
            return true;
        } catch (ConnectionNotFoundException e) {
            return false;
        }
    }

    public static void applyDefaultTheme() {
        // Overwrites the shared Theme fields, so screens painted afterwards use these values.
        Theme.dark = true;
        Theme.backgroundColor = 0xFFFFFF;
        Theme.selectionColor = 0x3B5998;
        Theme.scrollTrackColor = 0xD8DFEA;
        Theme.accentColor = 0x6D84B4;
        Theme.fontSize = 6;
        Theme.font = Fonts.defaultFont;
        Theme.boldFont = unnamed.Font.create(javax.microedition.lcdui.Font.FACE_SYSTEM,
                javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_MEDIUM);
        Theme.defaultLeftText = "Options";
        Theme.defaultRightText = "Menu";
    }
}
