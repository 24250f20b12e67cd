package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import msonar.LampiroFB;

/**
 * The one Canvas of the program: keeps the stack of MenuScreens, paints the top one and routes
 * keys to it. Everything that changes the screens runs under getLock().
 */
public final class ScreenManager extends Canvas implements ItemHost {
    private static ScreenManager instance;
    private static final Object lock = new Object();
    public static boolean compactLayout;
    public static boolean phoneLayout;
    public Picture leftKey = loadImage("/leftkey.png");
    public Picture rightKey = loadImage("/rightkey.png");
    private final Vector screens = new Vector();
    private final Hashtable backScreens = new Hashtable();
    private MenuScreen current;
    private GraphicsContext gc;
    private int dragY = -1;
    private boolean dragged;

    private ScreenManager() {
        setFullScreenMode(true);
        compactLayout = getHeight() < 240;
    }

    public static ScreenManager getInstance() {
        // not the UI lock: a class first loaded on another thread (ContactItem) asks for the instance
        synchronized (ScreenManager.class) {
            if (instance == null) {
                instance = new ScreenManager();
            }
            return instance;
        }
    }

    public static ScreenManager getDisplay() {
        return getInstance();
    }

    public static ItemHost getCurrent() {
        return getInstance();
    }

    public static Object getLock() {
        return lock;
    }

    public final ScreenManager getRenderer() {
        return this;
    }

    public final MenuScreen getCurrentScreen() {
        return current;
    }

    public final int getScreenHeight() {
        return getHeight();
    }

    public final Vector getScreens() {
        return screens;
    }

    /** Repaints the whole screen soon. */
    public final void flush() {
        repaint();
    }

    static void repaintCurrent() {
        if (instance != null) {
            instance.repaint();
        }
    }

    public final void layoutScreen(MenuScreen screen) {
        if (screen == current && !screen.isUpdating()) {
            repaint();
        }
    }

    /** Puts screen on top and shows it; without keep, the screen it covers is dropped. */
    public final void showScreen(MenuScreen screen, boolean keep) {
        synchronized (lock) {
            MenuScreen old = current;
            if (!keep && old != null && old != screen) {
                screens.removeElement(old);
            }
            screens.removeElement(screen);
            screens.addElement(screen);
            setCurrent(screen, old);
        }
    }

    /** Shows screen; returnTo(screen) comes back to back. */
    public final void show(MenuScreen screen, MenuScreen back) {
        if (back != null) {
            backScreens.put(screen, back);
        }
        showScreen(screen, true);
    }

    /**
     * Closes screen and goes back to the screen it was shown from (or the top one left); a screen
     * that another was shown over meanwhile is only closed.
     */
    public final void returnTo(MenuScreen screen) {
        synchronized (lock) {
            MenuScreen back = (MenuScreen) backScreens.remove(screen);
            screens.removeElement(screen);
            if (back != null && screens.contains(back) && screen == current) {
                screens.removeElement(back);
                screens.addElement(back);
            }
            showTop(screen);
        }
    }

    public final void removeScreen(MenuScreen screen) {
        synchronized (lock) {
            backScreens.remove(screen);
            screens.removeElement(screen);
            if (screen == current) {
                showTop(screen);
            }
        }
    }

    private void showTop(MenuScreen old) {
        setCurrent(screens.size() > 0 ? (MenuScreen) screens.lastElement() : null, old);
    }

    private void setCurrent(MenuScreen screen, MenuScreen old) {
        if (screen == current && screen == old) {
            return;
        }
        current = screen;
        if (old != null && old != screen) {
            old.onHide();
        }
        if (screen != null && screen != old) {
            screen.setDirty(true);
            screen.onShow();
        }
        repaint();
    }

    /** Centers an overlay horizontally, a quarter down the screen. */
    static void place(Screen screen) {
        ScreenManager sm = getInstance();
        screen.x = 10;
        screen.width = sm.getWidth() - 20;
        screen.y = sm.getHeight() / 4;
    }

    public static void showAlert(AlertType type, String title, String text) {
        showAlert(type, title, text, "OK", "", Graphics.TOP | Graphics.LEFT);
    }

