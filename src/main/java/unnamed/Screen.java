package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A list of items that is itself an item: a menu, an overlay (sub-screen, alert, dialog) or the
 * base of MenuScreen. Keeps the selection, the first and last painted item and the scroll state.
 */
public class Screen extends MenuItem {
    public static Picture defaultIcon = ScreenManager.loadImage("/user.png");
    public Vector items = new Vector();
    public String caption;
    public boolean open;
    public boolean active;
    public boolean redraw;
    public boolean hasScrollbar;
    public boolean initialized;
    public Screen overlay;
    public Screen currentScreen;
    /** When set, ScreenManager hands this screen's keys to it. */
    public ScrollBase scroller;
    public String leftLabel = "Close";
    public String rightLabel = "Select";
    public int selectedIndex = -1;
    public int firstItem;
    public int lastItem = -1;
    public int contentHeight;
    public int scrollOffset;
    public int bgColor = -1;
    protected boolean wrapping;
    private boolean autoScroll;
    private boolean paused;
    private int paintedCount;
    private int shownSelection = -2;
    private int totalHeight;
    private int topPixels;
    private int visibleHeight;

    public Screen(String caption) {
        this.caption = caption;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return ScreenManager.getInstance().getScreenHeight();
    }

    public ScreenManager getRenderer() {
        return ScreenManager.getInstance();
    }

    public Vector getItems() {
        return items;
    }

    public final MenuItem getItemAt(int index) {
        return (MenuItem) items.elementAt(index);
    }

    public final int indexOf(MenuItem item) {
        return items.indexOf(item);
    }

    public final boolean containsItem(MenuItem item) {
        return items.contains(item);
    }

    public void addItem(MenuItem item) {
        items.addElement(item);
        dirty = true;
    }

    public final void insertItem(int index, MenuItem item) {
        items.insertElementAt(item, index < 0 ? 0 : index);
        if (selectedIndex >= index && index >= 0) {
            selectedIndex++;
        }
        dirty = true;
    }

    public final void removeItem(MenuItem item) {
        int index = items.indexOf(item);
        if (index >= 0) {
            removeMenuItemAt(index);
        }
    }

    public MenuItem removeMenuItemAt(int index) {
        MenuItem item = getItemAt(index);
        items.removeElementAt(index);
        item.setSelected(false);
        dirty = true;
        return item;
    }

    public final MenuItem removeAt(int index) {
        return removeMenuItemAt(index);
    }

