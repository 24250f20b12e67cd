package unnamed;

/**
 * A command whose action is run on the UI thread (ScreenManager.post).
 */
abstract class Command2 {
	Runnable action;
}
