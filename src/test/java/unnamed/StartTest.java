/*
 * Starts the stubs and the MIDlet with no linked device and waits up to 10 s for the login screen.
 * It checks the screen's image, login text and Exit label, then presses the right soft key and
 * waits until the emulator no longer runs the app's instance.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

import msonar.LampiroFB;

/** The MIDlet starts in the emulator, shows the login screen, and Exit ends it. */
public class StartTest {
    @AfterClass
    public static void stop() throws Exception {
        Emu.stopStubs();
    }

    @Test
    public void startShowsLoginScreenAndExitEnds() throws Exception {
        Emu.startStubs();
        Emu.startMidlet();
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return Emu.screen() instanceof RegisterScreen && Emu.texts().indexOf("Connect") >= 0;
            }
        }, 10000));
        String texts = Emu.texts();
        assertTrue(texts, texts.indexOf("|[image]") >= 0 && texts.indexOf(RegisterScreen.getStrings().get(56)) >= 0);
        assertTrue(texts, texts.indexOf("Exit") >= 0);
        // -7 is the right soft key code, as in RosterTest; here it triggers Exit.
        Emu.key(-7);
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return org.microemu.MIDletBridge.getCurrentMIDlet() != LampiroFB.instance;
            }
        }, 5000));
    }
}