    /** With auto-scroll on, a paint after items were added shows the last item. */
    public final void setAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
    }

    /** While paused, auto-scroll leaves the view where it is. */
    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    public MenuItem replaceMenuItem(int index, MenuItem item) {
        MenuItem old = getItemAt(index);
        items.setElementAt(item, index);
        old.setSelected(false);
        item.setSelected(index == selectedIndex);
        item.setDirty(true);
        return old;
    }

    /** Clears the list and the selection; callers rebuild it. */
    public void resetSelection() {
        for (int i = 0; i < items.size(); i++) {
            getItemAt(i).setSelected(false);
        }
        items.removeAllElements();
        selectedIndex = -1;
        shownSelection = -2;
        firstItem = 0;
        scrollOffset = 0;
        dirty = true;
    }

    public void setFocusIndex(int index) {
        if (selectedIndex >= 0 && selectedIndex < items.size()) {
            getItemAt(selectedIndex).setSelected(false);
        }
        selectedIndex = index;
        if (index >= 0 && index < items.size()) {
            getItemAt(index).setSelected(true);
        }
        dirty = true;
    }

    public final void setSelection(int index) {
        setFocusIndex(index);
    }

    public final void selectItem(MenuItem item) {
        setFocusIndex(indexOf(item));
    }

    public final void focusItem(MenuItem item) {
        int index = indexOf(item);
        if (index >= 0) {
            setFocusIndex(index);
        }
    }

    public final void setWrapping(boolean wrapping) {
        this.wrapping = wrapping;
    }

    public void setActive(boolean active) {
        this.active = active;
        this.open = active;
        dirty = true;
    }

    /**
     * Index of the first selectable item from index on, in the given direction. With none, the
     * last index looked at (so the caller can scroll there), or -1 for an empty range.
     */
    public final int findNextItem(int index, boolean down) {
        int n = items.size();
        if (n == 0 || index < 0 || index >= n) {
            return -1;
        }
        int i = index;
        while (i >= 0 && i < n) {
            if (getItemAt(i).isSelectable()) {
                return i;
            }
            i += down ? 1 : -1;
        }
        return down ? n - 1 : 0;
    }

    /** Moves the selection one selectable item up or down; false when it can't. */
    final boolean moveSelection(boolean down) {
        int n = items.size();
        int next = findNextItem(selectedIndex < 0 ? (down ? 0 : n - 1) : selectedIndex + (down ? 1 : -1), down);
        if ((next < 0 || !getItemAt(next).isSelectable()) && wrapping && n > 0) {
            next = findNextItem(down ? 0 : n - 1, down);
        }
        if (next < 0 || next == selectedIndex || !getItemAt(next).isSelectable()) {
            return false;
        }
        setFocusIndex(next);
        return true;
    }

    /**
     * Key routing of an overlay: the selected item may use the key, UP/DOWN move the selection,
     * and -7 or FIRE return the item to act on. Other keys return null.
     */
    public MenuItem findItem(int keyCode, int action) {
        MenuItem current = selectedIndex >= 0 && selectedIndex < items.size() ? getItemAt(selectedIndex) : null;
        if (current != null && keyCode != -7 && current.handleKey(keyCode)) {
            dirty = true;
            return null;
        }
        if (action == Canvas.UP || action == Canvas.DOWN) {
            moveSelection(action == Canvas.DOWN);
            return null;
        }
        if (keyCode == -7 || action == Canvas.FIRE) {
            return getSelectedItem();
        }
        return null;
    }

    public MenuItem getSelectedItem() {
        if (selectedIndex >= 0 && selectedIndex < items.size()) {
            return getItemAt(selectedIndex).getSelectedItem();
        }
        return null;
    }

    public Screen getSubScreen() {
        MenuItem item = selectedIndex >= 0 && selectedIndex < items.size() ? getItemAt(selectedIndex) : null;
        return item != null ? item.getSubScreen() : subScreen;
    }

    public boolean isSelectable() {
        if (hidden) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (getItemAt(i).isSelectable()) {
                return true;
            }
        }
        return false;
    }

    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected && selectedIndex < 0) {
            moveSelection(true);
        } else if (selectedIndex >= 0 && selectedIndex < items.size()) {
            getItemAt(selectedIndex).setSelected(selected);
        }
    }

    /** As a list item: UP/DOWN move inside the list, other keys go to the selected item. */
    public boolean handleKey(int keyCode) {
        int action = gameAction(keyCode);
        if (action == Canvas.UP || action == Canvas.DOWN) {
            return moveSelection(action == Canvas.DOWN);
        }
        if (selectedIndex >= 0 && selectedIndex < items.size()) {
            return getItemAt(selectedIndex).handleKey(keyCode);
        }
        return false;
    }

    public void setDirty(boolean dirty) {
        super.setDirty(dirty);
        if (dirty) {
            for (int i = 0; i < items.size(); i++) {
                getItemAt(i).setDirty(true);
            }
        }
    }

    public void scrollBy(int offset) {
        scrollOffset += offset;
        if (scrollOffset < visibleHeight - totalHeight) {
            scrollOffset = visibleHeight - totalHeight;
        }
        if (scrollOffset > 0) {
            scrollOffset = 0;
        }
        dirty = true;
    }

    /** Length of the scrollbar thumb for a visible height and the whole content height. */
    protected int scrollLimit(int visible, int total) {
        int thumb = total > 0 ? visible * visible / total : visible;
        return thumb < 6 ? 6 : thumb;
    }

    /** Top of a thumb of the given length in a track of the visible height. */
    protected int scrollPosition(GraphicsContext gc, int visible, int thumb) {
        int range = totalHeight - visible;
        int pos = range > 0 ? topPixels * (visible - thumb) / range : 0;
        return pos < 0 ? 0 : (pos > visible - thumb ? visible - thumb : pos);
    }

    private boolean framed() {
        return owner == null && currentScreen != this;
    }

    private int measure(GraphicsContext gc, int[] heights, int w) {
        int total = 0;
        for (int i = 0; i < heights.length; i++) {
            MenuItem item = getItemAt(i);
            item.width = w;
            heights[i] = item.getHeight(gc);
            total += heights[i];
        }
        return total;
    }

    public int getHeight(GraphicsContext gc) {
        return getPreferredHeight(gc);
    }

    public int getPreferredHeight(GraphicsContext gc) {
        if (hidden) {
            return 0;
        }
        int off = framed() ? 2 : 0;
        return measure(gc, new int[items.size()], width - off) + off;
    }

    /**
     * Paints the items from firstItem down, keeping a newly selected item in view, plus a
     * scrollbar when they don't fit and a frame for overlays.
     */
    public void paint(GraphicsContext gc, int w, int h) {
        width = w;
        Graphics g = gc.graphics;
        painted(g, w, h);
        // each painted row goes to the front of the screen's focus order, where taps look first
        MenuScreen host = this instanceof MenuScreen ? (MenuScreen) this : parent;
        int n = items.size();
        if (selectedIndex >= n) {
            selectedIndex = n - 1;
        }
        int off = framed() ? 1 : 0;
        // a list inside a form is as tall as its items; screens and overlays end at the clip
        int visible = owner != null && currentScreen != this ? h : Math.min(h, g.getClipY() + g.getClipHeight()) - 2 * off;
        int bar = Theme.fontSize + 1;
        int[] heights = new int[n];
        int total = measure(gc, heights, w - 2 * off);
        hasScrollbar = total > visible;
        int innerWidth = w - 2 * off - (hasScrollbar ? bar : 0);
        if (hasScrollbar) {
            total = measure(gc, heights, innerWidth);
        }
        if (selectedIndex != shownSelection && selectedIndex >= 0) {
            // a newly selected item comes into view by the pixel offset that a drag moves as well
            if (selectedIndex < firstItem) {
                firstItem = selectedIndex;
                scrollOffset = 0;
            }
            int top = scrollOffset;
            int above = 0; // the unselectable items just above it (a group's header) come along
            for (int i = firstItem; i < selectedIndex; i++) {
                top += heights[i];
                above = getItemAt(i).isSelectable() ? 0 : above + heights[i];
            }
            if (top - above < 0) {
                scrollOffset -= top - above;
            } else if (top + heights[selectedIndex] > visible) {
                scrollOffset -= Math.min(top, top + heights[selectedIndex] - visible);
            }
            shownSelection = selectedIndex;
        }
        if (autoScroll && !paused && n > paintedCount) {
            scrollOffset = 0;
            int sum = 0;
            firstItem = n;
            while (firstItem > 0 && sum + heights[firstItem - 1] <= visible) {
                sum += heights[--firstItem];
            }
        }
        paintedCount = n;
        if (firstItem >= n || firstItem < 0) {
            firstItem = 0;
        }
        totalHeight = total;
        contentHeight = total;
        visibleHeight = visible;
        topPixels = -scrollOffset;
        for (int i = 0; i < firstItem; i++) {
            topPixels += heights[i];
        }
        int shown = Math.min(visible, total);
        gc.setColor(bgColor >= 0 ? bgColor : Theme.backgroundColor);
        gc.fillRect(0, 0, w, shown + 2 * off);
        int top = off + scrollOffset;
        lastItem = firstItem - 1;
        // rows scrolled off stay inside the list's own area
        int[] clip = { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };
        g.clipRect(0, off, w, visible);
        for (int i = firstItem; i < n && top < visible + off; i++) {
            MenuItem item = getItemAt(i);
            if (item.selected != (i == selectedIndex)) {
                item.setSelected(i == selectedIndex);
            }
            g.translate(off, top);
            item.paint(gc, innerWidth, heights[i]);
            if (host != null) {
                host.bringToFront(item);
            }
            g.translate(-off, -top);
            lastItem = i;
            top += heights[i];
        }
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
        if (hasScrollbar) {
            int bx = w - off - bar;
            gc.setColor(Theme.scrollTrackColor);
            gc.fillRect(bx, off, bar, visible);
            int thumb = scrollLimit(visible, total);
            gc.setColor(Theme.selectionColor);
            gc.fillRect(bx + 1, off + scrollPosition(gc, visible, thumb), bar - 2, thumb);
        }
        if (off > 0) {
            gc.setColor(Theme.selectionColor);
            gc.drawRect(0, 0, w - 1, shown + 1);
        }
        dirty = false;
    }
}
