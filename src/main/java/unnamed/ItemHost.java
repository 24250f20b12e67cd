package unnamed;

/**
 * What hosts items: its size, and the renderer that repaints it.
 */
public interface ItemHost {
    int getWidth();

    int getHeight();

    ScreenManager getRenderer();
}
