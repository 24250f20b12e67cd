package unnamed;

/**
 * Base of a list row that draws extra content under its own: a one-column group whose paint
 * and height subclasses extend. measuredHeight keeps the last measured size, focusedItem the part
 * of the row that has the focus.
 */
public abstract class ItemPanel extends ItemGroup {
    static Strings strings = Strings.getInstance();
    public int measuredHeight;
    public MenuItem focusedItem;

    protected ItemPanel() {
        super(1);
    }

    /** The row content shares the panel's focus. */
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (items[0] != null) {
            items[0].setSelected(selected);
        }
    }

    /** The row content keeps its own height; the rest of h is left for the subclass. */
    protected void paintContent(GraphicsContext gc, int w, int h) {
        int own = super.getPreferredHeight(gc);
        if (visible && h > own) {
            gc.setColor(bg());
            gc.fillRect(0, own, w, h - own);
        }
        super.paintContent(gc, w, Math.min(h, own));
    }
}
