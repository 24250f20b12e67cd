package unnamed;

/**
 * Key handler of a screen that scrolls on its own: keyPressed hands the key to the current
 * screen, requestRepaint repaints it. A screen installs one in its scroller field.
 */
public abstract class ScrollBase {
    public boolean keyPressed(int keyCode) {
        MenuScreen screen = ScreenManager.getInstance().getCurrentScreen();
        return screen != null && screen.handleKey(keyCode);
    }

    public void requestRepaint() {
        ScreenManager.getInstance().flush();
    }
}
