/*
 * Runnable started from the register screen's server link when the access token is longer than ten
 * characters. It reads the device's reconnect status, rebuilds the login form with the login link
 * focused, and shows an alert for the result. Unlike LoginTask, it never sets the screen's status
 * field, so key handling stays normal whatever the outcome.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;

final class ReconnectTask implements Runnable {
    private final RegisterScreen screen;

    ReconnectTask(RegisterScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        /**
         * update screen.login_status
         */
        String status = DeviceId.getInstance().getReconnectStatus();

        /**
         * refresh(login)
         */
        RegisterScreen.refresh(this.screen);
        if (screen.containsItem(screen.contentLayout)) {
            screen.focusItem(screen.contentLayout);
            screen.contentLayout.focusItem(RegisterScreen.getLoginItem(screen));
            screen.requestLayout();
        }

        // JSON_ERROR shows an error alert, NETWORK_ERROR a warning and OK an untitled info alert;
        // any other status shows nothing beyond the rebuilt form.
        if (status.equals("JSON_ERROR")) {
            // show alert dialog
            ScreenManager.showAlert(AlertType.ERROR,
                    RegisterScreen.getStrings().get(35),
                    RegisterScreen.getStrings().get(7));

        } else if (status.equals("NETWORK_ERROR")) {
            // show alert dialog
            ScreenManager.showAlert(AlertType.WARNING,
                    RegisterScreen.getStrings().get(35),
                    RegisterScreen.getStrings().get(3));

        } else if (status.equals("OK")) {
            // show toast
            ScreenManager.showAlert(AlertType.INFO,
                    "",
                    RegisterScreen.getStrings().get(904));
        }
    }
}