    /**
     * An alert over the current screen: title, text aligned by flags (Graphics anchors) and the
     * soft-key labels. The left soft key (-6) closes it.
     */
    public static void showAlert(AlertType type, String title, String text, String leftLabel, String rightLabel, int flags) {
        synchronized (lock) {
            MenuScreen screen = getInstance().current;
            if (screen == null) {
                return;
            }
            Screen alert = new Screen(title);
            if (title != null && title.length() > 0) {
                TextItem titleItem = new TextItem(title);
                titleItem.font = Theme.boldFont;
                titleItem.setColor(type == AlertType.ERROR ? 0xCC0000 : Theme.selectionColor);
                titleItem.layout = flags & Graphics.HCENTER;
                titleItem.visible = false;
                alert.addItem(titleItem);
            }
            TextItem textItem = new TextItem(text);
            textItem.setWrap(true);
            textItem.layout = flags & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);
            textItem.visible = false;
            alert.addItem(textItem);
            alert.leftLabel = leftLabel == null ? "" : leftLabel;
            alert.rightLabel = rightLabel == null ? "" : rightLabel;
            place(alert);
            screen.addSubScreen(alert);
            getInstance().repaint();
        }
    }

    /** Runs r on the UI event thread. */
    public static void post(Runnable r) {
        if (LampiroFB.instance != null) {
            Display.getDisplay(LampiroFB.instance).callSerially(r);
        } else {
            r.run();
        }
    }

    /** The image at a resource path, or null when it can't be read. */
    public static Picture loadImage(String path) {
        try {
            return new Picture(Image.createImage(path));
        } catch (Exception e) {
            DebugLog.log();
            return null;
        }
    }

    protected final void paint(Graphics g) {
        synchronized (lock) {
            if (gc == null) {
                gc = new GraphicsContext(g);
            }
            gc.graphics = g;
            g.setColor(Theme.backgroundColor);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (current != null) {
                current.setDirty(true);
                try {
                    current.paintScreen(gc);
                } catch (RuntimeException e) {
                    // the screen changed under a worker thread; the next paint shows it
                    DebugLog.log();
                }
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        synchronized (lock) {
            if (current != null) {
                // a screen built under Theme.dark draws the right soft key's label over the left key
                if ((keyCode == -6 || keyCode == -7) && current.softKeyBar.items[0] == current.rightSoftKey) {
                    keyCode = -13 - keyCode;
                }
                if (current.scroller != null) {
                    current.scroller.keyPressed(keyCode);
                } else {
                    current.handleKey(keyCode);
                }
            }
        }
        repaint();
    }

    protected final void keyRepeated(int keyCode) {
        synchronized (lock) {
            if (current != null) {
                current.handleRepeatKey(keyCode);
            }
        }
        repaint();
    }

    protected final void pointerPressed(int x, int y) {
        dragY = y;
        dragged = false;
    }

    protected final void pointerDragged(int x, int y) {
        synchronized (lock) {
            if (current != null && dragY >= 0) {
                current.scrollBy(y - dragY);
            }
        }
        dragged |= y != dragY;
        dragY = y;
        repaint();
    }

    /**
     * A tap (a press that was not dragged) goes to the frontmost item under it in the screen's focus
     * order: a soft-key label acts as the key under it; a row of the list that takes the keys (the top
     * overlay, the open menu, else the screen) takes the focus, or FIRE when it has it already. A list
     * inside the screen hands the tap on to its row under it.
     */
    protected final void pointerReleased(int x, int y) {
        synchronized (lock) {
            MenuScreen s = current;
            Vector order = s == null || dragged ? new Vector() : s.getFocusOrder();
            for (int i = 0; i < order.size(); i++) {
                MenuItem item = (MenuItem) order.elementAt(i);
                if (!item.covers(x, y)) {
                    continue;
                }
                if (item == s.leftSoftKey || item == s.rightSoftKey) {
                    keyPressed(item == s.softKeyBar.items[0] ? -6 : -7);
                    return;
                }
                Screen list = s.subScreens.size() > 0 ? (Screen) s.subScreens.lastElement()
                        : s.activeMenu != null && s.activeMenu.open ? s.activeMenu : s;
                int index = list.indexOf(item);
                if (index >= 0 && item.isSelectable()) {
                    Screen rows = item instanceof Screen ? (Screen) item : null;
                    int row = rows == null ? -1 : rowAt(rows, x, y);
                    if (item instanceof RosterItemPanel && ((RosterItemPanel) item).tap(x, y)) {
                        // an icon of the row's options row
                    } else if (index == list.selectedIndex && (rows == null || (row >= 0 && row == rows.selectedIndex))) {
                        keyPressed(getKeyCode(FIRE));
                    } else {
                        list.setFocusIndex(index);
                        if (row >= 0) {
                            rows.setFocusIndex(row);
                        }
                    }
                    repaint();
                    return;
                }
            }
        }
    }

    /** Index of the selectable row of a list whose last paint covers (x, y), or -1. */
    private static int rowAt(Screen list, int x, int y) {
        for (int i = 0; i < list.items.size(); i++) {
            MenuItem row = list.getItemAt(i);
            if (row.isSelectable() && row.covers(x, y)) {
                return i;
            }
        }
        return -1;
    }

    protected final void sizeChanged(int w, int h) {
        synchronized (lock) {
            if (current != null) {
                current.onResize(w, h);
            }
        }
    }
}
