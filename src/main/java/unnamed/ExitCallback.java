/*
 * Dialog whose buttons all shut the application down through LampiroFB.shutdown, whatever label
 * was pressed.
 */
package unnamed;

import msonar.LampiroFB;

final class ExitCallback extends Dialog {
    ExitCallback(MenuScreen parentScreen, String title,
                 String message, String[] buttons) {
        super(parentScreen, title, message, buttons);
    }

    public final void onButtonPressed(String buttonLabel) {
        LampiroFB.shutdown();
    }
}
