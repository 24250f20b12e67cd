/*
 * Runnable started by the register screen's startLogin on its own thread. It reads the device
 * login status, rebuilds the login form with the login link focused, and then reacts to that
 * status. Error statuses show an alert and record a last-error marker. Update statuses and the
 * network error also set the screen's status field, which handleKey reads to decide what the Exit,
 * Fire and -7 keys do. An OK status with no pending update saves pending roster data.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;

final class LoginTask 
implements Runnable
{
	private final RegisterScreen screen;

	LoginTask(RegisterScreen screen)
	{
		this.screen = screen;
	}

	public final void run()
	{
		/**
		 * update screen.login_status
		 */
		String status = DeviceId.getInstance().getLoginStatus();

		/**
		 * refresh(login)
		 */
		RegisterScreen.refresh(this.screen);
		// Focus moves only when the rebuilt form contains the column that holds the login link.
		if (screen.containsItem(screen.contentLayout))
		{
			screen.focusItem(screen.contentLayout);
			screen.contentLayout.focusItem(RegisterScreen.getLoginItem(screen));
			screen.requestLayout();
		}

	
    	Settings s =  Settings.getInstance();
		if (status.equals("JSON_ERROR"))
		{
			// show alert dialog
			ScreenManager.showAlert(AlertType.ERROR, 
					RegisterScreen.getStrings().get(35), 
					RegisterScreen.getStrings().get(7));
				s.setLastError("JSON_ERROR1");
			
		}
		
		else if (status.equals("NETWORK_ERROR"))
		{
			
			// With this status set, handleKey exits the application on Exit or Fire and blocks
			// normal navigation.
			this.screen.status = "NETWORK_ERROR";
			
			// show alert dialog
			ScreenManager.showAlert(AlertType.ERROR, 
					RegisterScreen.getStrings().get(35), 
					RegisterScreen.getStrings().get(3),
					RegisterScreen.getStrings().get(6),
					"",
					Graphics.TOP | Graphics.HCENTER);
			s.setLastError("NETWORK_ERROR1");
		}
		else if (status.equals("NON_MANDATORY_UPDATE"))
		{
			this.screen.status = "NON_MANDATORY_UPDATE";
			
			// show alert dialog
			ScreenManager.showAlert(AlertType.WARNING, 
					DeviceId.getInstance().getTitle(), 
					DeviceId.getInstance().getMessage(),
					RegisterScreen.getStrings().get(13),
					RegisterScreen.getStrings().get(79),
					Graphics.TOP | Graphics.LEFT);
		}
		else if (status.equals("MANDATORY_UPDATE"))
		{
			this.screen.status = "MANDATORY_UPDATE";
			
			// show alert dialog
			ScreenManager.showAlert(AlertType.WARNING, 
					DeviceId.getInstance().getTitle(), 
					DeviceId.getInstance().getMessage(),
					RegisterScreen.getStrings().get(6),
					RegisterScreen.getStrings().get(79),
					Graphics.TOP | Graphics.LEFT);
		}

		else if (status.equals("OK") && DeviceId.getInstance().getUpdateType().equals("NONE")) 
		{
			RosterScreen rosterScreen = RosterScreen.getInstance();
			ProfileStore store = ProfileStore.getInstance();
			// Saving runs only when the device reports pending contacts or a pending roster. In
			// the roster case, SyncFlags.pending is set before the profile backend saves.
			boolean saveWorkerOn = DeviceId.getInstance().hasPendingContacts()
			|| DeviceId.getInstance().hasPendingRoster();
			if (saveWorkerOn)
			{
DebugLog.trace();
				if (DeviceId.getInstance().hasPendingRoster())
				{
					SyncFlags.pending = true;
					store.backend.save();
				}

				if (DeviceId.getInstance().hasPendingContacts())
				{
					rosterScreen.filterField.getText();
				}
			}

		}
	}
}
