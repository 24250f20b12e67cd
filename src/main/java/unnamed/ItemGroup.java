/*
 * Lays child items out in slots along one axis: horizontal by default, vertical when vertical is
 * set. spans turns slot sizes into pixel lengths, used both to measure children and to paint each
 * one after moving the origin to its slot. Focus is the index of one selectable child: setSelected
 * repairs it, handleKey moves it with arrow keys and otherwise passes the key on, and
 * getSelectedItem and getSubScreen look through to the focused child. Dirty flags and owner pass
 * to each non-null child.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * A row of items in columns. addItem(item, column, size, flags): flags 0 makes size a width in
 * pixels; otherwise size is a weight that shares the width left by the fixed columns. Focus moves
 * between selectable columns with LEFT/RIGHT.
 */
public class ItemGroup extends MenuItem {
    /**
     * Parallel with sizes and flags; a null slot takes no space and no focus.
     */
    public MenuItem[] items;
    public MenuScreen screen;
    public int unfocusedBackground = -1;
    private int[] sizes;
    private int[] flags;
    /**
     * The slot holding the focus, or -1 when there is none.
     */
    private int focusIndex = -1;
    boolean vertical;
    int fixedHeight;

    public ItemGroup(int count) {
        items = new MenuItem[count];
        sizes = new int[count];
        flags = new int[count];
    }

    /** Puts item in the given column, replacing what was there. */
    public void addItem(MenuItem item, int index, int size, int flag) {
        // Only the focused slot's old item is deselected; the new item then takes the group's
        // selection state.
        if (items[index] != null && index == focusIndex) {
            items[index].setSelected(false);
        }
        items[index] = item;
        sizes[index] = size;
        flags[index] = flag;
        item.setOwner(owner);
        if (index == focusIndex) {
            item.setSelected(selected);
        }
        dirty = true;
    }

    /** Pixel spans of the slots for a total length. */
    final int[] spans(int total) {
        int fixed = 0;
        int weights = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                if (flags[i] == 0) {
                    fixed += sizes[i];
                } else {
                    weights += sizes[i];
                }
            }
        }
        int[] spans = new int[items.length];
        // Example: total 120, a 20-pixel fixed slot and weights 1 and 3 give rest 100 and spans
        // 20, 25 and 75. Pixels lost to integer division stay blank, and when fixed slots fill the
        // total, weighted slots get 0.
        int rest = total - fixed;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                spans[i] = flags[i] == 0 ? sizes[i] : (rest > 0 && weights > 0 ? rest * sizes[i] / weights : 0);
            }
        }
        return spans;
    }

    public int getPreferredHeight(GraphicsContext gc) {
        int w = width > 0 ? width : ScreenManager.getInstance().getWidth();
        if (vertical) {
            int sum = 0;
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null && flags[i] == 0) {
                    sum += sizes[i];
                }
            }
            // When fixedHeight is not positive, the sum of fixed rows is replaced by the
            // children's own heights at full width; either way the result is at least fixedHeight.
            if (fixedHeight <= 0) {
                sum = 0;
                for (int i = 0; i < items.length; i++) {
                    if (items[i] != null) {
                        items[i].width = w;
                        sum += items[i].getHeight(gc);
                    }
                }
            }
            return Math.max(sum, fixedHeight);
        }
        int[] spans = spans(w);
        int max = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                // Each child's width is set to its span before measuring, since its height may
                // depend on its width; the row is as tall as its tallest child.
                items[i].width = spans[i];
                max = Math.max(max, items[i].getHeight(gc));
            }
        }
        return max;
    }

    protected int bg() {
        return background >= 0 ? background : Theme.backgroundColor;
    }

    protected void paintContent(GraphicsContext gc, int w, int h) {
        super.paintContent(gc, w, h);
        // A vertical layout divides the height; a horizontal one divides the width.
        int[] spans = spans(vertical ? h : w);
        int pos = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                if (vertical) {
                    gc.translate(0, pos);
                    items[i].paint(gc, w, spans[i]);
                    gc.translate(0, -pos);
                } else {
                    gc.translate(pos, 0);
                    items[i].paint(gc, spans[i], h);
                    gc.translate(-pos, 0);
                }
                pos += spans[i];
            }
        }
    }

    private int nextFocus(int from, int step) {
        // Scans from from in direction step and returns -1 once it runs past either end.
        for (int i = from; i >= 0 && i < items.length; i += step) {
            if (items[i] != null && items[i].isSelectable()) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSelectable() {
        // The group counts as selectable when it is focusable itself or holds a selectable child.
        return !hidden && (focusable || nextFocus(0, 1) >= 0);
    }

    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Keeps the last focused child while it is still selectable, else falls back to the first
        // selectable one.
        if (focusIndex < 0 || items[focusIndex] == null || !items[focusIndex].isSelectable()) {
            focusIndex = nextFocus(0, 1);
        }
        if (focusIndex >= 0) {
            items[focusIndex].setSelected(selected);
        }
    }

    public final void focusItem(MenuItem item) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == item) {
                if (focusIndex >= 0 && items[focusIndex] != null) {
                    items[focusIndex].setSelected(false);
                }
                focusIndex = i;
                item.setSelected(selected);
                dirty = true;
            }
        }
    }

    public MenuItem getSelectedItem() {
        if (focusIndex >= 0 && items[focusIndex] != null && items[focusIndex].isSelectable()) {
            // Recurses, so nested groups report their innermost focused item.
            return items[focusIndex].getSelectedItem();
        }
        // Without a selectable child, the group itself is the selection only when focusable.
        return focusable ? this : null;
    }

    public Screen getSubScreen() {
        MenuItem item = getSelectedItem();
        return item != null && item != this ? item.getSubScreen() : subScreen;
    }

    /** LEFT/RIGHT (UP/DOWN in a vertical layout) move the focus; other keys go to the focused item. */
    public boolean handleKey(int keyCode) {
        int action = gameAction(keyCode);
        int step = 0;
        if (action == (vertical ? Canvas.UP : Canvas.LEFT)) {
            step = -1;
        } else if (action == (vertical ? Canvas.DOWN : Canvas.RIGHT)) {
            step = 1;
        }
        if (step != 0 && focusIndex >= 0) {
            // Example: with focus at slot 1, RIGHT scans slots 2, 3 and so on for the next
            // selectable one; past the last one nothing is found and the key goes to the focused
            // child.
            int next = nextFocus(focusIndex + step, step);
            if (next >= 0) {
                focusItem(items[next]);
                return true;
            }
        }
        return focusIndex >= 0 && items[focusIndex] != null && items[focusIndex].handleKey(keyCode);
    }

    public void setDirty(boolean dirty) {
        super.setDirty(dirty);
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                items[i].setDirty(dirty);
            }
        }
    }

    public void setOwner(MenuScreen owner) {
        super.setOwner(owner);
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                items[i].setOwner(owner);
            }
        }
    }

    public final void setTransparent(boolean transparent) {
        // Transparency is stored inverted in visible.
        visible = !transparent;
    }
}
