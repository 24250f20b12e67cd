/*
 * Dialog callback that ignores which button was pressed. It clears the roster screen's active
 * dialog, marks a logout as pending, empties the vCard store, fires event 5 on the client and
 * shows the login screen.
 */
package unnamed;

final class ConfirmCallback extends Dialog {
	private final RosterScreen service;

	ConfirmCallback(RosterScreen service, MenuScreen parentScreen, 
					String title, String message, String[] buttons) {
		super(parentScreen, title, message, buttons);
		this.service = service;
	}

	public final void onButtonPressed(String buttonLabel)
	{
		DebugLog.trace();
		this.service.activeDialog = null;
		this.service.logoutPending = true;
		VCardStore.getInstance().clear();
		RosterScreen.getClient(this.service).fire(5, null);
		RegisterScreen login = RegisterScreen.getInstance();
		ScreenManager.getDisplay().showScreen(login, true);
	}
}
