package unnamed;

import java.util.TimerTask;

/**
 * TimerTask for pending unload tasks.
 *
 */
final class AvatarUnloadTask extends TimerTask {
	/**
	 * Runs the same drain as PendingLoadTask; the avatar was already reset before this was
	 * scheduled.
	 */
	public final void run() {
		ContactItem.processPendingLoads();
	}
}
