package unnamed;

/**
 * A command whose action is run on the UI thread (ScreenManager.post).
 */
abstract class UiCommand {
	Runnable action;
}
