package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every UI item (and of Screen): size, colours, focus, dirty flag and painting.
 * visible = false makes the item a transparent part of its container: it paints no background of
 * its own and takes no focus.
 */
public class MenuItem {
    public int x;
    public int y;
    public int width;
    public int background = -1;
    public int color = 0;
    public int borderColor = -1;
    public Object tag;
    public boolean focusable;
    public boolean visible = true;
    public boolean hidden;
    public MenuItem nextItem;
    public MenuScreen owner;
    public MenuScreen parent;
    public Screen subScreen;
    protected int padX;
    protected int padY;
    protected boolean selected;
    protected boolean dirty = true;
    /** The part of the canvas that its last paint covered (left, top, width, height), for taps. */
    public int[] area = new int[4];

    public int getHeight(GraphicsContext gc) {
        return hidden ? 0 : getPreferredHeight(gc);
    }

    public int getPreferredHeight(GraphicsContext gc) {
        return padY << 1;
    }

    public void paint(GraphicsContext gc, int w, int h) {
        painted(gc.graphics, w, h);
        if (!hidden) {
            width = w;
            paintContent(gc, w, h);
            if (borderColor >= 0) {
                gc.setColor(borderColor);
                gc.drawLine(0, h - 1, w - 1, h - 1);
            }
        }
        dirty = false;
    }

    /** Keeps the area of a w x h paint at the origin, inside the clip. */
    final void painted(Graphics g, int w, int h) {
        int left = Math.max(g.getClipX(), 0);
        int top = Math.max(g.getClipY(), 0);
        area[0] = g.getTranslateX() + left;
        area[1] = g.getTranslateY() + top;
        area[2] = Math.min(w, g.getClipX() + g.getClipWidth()) - left;
        area[3] = Math.min(h, g.getClipY() + g.getClipHeight()) - top;
    }

    /** Whether the area of the last paint holds the point (x, y) of the canvas. */
    final boolean covers(int x, int y) {
        return x >= area[0] && y >= area[1] && x < area[0] + area[2] && y < area[1] + area[3];
    }

    /** Fills the background unless transparent; subclasses draw over it. */
    protected void paintContent(GraphicsContext gc, int w, int h) {
        if (visible || (selected && focusable)) {
            gc.setColor(bg());
            gc.fillRect(0, 0, w, h);
        }
    }

    protected int bg() {
        if (selected && focusable) {
            return Theme.selectionColor;
        }
        return background >= 0 ? background : Theme.backgroundColor;
    }

    protected int fg() {
        return selected && focusable ? 0xFFFFFF : color;
    }

    public boolean handleKey(int keyCode) {
        return false;
    }

    public boolean isSelectable() {
        return focusable && visible && !hidden;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        dirty = true;
    }

    public boolean isFocused() {
        return selected;
    }

    /** The item that FIRE acts on: this one, or the focused part of a compound item. */
    public MenuItem getSelectedItem() {
        return this;
    }

    public Screen getSubScreen() {
        return subScreen;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean needsRepaint() {
        return dirty;
    }

    public boolean isReady() {
        return !dirty;
    }

    public void setOwner(MenuScreen owner) {
        this.owner = owner;
    }

    public void setParent(MenuScreen parent) {
        this.parent = parent;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
        dirty = true;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        dirty = true;
    }

    public void setBackground(int background) {
        this.background = background;
        dirty = true;
    }

    public void setColor(int color) {
        this.color = color;
        dirty = true;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setPadding(int padX, int padY) {
        this.padX = padX;
        this.padY = padY;
    }

    static int gameAction(int keyCode) {
        try {
            return ScreenManager.getInstance().getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }
}
