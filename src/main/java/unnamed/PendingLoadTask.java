package unnamed;

import java.util.TimerTask;

/**
 * TimerTask for pending load tasks.
 *
 */
final class PendingLoadTask extends TimerTask {
	/**
	 * Drains the whole pending queue on the shared Base64Util timer.
	 */
	public final void run() {
		ContactItem.processPendingLoads();
	}
}
