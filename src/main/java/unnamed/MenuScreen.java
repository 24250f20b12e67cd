/*
 * Runs a full-screen menu canvas made of a title bar, a scrolling list of menu items, pop-up
 * overlays and a two-label soft-key bar. Key input goes to the topmost stacked sub-screen first,
 * then to an open active menu, then through the soft-key codes and the selected item, and last to
 * up/down navigation. Item and sub-screen changes end in requestLayout, which hands this screen to
 * the ScreenManager singleton and folds nested requests into one extra pass. paintScreen draws the
 * title, the item list, the active menu pinned to the bottom of the content area, each sub-screen,
 * and then the soft-key bar, whose labels it works out from the current selection and overlays.
 * The invalidation helpers test screen rectangles against a changed region, so only rows and
 * overlays that overlap it are marked dirty.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class MenuScreen extends Screen implements ItemHost {
    /**
     * Pop-up menu tied to the soft keys. When it is open, it takes keys if no sub-screen is
     * stacked and takes scrolling ahead of the sub-screens. paintScreen pins it to the bottom of
     * the content area.
     */
    public Screen activeMenu;
    /**
     * Raised while replaceMenuItem and handleRepeatKey run their batched changes, and reported
     * through isUpdating.
     */
    public boolean updating = false;
    
    /**
     * Forces paintScreen to repaint the base item list even while an overlay is showing.
     * Sub-screen changes, overlay key handling, setDirty and onResize set it, and paintScreen
     * clears it when it repaints the list.
     */
    boolean needsLayout = false;
    private ScreenManager screenManager = null;
    /**
     * Stack of overlay screens in insertion order. The last element is the topmost: it receives
     * keys and scrolling and supplies the soft-key labels.
     */
    public Vector subScreens;
    public TextItem titleLabel = new TextItem("");
    /**
     * Three slots: a command button built from the left key picture, the status icon plus title
     * layout, and a command button built from the right key picture. setLeftCommand and
     * setRightCommand address slots 0 and 2.
     */
    public ItemGroup titleBar = new ItemGroup(3);
    public StatusIndicator statusIcon = null;
    /**
     * Two slots holding the left and right label; the constructor chooses their order from the
     * theme.
     */
    public ItemGroup softKeyBar = new ItemGroup(2);
    public TextItem leftSoftKey = new TextItem("",56);
    public TextItem rightSoftKey = new TextItem("",56);

    /**
     * Only stored and returned by setParentScreen and getParentScreen.
     */
    public MenuScreen parentScreen = null;

    /**
     * Context captured on every paintScreen call. Height measurements in the key, layout, scroll
     * and invalidation paths reuse it, so they measure against the last painted context.
     */
    public GraphicsContext graphics;
    /**
     * Front-to-back focus list. After every paint the two soft-key labels are moved to its front,
     * and setDirty empties it.
     */
    private Vector focusOrder = new Vector(10);
    public boolean visible = true;
    /**
     * Re-entrancy guard for requestLayout. A request that arrives while a layout runs only sets
     * relayoutPending, and one more pass runs after the current one returns.
     */
    private boolean inLayout = false;
    private boolean relayoutPending = false;
    
    public MenuScreen() {
        super("Screen");
        leftSoftKey.setWrap(true);
        rightSoftKey.setWrap(true);
        rightSoftKey.setPadding(2,0);
        leftSoftKey.setPadding(2,0);
        titleLabel.setWrap(true);
        ScreenManager dm = ScreenManager.getInstance();
        Picture icon = dm.leftKey;
        Picture endIcon = dm.rightKey;
        // The title row takes its height from the left key picture. On pointer devices it uses the
        // right key picture's height instead.
        int titleHeight = dm.leftKey.getImage().getHeight();
        if(ScreenManager.getInstance().hasPointerEvents()) {
            titleHeight = dm.rightKey.getImage().getHeight();
        }
        // Inner two-slot layout: the status indicator in slot 0 and the wrapping title label in
        // slot 1, both as tall as the title row.
        ItemLayout titleLayout = new ItemLayout(2,titleHeight);
        statusIcon = new StatusIndicator(1);
        statusIcon.setBorderColor( Theme.selectionColor );
        titleLayout.addItem(statusIcon,0,1,0);
        titleLayout.addItem(titleLabel,1,titleHeight,0);
        titleBar.addItem(new CommandButton(icon),0,icon.getWidth(),0);
        // The title layout gets weight 1 and width 100 between the two fixed-width buttons, so it
        // takes the space they leave.
        titleBar.addItem(titleLayout,1,100,1);
        titleBar.addItem(new CommandButton(endIcon),2,endIcon.getWidth(),0);
        titleBar.setColor( Theme.selectionColor );
        titleLabel.setColor( Theme.selectionColor );
        titleLabel.setBorderColor( Theme.scrollTrackColor );
        titleLabel.font = Theme.boldFont;
        titleLabel.y = 1;

        titleBar.setOwner(this);
        items = new Vector();
        subScreens = new Vector();
        screenManager = dm;
        // -1 means nothing is selected. handleKey and paintScreen test selectedIndex >= 0 before
        // indexing the item list.
        selectedIndex = -1;
        width = screenManager.getWidth();
        // Starts at the full screen height. paintScreen resets it to the same value before every
        // paint.
        contentHeight = dm.getScreenHeight();

        softKeyBar.hidden = false;
        softKeyBar.setTransparent(false);
        

        // Devices with pointer motion get vertical padding on both labels in place of the
        // horizontal padding set above.
        if (ScreenManager.getInstance().hasPointerMotionEvents()) {
            leftSoftKey.setPadding(0,5);
            rightSoftKey.setPadding(0,5);
        }
        // The dark theme puts the right label in the first slot and the left label in the second.
        // The y offsets below swap the same way, so the first-slot label always gets y 4 and the
        // second gets y 8.
        if (!Theme.dark) {
            softKeyBar.addItem(leftSoftKey,0,50,1);
            softKeyBar.addItem(rightSoftKey,1,50,1);
        } else {
            softKeyBar.addItem(rightSoftKey,0,50,1);
            softKeyBar.addItem(leftSoftKey,1,50,1);
        }
        leftSoftKey.setParent (this);
        rightSoftKey.setParent(this);
        leftSoftKey.setColor( Theme.selectionColor );
        leftSoftKey.setBorderColor( Theme.scrollTrackColor );
        leftSoftKey.font = Theme.boldFont;
        if (!Theme.dark) {
            leftSoftKey.y = 4;
        } else {
            leftSoftKey.y = 8;
        }
        rightSoftKey.setColor( Theme.selectionColor );
        rightSoftKey.setBorderColor( Theme.scrollTrackColor );
        rightSoftKey.font = Theme.boldFont;
        if (!Theme.dark) {
            rightSoftKey.y = 8;
        } else {
            rightSoftKey.y = 4;
        }
        // Marks this screen as the current one for the base class.
        currentScreen = this;
    }

    /**
     * Adds a menu item to this menu.
     * @param item The menu item to add.
     * @return The index of the item that was added.
     */
    public final int addMenuItem(MenuItem item) {
        // Appends the item, so the return value is the new size minus one: for example, 0 for the
        // first item added to an empty menu.
        getItems().addElement(item);
        item.setParent(this);
        item.setOwner(this);
        item.setDirty(true);
        requestLayout();
        return getItems().size() - 1;
    }

    /**
     * Adds a sub-screen to the current menu.
     * @param screen Screen to display.
     */
    public final void addSubScreen(Screen screen) {
    	// Pushes the screen on top of the overlay stack. needsLayout makes the next paint redraw
    	// the base list under it as well.
    	subScreens.addElement(screen);
    	screen.setDirty(true);
    	screen.setParent(this);
    	needsLayout = true;
    	requestLayout();
    }

    /**
     * Removes a sub-screen from the current menu.
     * @param screen Screen to be removed.
     */
    public final void removeSubScreen(Screen screen) {
        // A null or unknown screen changes nothing except a layout request. The screen is taken
        // out of the stack before its old rectangle is invalidated, so only what lay beneath it
        // gets marked dirty.
        if(screen != null && subScreens.contains(screen)) {
            needsLayout = true;
            screen.setActive(false);
            screen.owner = null;
            subScreens.removeElement(screen);
            invalidateRegion(new int[]{screen.x, screen.y, screen.x + screen.width, screen.y + screen.getHeight(graphics)});
        }
        requestLayout();
    }
    
    public final void removeAllSubScreens() {
        // Each screen's rectangle is invalidated while the stack is still full, so overlapping
        // overlays are marked dirty too. The stack is cleared only afterwards.
        for (Enumeration e = subScreens.elements(); e.hasMoreElements(); ) {
        	Screen screen = (Screen)e.nextElement();
            screen.setActive(false);
            screen.owner = null;
            invalidateRegion(new int[]{screen.x, screen.y, screen.x + screen.width, screen.y + screen.getHeight(graphics)});
        }
        subScreens.removeAllElements();
        requestLayout();
    }

    public final boolean containsSubScreen(Screen screen) {
    	return subScreens.contains(screen);
    }

    /**
     * Inserts a menu item at the given position.
     * Menu items already at the given position and below are shifted down.
     * @param index The index at which to place the menu item.
     * @param item The menu item to insert.
     */
    public final void insertMenuItem(int index, MenuItem item) {
        // index may equal the current size, which appends; anything outside 0..size throws.
        if ((index < 0) || (index > getItems().size()))
            throw new ArrayIndexOutOfBoundsException("Invalid menu pos: " + index + ", " + getItems().size());
        int selected = selectedIndex;
        getItems().insertElementAt(item, index);
        // Keeps the same item selected when the insert lands at or above it. For example, with
        // selection 3 and an insert at 2, the selection moves to 4 through setFocusIndex, which
        // also widens lastItem.
        if (index <= selected)
            setFocusIndex(++selected);
        item.setParent(this);
        item.setOwner(this);
        item.setDirty(true);
        // Every item from the insert point down moves one row, so all of them are marked for
        // repaint.
        for (int i = index; i < getItems().size(); )
            ((MenuItem)getItems().elementAt(i++)).setDirty(true);
        requestLayout();
    }

    /**
     * Removes the menu item at the given position.
     * @param index Index of the menu item to remove.
     * @return The item that was removed.
     */
    public final MenuItem removeMenuItemAt(int index) {
        // The base class removes the item, and the items that shifted up from the removed position
        // are marked dirty.
        MenuItem removedItem = super.removeMenuItemAt(index);
        int count = getItems().size();
        for (int i = index; i < count; i++)
            ((MenuItem)getItems().elementAt(i)).setDirty(true);
        // Removing the selected item or one above it moves the selection up by one. For example,
        // removing index 0 while it is selected leaves -1, meaning no selection.
        if (selectedIndex >= index)
            selectedIndex--;
        // Pulls the visible window back into range: firstItem goes back to 0 if it is past the new
        // end, and lastItem is clamped to the last index (-1 when the list is now empty).
        if (firstItem > getItems().size()-1) {
            firstItem = 0;
        }
        if (lastItem > getItems().size()-1) {
            lastItem = getItems().size()-1;
        }
        requestLayout();
        return removedItem;
    }

    /**
     * Removes the given menu item from the list.
     * @param item Item to remove.
     * @return True if the given item was removed.
     */
    public final boolean removeMenuItem(MenuItem item) {
        // Finds the item's index first, so a missing item returns false without changing anything.
        int index = indexOf(item);
        if (index >= 0) {
            removeMenuItemAt(index);
            return true;
        }
        return false;
    }

    /**
     * Resets the currently selected menu item.
     */
    public final void resetSelection() {
        // Along with the base-class reset, the visible window moves back to the first row.
        super.resetSelection();
        firstItem = 0;
        lastItem = 0;
        requestLayout();
    }

    /**
     * Replaces a menu item.
     * @param index Index of menu item to be replaced.
     * @param item Replacement menu item.
     * @return The item that was replaced. */
    public final MenuItem replaceMenuItem(int index, MenuItem item) {
        // Saves the current updating flag, holds it true while the base class replaces the item,
        // and then restores the saved value rather than forcing it false.
        boolean updating = this.isUpdating();
        this.updating = true;
        MenuItem replaced = super.replaceMenuItem(index, item);
        this.updating = updating;
        item.setParent(this);
        item.setOwner(this);
        requestLayout();
        return replaced;
    }

    /**
     * Sets a menu to be the "active" or "focused" menu.
     * @param menu The menu to be activated.
     */
    public final void setActiveMenu(Screen menu) {
        // A null argument clears the active menu; any other menu is re-parented to this screen.
        activeMenu = menu;
        if (activeMenu != null)
            activeMenu.setParent(this);
    }

    /**
     * Gets the active menu, as set by setActiveMenu().
     * @return The active menu.
     */
    public final Screen getActiveMenu() {
        return activeMenu;
    }

    /**
     * Called to notify the menu that an item has changed.
     * @param item Item that changed.
     */
    public void onItemChanged(MenuItem item) {

    }

    public void onRefresh() {

    }

    /**
     * Handles key input from the user.
     * @param keyCode The key code of the keypress.
     */
    public boolean handleKey(int keyCode) {
        MenuItem item;
        boolean handled = false;
        try {
            // The topmost overlay takes every key. The key is reported as handled and the item
            // list never sees it.
            if(this.subScreens.size() > 0) {
            	handleMenuKey((Screen)subScreens.elementAt(subScreens.size() - 1), keyCode);
                handled = true;
                needsLayout = true;
                return handled;
            }
            // An open active menu comes next and also takes every key.
            if ((activeMenu != null) && activeMenu.open) {
                handleMenuKey(activeMenu, keyCode);
                handled = true;
                needsLayout = true;
                return handled;
            }
            if (keyCode == -7) {
                // Menu-Right
                DebugLog.log();
                // Menu-Right depends on how many items the active menu has. With two items and no
                // sub-screen on the selection, item 0 is chosen directly. With more than one item
                // otherwise, the menu is opened. With exactly one item, that item is chosen. With
                // zero items, nothing happens.
                if (activeMenu != null) {
                    int menuItems = activeMenu.getItems().size();
                    item = null;
                    Screen subMenu = null;
                    // A row may hold a nested selection (getSelectedItem). Its sub-screen is
                    // looked up first, and the row's own sub-screen is the fallback.
                    if (selectedIndex >= 0 && selectedIndex < items.size()) {
                        item = ((MenuItem)getItems().elementAt(selectedIndex)).getSelectedItem();
                    }
                    if (item != null) {
                        subMenu = item.getSubScreen();
                    } else if (selectedIndex >= 0 && selectedIndex < items.size()) {
                        subMenu = ((MenuItem)getItems().elementAt(selectedIndex)).getSubScreen();
                    }
                    if (menuItems == 2 && subMenu == null) {
                        onMenuItemSelected(activeMenu, (MenuItem)activeMenu.getItems().elementAt(0));
                    }
                    else if (menuItems > 1) {
                        activeMenu.setActive(true);
                        requestLayout();
                    }
                    else if (menuItems == 1) {
                        onMenuItemSelected(activeMenu, (MenuItem)activeMenu.getItems().elementAt(0));
                    }
                }
                handled = true;
            }
            else if (keyCode == -6) {
                // Menu-Left
                new StringBuffer().append("UIscreen MENU_LEFT keyPressed ").append(selectedIndex).toString();
                DebugLog.log();
                // Menu-Left opens the selected row's sub-screen. A sub-screen with no width gets
                // the screen width minus twice its x: for example, 240 - 2*10 = 220.
                if (selectedIndex >= 0 && selectedIndex < items.size()) {
                    Screen contMenu = null;
                    item = ((MenuItem)getItems().elementAt(selectedIndex)).getSelectedItem();
                    if (item != null) {
                        contMenu = item.getSubScreen();
                    }
                    else {
                        contMenu = ((MenuItem)getItems().elementAt(selectedIndex)).getSubScreen();
                    }
                    new StringBuffer().append("contMenu ").append(contMenu).toString();
                    DebugLog.log();
                    if (selectedIndex >= 0 && contMenu != null) {
                    	if (contMenu.width == 0)
                    		contMenu.width = ScreenManager.getInstance().getWidth() - (contMenu.x << 1);
                        // Several entries push the sub-screen as an overlay. A single entry is
                        // chosen at once without showing it.
                        if (contMenu.getItems().size() > 1) {
                            addSubScreen(contMenu);
                        }
                        else if (contMenu.getItems().size() == 1) {
                            onMenuItemSelected(contMenu, (MenuItem)contMenu.getItems().elementAt(0));
                        }
                    }
                    else if (activeMenu != null && activeMenu.getItems().size() == 2) {
                        onMenuItemSelected(activeMenu, (MenuItem)activeMenu.getItems().elementAt(1));
                    }
                }
                else if (activeMenu != null) {
                    int menuItems = activeMenu.getItems().size();
                    if (menuItems == 2) {
                        onMenuItemSelected(activeMenu, (MenuItem)activeMenu.getItems().elementAt(1));
                    }
                }
            }
            // Every key that reaches here, including the soft-key codes, goes to the selected row.
            // Its return value replaces handled and decides whether up/down navigation runs.
            if (selectedIndex >= 0) {
                handled = ((MenuItem)getItems().elementAt(selectedIndex)).handleKey(keyCode);
            }
            int action = screenManager.getGameAction(keyCode);
            int oldSelectedIndex;
            int nextIndex;
            if (!handled) {
                switch(action) {
                    case Canvas.UP:
                        // UP on the first row does nothing. With no selection, the search starts
                        // at row 0; otherwise it starts one row above the current one.
                        if (selectedIndex == 0) {
                            break;
                        }
                        oldSelectedIndex = 0;
                        if (selectedIndex >= 0) {
                            oldSelectedIndex = selectedIndex-1;
                        }
                        nextIndex = findNextItem(oldSelectedIndex, false);
                        if (nextIndex >= 0 && nextIndex < getItems().size()) {
                            handled = true;
                            // A selectable target takes the selection. Otherwise the window resets
                            // to the top and rows up to lastItem are repainted.
                            if (((MenuItem)getItems().elementAt(nextIndex)).isSelectable()) {
                                if (selectedIndex >= 0) {
                                    ((MenuItem)getItems().elementAt(selectedIndex)).setSelected(false);
                                }
                                selectedIndex = nextIndex;
                                ((MenuItem)getItems().elementAt(selectedIndex)).setSelected(true);
                            }
                            else {
                                firstItem = 0;
                                for (int i = 0; i <= lastItem; i++) {
                                    MenuItem itemLoop = (MenuItem)getItems().elementAt(i);
                                    itemLoop.setDirty(true);
                                }
                            }
                        }
                        requestLayout();
                        break;
                    case Canvas.DOWN:
                        // DOWN on the last row does nothing. With no selection, the search starts
                        // at row 0; otherwise it starts one row below the current one.
                        if (selectedIndex == getItems().size()-1) {
                            break;
                        }
                        oldSelectedIndex = 0;
                        if (selectedIndex >= 0) {
                            oldSelectedIndex = selectedIndex+1;
                        }
                        nextIndex = findNextItem(oldSelectedIndex, true);
                        if (nextIndex >= 0 && nextIndex < getItems().size()) {
                            handled = true;
                            if (((MenuItem)getItems().elementAt(nextIndex)).isSelectable()) {
                                if (selectedIndex >= 0) {
                                    ((MenuItem)getItems().elementAt(selectedIndex)).setSelected(false);
                                }
                                selectedIndex = nextIndex;
                                ((MenuItem)getItems().elementAt(selectedIndex)).setSelected(true);
                            }
                            else if (lastItem < getItems().size()-1) {
                                // scroll content up
                                int pixelsHidden = 0;
                                for (int i = lastItem+1; i < getItems().size(); i++) {
                                    pixelsHidden += ((MenuItem)getItems().elementAt(i)).getHeight(graphics);
                                }
                                // find the first visible item (for scrolling content)
                                do{
                                    pixelsHidden -= ((MenuItem)getItems().elementAt(firstItem)).getHeight(graphics);
                                    firstItem++;
                                }
                                while(pixelsHidden > 0);
                                for (int i = firstItem; i < getItems().size(); i++) {
                                    MenuItem temp = (MenuItem)getItems().elementAt(i);
                                    temp.setDirty(true);
                                }
                            }
                        }
                        requestLayout();
                        break;
                }
            }
            // Key code 103 is handled the same as the FIRE game action.
            if (keyCode == 103)
                action = Canvas.FIRE;
            // FIRE sends the row's nested selected item to onItemAction. The key counts as handled
            // even when the row has no nested selection.
            if (action == Canvas.FIRE && selectedIndex >= 0) {
                // Handle default select event
                item = ((MenuItem)getItems().elementAt(selectedIndex)).getSelectedItem();
                if (item != null) {
                    onItemAction(item);
                }
                handled = true;
            }
        }catch(Exception exception) {

        }
        return handled;
    }

    final void handleMenuKey(Screen activeScreen, int keyCode) {
        new StringBuffer().append("handleMenuKey ").append(keyCode).toString();
        DebugLog.log();
        Object[] subScreensCopy = new Object[subScreens.size()];
        subScreens.copyInto(subScreensCopy);
        // This branch runs for Menu-Left unless the manager maps that code to FIRE. The overlay is
        // deactivated, the area it covered is invalidated, and it is popped from the stack.
        if( !((keyCode == -7) ||
            (screenManager.getGameAction(keyCode) == Canvas.FIRE)) &&
            keyCode == -6 ) {
            
            activeScreen.setActive(false);
            
            if(activeScreen != null) {
                invalidateRegion(new int[]{activeScreen.x, activeScreen.y, activeScreen.x + activeScreen.width, activeScreen.y + activeScreen.getHeight(graphics)});
            }
            
            if(activeScreen.overlay != null)
                activeScreen.overlay.owner = null;
            removeSubScreen(activeScreen);
            setDirty(true);
            requestLayout();
            return;
        }
        
        int action = screenManager.getGameAction(keyCode);

        // The overlay resolves the key and its game action to one of its items. A null result ends
        // handling with nothing changed.
        MenuItem item = activeScreen.findItem(keyCode, action);
        if (item == null)
            return;

        // A leaf item (one with no sub-screen) closes the overlay before its selection is
        // reported.
        if (item.getSubScreen() == null) {
            //invalidate the previous elements
            if((activeScreen.active)) {

                activeScreen.setActive(false);
                int slotY = activeScreen.y;

                // Marks the base rows from the overlay's top downward. Bottoms accumulate from the
                // title height: for example, with title 20, rows of 30 and overlay y 70, the
                // running bottoms are 50 and then 80, so the second row onward is dirtied.
                int h = titleBar.getHeight(graphics);
                
                //mark the dirty bit for all the remaining elements
                for(int i = firstItem; i < getItems().size(); i++) {
                    MenuItem next = (MenuItem)getItems().elementAt(i);
                    h += next.getHeight(graphics);
                    
                    if(h >= slotY)
                        next.setDirty(true);
                }
                
                // The active menu is closed and detached along with the overlay.
                if (activeMenu != null) {
                    activeMenu.setActive(false);
                    activeMenu.owner = null;
                }
            }
            
            requestLayout();
        }


        // Menu-Right or FIRE reports the selection. For a leaf item this happens after the
        // deactivation above, so the callback sees the overlay inactive.
        if ((keyCode == -7) || (action == Canvas.FIRE)) {
            onMenuItemSelected(activeScreen, item);
        }

        // If onMenuItemSelected made the screen active again, it stays on the stack; otherwise it
        // is popped.
        if (item.getSubScreen() == null) {
            // closed above: a leaf item takes the overlay off the stack
            if( !(activeScreen.active))
                removeSubScreen(activeScreen);
            requestLayout();
        }
    }

    /**
     * Called to indicate that screen layout should be performed.
     */
    public boolean requestLayout() {
        // Only the outermost call runs a layout. Nested calls set relayoutPending, and one more
        // pass follows however many nested requests arrived. An exception in layoutScreen clears
        // the pending flag, so no rerun follows a failed pass. The method always returns true.
        if (!inLayout) {
            try {
                inLayout = true;
                screenManager.layoutScreen(this);
            }catch (Exception e){
                relayoutPending = false;
            }finally {
                inLayout = false;
            }

            if (relayoutPending) {
                relayoutPending = false;
                return requestLayout();
            }
        } else {
            relayoutPending = true;
        }
        return true;
    }

    /**
     * Paints the screen.
     * @param gc     The graphics context to draw on.
     * @return True if anything was redrawn.
     */
    protected final boolean paintScreen(final GraphicsContext gc) {
        redraw = false;
        graphics = gc;
        // The content height is reset to the full screen height before each paint; getHeight and
        // clipContent may change it during the paint.
        contentHeight = ScreenManager.getInstance().getScreenHeight();
        int softkeyBarHeight = softKeyBar.getHeight(graphics);
        int screenHeight = screenManager.getScreenHeight();
        final int width = screenManager.getWidth();
        // Bottom of the content area, above the soft-key bar. For example, a 320-pixel screen with
        // a 30-pixel bar gives 290.
        final int height = screenHeight - softkeyBarHeight;
        int titleHeight = 0;
        if(titleBar != null)
            titleHeight = titleBar.getHeight(graphics);
        Font oldFont = gc.font;
        // The title is drawn only when it reports a pending repaint.
        if( titleBar != null && titleBar.needsRepaint() ) {
            titleBar.paint(gc, width, titleHeight);
            redraw = true;
        }
        // Everything after this point is clipped to the content area and drawn relative to the
        // bottom of the title bar.
        gc.clipRect(0, titleHeight, width, height - titleHeight);
        gc.translate(0, titleHeight);
        boolean overlay = (activeMenu != null && activeMenu.open) || subScreens.size() > 0;
        Screen screen;
        // While an overlay is showing, the base list is repainted only when needsLayout asks for
        // it.
        if (!overlay || needsLayout) {
            needsLayout = false;
            int paintHeight = 0;
            // Pointer-motion devices lay out the whole list with no height limit so it can be
            // drag-scrolled. Other devices paint only the visible area.
            if (ScreenManager.getInstance().hasPointerMotionEvents()) {
                    paintHeight = Integer.MAX_VALUE;
            } else {
                    paintHeight = height - titleHeight;
            }
            paint(gc, width, paintHeight);
            removeFromFocus(this);
            // When the last row is in view, the space below it is filled with the background. For
            // example, with height 290, title 20 and three rows of 30, the fill starts at y 110
            // and is 180 pixels tall. The fill narrows by fontSize + 1 when a scrollbar is drawn.
            if (lastItem == getItems().size() - 1) {
                int footerHeaderHeight = titleHeight;
                // fill the area below the last item with the background
                gc.setColor(bgColor >= 0 ? bgColor : Theme.backgroundColor);
                int heightDiff = height - footerHeaderHeight;
                int elementHeight = 0;
                for (int i = firstItem; i <= lastItem; i++) {
                    final MenuItem next = (MenuItem) getItems().elementAt(i);
                    final int height2 = next.getHeight(gc);
                    elementHeight += height2;
                }
                gc.translate(-gc.graphics.getTranslateX(),footerHeaderHeight+elementHeight-gc.graphics.getTranslateY());
                heightDiff = heightDiff - elementHeight;
                int menuWidth = width;
                if (hasScrollbar) {
                    menuWidth = width - (Theme.fontSize + 1);
                }
                gc.fillRect(1,1,menuWidth,heightDiff);
                // The fill may cover overlays, so the active menu and every sub-screen are marked
                // for repaint.
                if (activeMenu != null)
                    activeMenu.setDirty(true);
                for (final Enumeration e = subScreens.elements(); e.hasMoreElements();) {
                    final Screen next = (Screen)e.nextElement();
                    next.setDirty(true);
                }
                redraw = true;
            }
        }
        
        if (activeMenu != null && activeMenu.open && activeMenu.needsRepaint()) {
        	// Ensure the current item is initialized before we paint
        	final MenuItem item = activeMenu.getSelectedItem();
        	if(item == null || item == activeMenu) {
        		for(Enumeration e = activeMenu.getItems().elements(); e.hasMoreElements(); ) {
        			final MenuItem next = (MenuItem) e.nextElement();
                    if(next.isSelectable()) {
                        activeMenu.selectItem(next);
                        break;
                    }
                }
            }
            int footerHeaderHeight = titleHeight;
            activeMenu.setDirty(true);
            // Both themes give the menu a paint width of width minus 29. The light theme gets it
            // by shifting the menu right by 29, and the dark theme by narrowing it at x 0.
            int menuX = 0;
            if (!Theme.dark) {
                menuX = 29;
            }
            int halfHeight = height/2;
            int menuWidth = width;
            if (!Theme.dark) {
                menuWidth = width;
            } else {
                menuWidth = width - 29;
            }
            gc.translate(-gc.graphics.getTranslateX(),-gc.graphics.getTranslateY());
            gc.clipRect(0, footerHeaderHeight, width, height - footerHeaderHeight);
            // The menu is capped at half the content height and sits on the bottom edge. For
            // example, with height 290 (half 145), a menu measuring 200 is capped to 145 and
            // placed at y 145.
            int measureHeight = activeMenu.getHeight(gc);
            if (measureHeight > halfHeight) {
                measureHeight = halfHeight;
            }
            gc.translate(menuX,height-measureHeight);
            activeMenu.x = menuX;
            activeMenu.y = height - measureHeight;
            activeMenu.paint(gc, menuWidth - menuX, height - halfHeight);
            redraw = true;
        }
        int footerHeaderHeight = titleHeight;

        overlay = false;
        // Each sub-screen is drawn from the origin at its own x and y. Its y is clamped to below
        // the title, and its available height runs to the soft-key bar: for example, 320 - 30 -
        // 100 = 190 for y 100.
        for (final Enumeration e = subScreens.elements(); e.hasMoreElements();) {
            overlay = true;
            redraw = true;
            int translateX = gc.graphics.getTranslateX();
            int translateY = gc.graphics.getTranslateY();
            screen = (Screen) e.nextElement();
            gc.translate(-translateX,-translateY);
            if (screen.y < footerHeaderHeight) {
                screen.y = footerHeaderHeight;
            }
            int available = screenManager.getScreenHeight() - softkeyBarHeight - screen.y;
            gc.clipRect(0, footerHeaderHeight, width, height - footerHeaderHeight);
            gc.translate(screen.x,  screen.y);
            if (screen.needsRepaint()) {
                screen.setDirty(true);
                screen.paint(gc, screen.width, available);
                // Painting a sub-screen marks it active. handleMenuKey relies on this flag to
                // decide whether to close it and whether to pop it.
                screen.setActive(true);
            }
        }
        // Draws the content-area border relative to the bottom of the title, then moves to just
        // below the content area for the soft-key bar.
        gc.translate(-gc.graphics.getTranslateX(),footerHeaderHeight-gc.graphics.getTranslateY());
        gc.clipRect(0,0,screenManager.getWidth(),screenManager.getScreenHeight()-1);
        gc.setColor( Theme.selectionColor );
        gc.drawRect(0, 0, width-1, height-footerHeaderHeight);
        gc.translate(0-gc.graphics.getTranslateX(),height+1-gc.graphics.getTranslateY());
        String leftKey = "";
        // With no overlay and the active menu closed, the left label comes from the selected row's
        // sub-screen. It is the text of the sole entry if that entry is a TextItem, the theme
        // default otherwise, and empty when there is no sub-screen.
        if (!overlay && (activeMenu == null || !activeMenu.open)) {
            if (selectedIndex >= 0) {
                Screen subScreen = null;
                MenuItem selectedItem = (MenuItem)getItems().elementAt(selectedIndex);
                selectedItem = selectedItem.getSelectedItem();
                if (selectedItem != null) {
                    subScreen = selectedItem.getSubScreen();
                }
                else {
                    subScreen = ((MenuItem)getItems().elementAt(selectedIndex)).getSubScreen();
                }
                if (subScreen != null) {
                    if (subScreen.getItems().size() == 1) {
                        MenuItem item = (MenuItem)subScreen.getItems().elementAt(0);
                        if (item instanceof TextItem) {
                            leftKey = ((TextItem)item).text;
                        } else {
                            leftKey = Theme.defaultLeftText; 
                        }
                    } else {
                        leftKey = Theme.defaultLeftText;
                    }
                }
            }
        }
        else {
            // With an overlay up, the topmost sub-screen's label is used, and an open active
            // menu's label overrides it.
            if(overlay) {
            	screen = (Screen)subScreens.elementAt(subScreens.size() - 1);
                leftKey = screen.leftLabel;
            }
            if (activeMenu != null && activeMenu.open) {
                leftKey = activeMenu.leftLabel;
            }
        }
        String rightKey = "";
        // With the active menu closed, one entry gives the right label. Two entries with an empty
        // left label give item 0 on the right and item 1 on the left. Any other count gives the
        // theme default.
        if (activeMenu != null && !activeMenu.open && !overlay) {
                if (activeMenu.getItems().size() == 1) {
                    TextItem item = (TextItem)activeMenu.getItems().elementAt(0);
                    rightKey = item.text;
                }
                else if (activeMenu.getItems().size() == 2 && leftKey.length() == 0) {
                    rightKey = ((TextItem)activeMenu.getItems().elementAt(0)).text;
                    leftKey  = ((TextItem)activeMenu.getItems().elementAt(1)).text;
                }
                else {
                    rightKey = Theme.defaultRightText;
                }
        }
        else if ((activeMenu != null && activeMenu.open) || overlay) {
            if(overlay) {
            	screen = (Screen)subScreens.elementAt(subScreens.size() - 1);
                rightKey = screen.rightLabel;
            }
            if (activeMenu != null && activeMenu.open) {
                rightKey = activeMenu.rightLabel;
            }
        }
        // Labels are reset only when their text changed, so unchanged labels don't force a redraw.
        if (rightKey.compareTo(rightSoftKey.text) != 0) {
            rightSoftKey.setText(rightKey);
            redraw = true;
        }
        if (leftKey.compareTo(leftSoftKey.text) != 0) {
            leftSoftKey.setText(leftKey);
            redraw = true;
        }
        if(softKeyBar.needsRepaint()) {
            softKeyBar.paint( gc, width, softKeyBar.getHeight(gc) );
        }
        // Puts both soft-key labels at the front of the focus order after every paint.
        bringToFront(leftSoftKey);
        bringToFront(rightSoftKey);
        gc.setFont(oldFont);
        return redraw;
    }

    protected final int clipContent(GraphicsContext gc, int h) {
        // Content taller than the area is either pinned so its end stays in view (y becomes
        // contentHeight - h, and the context shifts up by the overflow) or windowed to the current
        // clip with a scrollbar shown.
        if(contentHeight > h) {
            int clipY = gc.graphics.getClipY();
            int translateY = gc.graphics.getTranslateY();
            if (y - clipY - translateY > contentHeight - h) {
                // keep the end of the content in view
                y = contentHeight - h;
                gc.translate(0,h - contentHeight);
                h = contentHeight;
            } else {
                y = translateY + clipY;
                contentHeight = gc.graphics.getClipHeight();
                gc.translate(0,y-gc.graphics.getTranslateY());
                hasScrollbar = true;
            }
        }
        // On pointer-motion devices, the scrollbar is shown whenever the content exceeds the space
        // between title and soft-key bar, less one pixel.
        if (ScreenManager.getInstance().hasPointerMotionEvents()) {
            int titleHeight = titleBar.getHeight(gc);
            int softKeyBarHeight = softKeyBar.getHeight(gc);
            final int screenHeight = ScreenManager.getInstance().getScreenHeight() - titleHeight - softKeyBarHeight - 1;
            hasScrollbar = screenHeight < contentHeight;
        }
        return h;
    }
    
    protected final int scrollLimit(int contentHeight, int height) {
        // On pointer-motion devices, the limit is computed from the visible height between the
        // bars, which is passed in place of the content height.
        if (!ScreenManager.getInstance().hasPointerMotionEvents()) {
            return super.scrollLimit(contentHeight,height);
        }
        int titleHeight = titleBar.getHeight(graphics);
        int softKeyBarHeight = softKeyBar.getHeight(graphics);
        final int screenHeight = ScreenManager.getInstance().getScreenHeight() - titleHeight - softKeyBarHeight - 1;
        return super.scrollLimit(screenHeight,height);
    }
    
    protected final int scrollPosition(GraphicsContext gc, int contentHeight, int height) {
        if (ScreenManager.getInstance().hasPointerMotionEvents()) {
            int titleHeight = titleBar.getHeight(gc);
            int softKeyBarHeight = softKeyBar.getHeight(gc);
            final int screenHeight = ScreenManager.getInstance().getScreenHeight() - titleHeight - softKeyBarHeight - 1;
            // When scrolled to the bottom limit, the thumb sits at the end of the track. Otherwise
            // its position is proportional: for example, with viewport 250, content 1000 and
            // offset -200, it is 200*250/1000 = 50, using integer division.
            return (scrollOffset == (screenHeight - this.contentHeight)) ? (screenHeight - height) : (-scrollOffset * screenHeight)/this.contentHeight;
        }
        return super.scrollPosition(gc,contentHeight,height);
    }

    /**
     * The scroll check to perform during paint.
     * @param prevPosition The previous scrolling position.
     * @param newPosition  The new scrolling position.
     * @return True if the new position is after the previous one.
     */
    protected final boolean isAfter(int prevPosition, int newPosition) {
        // Strictly greater: equal positions count as not after.
        if(newPosition > prevPosition)
            return true;
        else
            return false;
    }

    /**
     * The scroll check to perform during paint.
     * @param prevPosition The previous scrolling position.
     * @param newPosition  The new scrolling position.
     * @return True if both positions are equal.
     */
    protected final boolean isEqual(int prevPosition, int newPosition) {
        if(newPosition == prevPosition)
            return true;
        else
            return false;
    }
    
    /**
     * Paints the screen's overlay.
     * @param gc     The graphics context to draw on.
     * @param width  Width of the screen area.
     * @param height Height of the screen area.
     */
    protected final void paintOverlay(GraphicsContext gc, int width, int height) {

    }

    /**
     * Returns the menu title.
     * @return The title of the menu.
     */
    public final String getTitle() {
        return titleLabel.text;
    }

    /**
     * Sets the menu title.
     * @param title The string to use for the title of this menu.
     */
    public final void setTitle(String title) {
        titleLabel.setText(title);
    }

    /**
     * Relayout all submenus and items based on the new screen size.
     * @param new_width the new width of the screen
     * @param new_height the new height of the screen
     */
    public final void relayoutAll(int new_width, int new_height) {
        // The page height here excludes only the title bar.
        int titleHeight = titleBar.getHeight( graphics );
        int pageHeight = new_height - titleHeight;
        firstItem = 0;
        // Layout itemList
        for(int i = 0; i < getItems().size(); i++) {
            MenuItem menuItem = (MenuItem)getItems().elementAt(i);
            // Every row is remeasured against the last graphics context (the result is discarded)
            // and marked for repaint.
            menuItem.getHeight(graphics);
            menuItem.setDirty(true);
        }
        // layout submenus
        for(Enumeration e = subScreens.elements(); e.hasMoreElements();) {
            Screen submenu = (Screen)e.nextElement();
            // Overlays that now extend past the bottom or right edge are pulled back. For example,
            // with page height 280, a submenu at y 200 that is 120 tall ends at 320 and moves up
            // by 40 to y 160.
            int bottomSubmenu = submenu.y + submenu.getHeight(graphics);
            int yOff = bottomSubmenu - pageHeight;
            if (bottomSubmenu > pageHeight) {
                submenu.y = submenu.y - yOff;
            }

            int rightSubmenu = submenu.x + submenu.width;
            int xOff = rightSubmenu - new_width;
            if (rightSubmenu > new_width) {
                submenu.x = submenu.x - xOff;
            }

            if (submenu.x < new_width || submenu.y < pageHeight) {
                submenu.setDirty(true);
            }
        }
        // repaint title
        titleBar.setDirty( true );
        // repaint softkeys
        softKeyBar.setDirty(true);
    }

    /**
     * Called to handle a menu selection event.
     * @param menu The parent menu of the selected item.
     * @param item The selected item.
     */
    public void onMenuItemSelected(Screen menu, MenuItem item) {

    }

    /**
     * Handles default item selection event (when the user presses <code>FIRE</code>).
     * @param item The selected item.
     */
    public void onItemAction(MenuItem item) {

    }

    /**
     * Gets the graphics context.
     */
    public final GraphicsContext getGraphics() {
        return graphics;
    }

    public final synchronized boolean isUpdating() {
        return this.updating;
    }

    /**
     * Sets the current updating status.
     * @param updating Whether to enable or disable menu updating.
     */
    public final void setUpdating(boolean updating) {
        this.updating = updating;
    }

    /**
     * Marks the dirty bit for all items and screens within the specified region.
     * @param clipRegion The region as [left, top, right, bottom].
     */
    private void invalidateRegion(int[] clipRegion) {
        // Rows are stacked from the bottom of the title starting at firstItem, and each row that
        // overlaps the region is dirtied. Then sub-screens and an open active menu are tested the
        // same way.
        int y = 0;
        int h = titleBar.getHeight( graphics );
        for (int i = firstItem; i < getItems().size(); i++) {
            MenuItem menuItem = (MenuItem)getItems().elementAt(i);
            // check redraw for item
            y = layoutItem(menuItem, clipRegion, h);
            h = y;
        }
        for(Enumeration e = subScreens.elements(); e.hasMoreElements();) {
            Screen submenu = (Screen) e.nextElement();
            paintScreenRegion(submenu, clipRegion);
        }
        if (activeMenu != null) {
            if (activeMenu.open) {
                paintScreenRegion(activeMenu, clipRegion);
            }
        }
    }

    /**
     * for rec1 and rec2, each is a int array of
     * [left, top, right, bottom]
     */
    private static boolean rectsIntersect(int[] rec1, int[] rec2) {
        // Edges are inclusive, so rectangles that only touch still intersect. For example,
        // [0,0,10,10] and [10,5,20,15] return true.
        int left1 = rec1[0];
        int top1 = rec1[1];
        int right1 = rec1[2];
        int bottom1 = rec1[3];

        int left2 = rec2[0];
        int top2 = rec2[1];
        int right2 = rec2[2];
        int bottom2 = rec2[3];

        //no horizontal overlap
        if (right2 < left1 || right1 < left2) {
            return false;
        }
        //no vertical overlap
        if (bottom2 < top1 || bottom1 < top2) {
            return false;
        }

        return true;
    }

    /**
     * Works like invalidateRegion but skips the given screen, which is useful when that screen
     * itself is what changed. The clip is widened to the whole screen during the walk, and the
     * saved clip bounds are passed back to clipRect at the end.
     */
    public final void paintMenuRegion( Screen menuScreen, int[] clipRegion ) {
        GraphicsContext gc = this.graphics;
        
        int cw = gc.graphics.getClipWidth();
        int ch = gc.graphics.getClipHeight();
        int cx = gc.graphics.getClipX();
        int cy = gc.graphics.getClipY();
        gc.clipRect(0,0,ScreenManager.getInstance().getWidth(),ScreenManager.getInstance().getScreenHeight());
        int y = 0;
        int h = titleBar.getHeight( gc );
        for (int i = firstItem; i < items.size(); i++) {
            MenuItem menuItem = (MenuItem)getItems().elementAt(i);
            // check redraw for item
            y = layoutItem(menuItem, clipRegion, h);
            h = y;
        }
        if(activeMenu != null) {
            if(activeMenu != menuScreen && activeMenu.open) {
                paintScreenRegion(activeMenu, clipRegion);
            }
        }
        for (Enumeration e = subScreens.elements(); e.hasMoreElements();) {
            Screen subScreen = (Screen)e.nextElement();
            if (subScreen != menuScreen) {
                paintScreenRegion(subScreen, clipRegion);
            }
        }
        
        gc.clipRect(cx,cy,cw,ch);
    }

    /**
     * Marks the dirty bit for a menu item that needs to be repainted.
     * @param menuItem The menu item.
     * @param clipRegion The region to repaint.
     * @param h        The vertical offset at which the menu item is to be drawn.
     * @return The vertical offset below the menu item.
     */
    private int layoutItem(final MenuItem menuItem, int[] clipRegion, int h) {
        // A row spans the full menu width from h to h plus its height. The returned value is that
        // bottom, which becomes the next row's top.
        int menuWidth = this.width;
        final int height2 = menuItem.getHeight(graphics);
        
        if (rectsIntersect(clipRegion, new int[]{0, h, menuWidth, h + height2})) {
            menuItem.setDirty(true);
        }
        h += (height2);
        return h;
    }

    /**
     * Marks the dirty bit for a screen that needs to be repainted.
     * @param  menuScreen The menu screen.
     * @param clipRegion The region to repaint.
     */
    private void paintScreenRegion(final Screen menuScreen, int[] clipRegion) {

        int x = menuScreen.x;
        int r = x + menuScreen.width;
        int y = menuScreen.y;
        // The screen's rectangle uses its stored x, y and width, with its height measured against
        // the last graphics context.
        int b = y + menuScreen.getHeight(graphics);
        if (rectsIntersect(clipRegion, new int[]{x, y, r, b})) {
            menuScreen.setDirty(true);
        }
    }



    /**
     * Marks this screen, its sub-screens, the active menu and the bars for repaint.
     * @param dirty whether the screen needs repainting
     */
    public final void setDirty( boolean dirty ) {
        // The flag passes to every sub-screen and the active menu. Both bars are always dirtied,
        // the focus order is emptied, and needsLayout is raised, even when called with false.
        super.setDirty(dirty);
        for(Enumeration e = subScreens.elements(); e.hasMoreElements();) {
            MenuItem subMenu = (MenuItem)e.nextElement();
            subMenu.setDirty(dirty);
        }
        if(activeMenu != null) {
            activeMenu.setDirty(dirty);
        }
        titleBar.setDirty(true);
        softKeyBar.setDirty(true);
        focusOrder.removeAllElements();
        needsLayout = true;
    }
    
    public final void setFocusIndex(int index){
        super.setFocusIndex(index);
        // Widens the visible window so it includes the newly focused row: for example, lastItem 5
        // with focus 8 becomes 8.
        if(index > lastItem) {
            lastItem = index;
        }
    }

    /**
     * Handles a repeat key event going to the screen.
     * @param keyCode The code of the key event.
     */
    public final void handleRepeatKey(int keyCode)  {
        // A repeated UP or DOWN moves up to five steps through handleKey, with updating raised
        // during the steps, and then requests a single layout. Other keys are ignored.
        switch(ScreenManager.getInstance().getGameAction(keyCode)) {
            case Canvas.UP:
            case Canvas.DOWN:
                updating = true;
                for(int i=0; i<5; i++) {
                    handleKey(keyCode);
                }
                updating = false;
                requestLayout();
            	break;
        }
    }

    public final void bringToFront(MenuItem item) {
        // Removing the item first keeps a single entry per item, now at index 0.
        focusOrder.removeElement(item);
        focusOrder.insertElementAt(item, 0);
    }

    public final void removeFromFocus(MenuItem item) {
        focusOrder.removeElement(item);	
    }
    
    public final Vector getFocusOrder() {
        return focusOrder;
    }

    /**
     * Called to indicate whether a menu is visible.
     * @return true if visible.
     */
    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Sets the parent screen.
     */
    public final void setParentScreen(MenuScreen menuScreen) {
        this.parentScreen = menuScreen;
    }

    /**
     * Gets the parent's screen.
     * @return The parent screen, or <code>null</code> if the parent does not exist.
     */
    public final MenuScreen getParentScreen() {
        return parentScreen;
    }

    
    
    /**
     * Sets the right command.
     * @param command The command.
     */
    public final void setRightCommand(Picture command) {
        ((TextItem)titleBar.items[2]).setCommand(command);
    }
    

    /**
     * Sets the left command.
     * @param command The command.
     */
    public final void setLeftCommand(Picture command) {
        ((TextItem)titleBar.items[0]).setCommand(command);
    }

    /**
     * Returns the height of the menu.
     * @return The height of the menu.
     */
    public final int getHeight(GraphicsContext gc) {
        int clipHeight = gc.graphics.getClipHeight();
        final boolean hasPointerMotionEvents = ScreenManager.getInstance().hasPointerMotionEvents();
        // Without pointer motion, the height is simply the current clip height.
        if(!hasPointerMotionEvents) {
        	contentHeight = clipHeight;
        	return contentHeight;
        }

        int cy = gc.graphics.getClipY();
        int cx = gc.graphics.getClipX();
        int cw = gc.graphics.getClipWidth();
        int tx = gc.graphics.getTranslateX();
        int ty = gc.graphics.getTranslateY();

        int screenHeight = clipHeight;
        contentHeight = 0;
        // Adds up every row's height, moving the translation down and shrinking the remaining
        // height after each row. Translation and clip are restored afterwards.
        for(Enumeration e = items.elements(); e.hasMoreElements();)
        {
            MenuItem item = (MenuItem)e.nextElement();
            gc.clipRect(0,0,0,screenHeight);
            int height = item.getHeight(gc);
            gc.translate(0,height);
            screenHeight -= height;
            contentHeight += height;
        }

        gc.translate(tx,ty-gc.graphics.getTranslateY());
        gc.clipRect(cx,cy,cw,clipHeight);

        // The result is never less than the clip height. For example, with clip 280, three rows of
        // 50 give 280, while ten rows of 50 give 500.
        if(contentHeight < clipHeight)
            contentHeight = clipHeight;
        
        return contentHeight;
    }

    /**
     * Called on device rotation
     * @param newWidth new display width
     * @param newHeight new display height
     */
    public void onResize(int newWidth, int newHeight){
        // Forces a full repaint and a base-list repaint after the display size changes.
        needsLayout = true;
        setDirty(true);
    }
    
    public void onShow(){        
    }
    
    public void onHide(){	
    }

    public final void scrollBy(int offset) {
        // Scrolling goes to an open active menu first, then to the topmost sub-screen, and only
        // then to this list.
        if (activeMenu != null && activeMenu.open) {
            activeMenu.scrollBy(offset);
            return;
        }
        if (subScreens.size() > 0) {
            ((Screen)subScreens.elementAt(subScreens.size() - 1)).scrollBy(offset);
            return;
        }
        // The list offset stays in the range from viewport minus content up to 0. For example,
        // with viewport 250 and content 400, an offset of -200 is clamped to -150. Content that
        // fits the viewport always resets it to 0.
        scrollOffset += offset;
        
        if(scrollOffset>0)
            scrollOffset = 0;
        
        // Don't allow scroll below the footer
        int titleHeight = titleBar.getHeight(this.graphics);
        int softKeyBarHeight = softKeyBar.getHeight(this.graphics);
        final int screenHeight = ScreenManager.getInstance().getScreenHeight() - titleHeight - softKeyBarHeight - 1;
        if(contentHeight <= screenHeight) {
            scrollOffset = 0;
            return;
        }

        if(contentHeight + scrollOffset <= screenHeight)
            scrollOffset = screenHeight - contentHeight;        
    }

    public void onDismiss(){}

    public void commandAction(Command command, Displayable d) {
    }
}
