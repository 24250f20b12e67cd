/*
 * show stores the icon and marks the item dirty; its height and its painting then depend only on
 * whether an icon is set.
 */
package unnamed;

/**
 * A status strip: the icon given to show, or else a bar of its height in the border colour.
 */
public class StatusIndicator extends MenuItem {
    private final int size;
    private Picture icon;

    public StatusIndicator(int size) {
        this.size = size;
    }

    public final void show(Picture icon) {
        this.icon = icon;
        dirty = true;
    }

    public int getPreferredHeight(GraphicsContext gc) {
        // With size 4 and a 16-pixel icon the item is 16 pixels high; with no icon it is 4.
        return icon != null ? Math.max(size, icon.getHeight()) : size;
    }

    protected void paintContent(GraphicsContext gc, int w, int h) {
        if (icon != null) {
            super.paintContent(gc, w, h);
            gc.drawImage(icon, padX, (h - icon.getHeight()) / 2, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
        } else {
            // A negative borderColor means none is set, so the background colour is used.
            gc.setColor(borderColor >= 0 ? borderColor : bg());
            gc.fillRect(0, 0, w, h);
        }
    }

    /**
     * Records the width it is painted at, and clears dirty once painted.
     */
    public void paint(GraphicsContext gc, int w, int h) {
        width = w;
        paintContent(gc, w, h);
        dirty = false;
    }
}
