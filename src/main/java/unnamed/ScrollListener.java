/*
 * Key listener for the roster screen that keeps the focused row visible after the base class
 * handles a key. It runs only on devices with pointer motion events. It adds up row heights to
 * find the focused row's top and height, then shifts the scroll offset just enough to show it.
 */
package unnamed;

import java.util.Enumeration;


final class ScrollListener 
extends ScrollBase 
{
	private final RosterScreen owner;

	ScrollListener(RosterScreen owner)
	{
		this.owner = owner;
	}

	public final boolean keyPressed(int keyCode)
	{

		boolean processed = super.keyPressed(keyCode);
		if (!ScreenManager.getDisplay().hasPointerMotionEvents())
		{
			return processed;
		}
		
		GraphicsContext g = this.owner.getGraphics();

		int tx = g.graphics.getTranslateX();
		int ty = g.graphics.getTranslateY();
		int[] focusedSpan = new int[2];
		try
		{

			MenuItem focused = this.owner.getItemAt(this.owner.selectedIndex);
			Enumeration items = this.owner.list.getItems().elements();
			int top = 0;

			MenuItem[] headers = this.owner.list.toArray();

			while (items.hasMoreElements()) {
				MenuItem row = (MenuItem) items.nextElement();
				// When the focused item is one of the list's header items, the row two places
				// after it is measured instead.
				for (int i = 0; i < headers.length; i++) {
					if (focused == headers[i]) {
						focused = focused.nextItem.nextItem;
						break;
					}

				}

				int h = row.getPreferredHeight(g);
				if (row == focused) {
					focusedSpan[0] = top;
					focusedSpan[1] = h;
					break;
				}
				top += h;
				g.translate(0, h);
			}

			g.translate(tx - g.graphics.getTranslateX(),
					ty - g.graphics.getTranslateY());

		}
		catch (Exception e)
		{


		}
		// Undoes the translations made while measuring and restores the saved origin in tx and ty;
		// this also runs when measuring threw.
		g.translate(tx - g.graphics.getTranslateX(),
				ty - g.graphics.getTranslateY());

		int scrollTop = -RosterScreen.getScrollTop(this.owner);
		int contentHeight = ScreenManager.getDisplay().getHeight()
		- this.owner.topBar.getPreferredHeight(g)
		- this.owner.bottomBar.getPreferredHeight(g);

		/*
		 * if the item is partially hidden on the bottom, scroll up by enough amount so as to show its fully
		 */
		if (focusedSpan[0] + focusedSpan[1] > scrollTop + contentHeight) 
		{
			this.owner.setScrolling(true);
			// Example: top 200, height 40, scrollTop 0 and content height 180 give
			// setScrollY(-60), bringing the row's bottom edge into view.
			RosterScreen.setScrollY(this.owner, -focusedSpan[0] - focusedSpan[1]
			                                                           + contentHeight + scrollTop );
			this.requestRepaint();
		} 
		else if (focusedSpan[0] < scrollTop) 
		{

			this.owner.setScrolling(true);
			// A row above the visible area scrolls by the difference between scrollTop and the
			// row's top.
			RosterScreen.adjustScrollY(this.owner, -focusedSpan[0] + scrollTop);
			this.requestRepaint();
		}
		return processed;
	}
}
