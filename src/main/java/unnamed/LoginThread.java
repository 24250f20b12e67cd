/*
 * Worker thread that runs RegisterScreen.performLogin for its screen, passing isTestMode() and the
 * forceReload flag given at construction.
 */
package unnamed;

final class LoginThread 
extends Thread
{
	private final RegisterScreen screen;
	private final boolean forceReload;

	LoginThread(RegisterScreen screen, boolean forceReload)
	{
		this.screen = screen;
		this.forceReload = forceReload;
	}

	public final void run()
	{
		RegisterScreen.performLogin(this.screen, RegisterScreen.isTestMode(), this.forceReload);
	}
}
