/*
 * Focusable panel that wraps one ContactItem row and adds an options row beneath it: a strip of
 * message and gear icons followed by a text label. The icons show only while the panel is focused
 * or the current canvas reports pointer events; getPreferredHeight and paintContent measure the
 * strip the same way. paintContent records where the first icon lands in iconOrigin, which tap
 * uses to map a pointer position to an icon. The static initializer also fills the presence icon
 * tables read by getIcon.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class RosterItemPanel extends ItemPanel {

	/** Presence icons. */
	private static Picture presenceIcons[];
	private static Picture presenceIconsPhone[];
	
	static {
		
		ScreenManager.loadImage("/message.png");
		ScreenManager.loadImage("/gear.png");
			
		ScreenManager.loadImage("/task.png");
		
		Picture defaultIcon = Screen.defaultIcon;
			
		new TextItem(ItemPanel.strings.get(711));
		new TextItem(ItemPanel.strings.get(751));
		new TextItem(ItemPanel.strings.get(752)); 
		
		new TextItem(ItemPanel.strings.get(736));
		new TextItem(ItemPanel.strings.get(704));
		new TextItem(ItemPanel.strings.get(700));
		new TextItem(ItemPanel.strings.get(701));
		new TextItem(ItemPanel.strings.get(920));
		new TextItem(ItemPanel.strings.get(754));
		new TextItem(ItemPanel.strings.get(916));
		new TextItem(ItemPanel.strings.get(250));
	
		String username = "" + ItemPanel.strings.get(759) + ":";	
			
		new TextItem(username);	
		new TextItem(ItemPanel.strings.get(259));	
			
		ScreenManager.loadImage("/xmpp.png");
	
		String[] suffixes = Contact.PRESENCE_SUFFIXES;
		presenceIcons = new Picture[suffixes.length];
		presenceIconsPhone = new Picture[suffixes.length];
		
		presenceIcons[0] = ScreenManager.loadImage("/presence_" + suffixes[1] + ".png");
		presenceIconsPhone[0] = ScreenManager.loadImage("/presence_" + suffixes[1] + "_phone.png");

		presenceIcons[1] = ScreenManager.loadImage("/presence_" + suffixes[1] + ".png");
		presenceIconsPhone[1] = ScreenManager.loadImage("/presence_" + suffixes[1] + "_phone.png");
		
		presenceIcons[2] = ScreenManager.loadImage("/presence_" + suffixes[2] + ".png");
		presenceIconsPhone[2] = ScreenManager.loadImage("/presence_" + suffixes[2] + "_phone.png");

		presenceIcons[3] = ScreenManager.loadImage("/presence_" + suffixes[3] + ".png");
		presenceIconsPhone[3] = ScreenManager.loadImage("/presence_" + suffixes[3] + "_phone.png");

		presenceIcons[4] = ScreenManager.loadImage("/presence_" + suffixes[3] + ".png");
		presenceIconsPhone[4] = ScreenManager.loadImage("/presence_" + suffixes[3] + "_phone.png");
		
		presenceIcons[5] = ScreenManager.loadImage("/presence_" + suffixes[5] + ".png");
		presenceIconsPhone[5] = ScreenManager.loadImage("/presence_" + suffixes[5] + "_phone.png");

		presenceIcons[6] = ScreenManager.loadImage("/muc.png");
		presenceIcons[7] = ScreenManager.loadImage("/muc-offline.png");

		// The theme background darkened by 20, used to fill the label while focused.
		focusColor = UiHelper.adjustBrightness(Theme.backgroundColor, -20);
		new Vector();
		
		// options popup menu arrow icon
		ScreenManager.loadImage("/menuarrow.png");
	}
		
	/**
	 * Like ContactItem.iconFor with the index fixed at 5 and no resource: rooms get icon 6 or 7,
	 * other contacts presenceIcons[5] or the phone variant for state 1.
	 */
	public static Picture getIcon(Contact contact) {
		PageRef pref = null;
		if (contact != null) {
			if (contact instanceof RoomContact) {
				pref = contact.getPresence(null);
				if (pref != null) {
					return presenceIcons[6];
				} else {
					return presenceIcons[7];
				}
			} else {
				pref = contact.getPresence(null);
			}
		}
		if (5 < presenceIcons.length) {
			if (pref == null || pref.state == 0) {
				return presenceIcons[5];
			} else if (pref.state == 1) {
				return presenceIconsPhone[5];
			}
		}
		return null;
	}
		
	/** Cached highlight color. */
	private static int focusColor; 

	/** Icons of the options row. */
	private Vector icons = new Vector();

	/** Text of the options row. */
	private TextItem label = new TextItem("");

	/** Where the last paint put the first icon on the canvas. */
	int[] iconOrigin = { -1, -1 };

	/**
	 * A tap on an icon of the options row: the message icon opens the row's chat, the gear the
	 * screen's menu with this row focused. False when the tap is on no icon.
	 */
	final boolean tap(int x, int y) {
		// Uses canvas coordinates, the same space as the translation stored in iconOrigin; before
		// the first icon paint the origin is -1, -1. Icons are tested left to right, each starting
		// where the previous one ends. For example, origin (10, 40) with two 16-wide icons puts x
		// 30 on the second icon, the gear.
		int left = iconOrigin[0];
		for (int i = 0; i < icons.size(); i++) {
			Picture icon = (Picture) icons.elementAt(i);
			if (x >= left && x < left + icon.getWidth() && y >= iconOrigin[1] && y < iconOrigin[1] + icon.getHeight()) {
				// Index 0 is the message icon because the constructor adds it first.
				if (i == 0) {
					((ContactItem) items[0]).openChat();
				} else {
					screen.focusItem(this);
					screen.handleKey(-7);
				}
				return true;
			}
			left += icon.getWidth();
		}
		return false;
	}

	RosterItemPanel(ContactItem row, MenuScreen screen) {
		// The wrapped row takes column 0 at full width.
		addItem(row, 0, 100, 1);
		focusable = true;
		this.screen = screen;
		icons.addElement(ScreenManager.loadImage("/message.png"));
		icons.addElement(ScreenManager.loadImage("/gear.png"));
	}
	
	/**
	 * Height is the parent height plus the taller of the label (plus 4 px) and the icon row
	 * (tallest icon plus 2 px above and below). For example, parent 30, icons 16 high and label 14
	 * give 30 + max(18, 20) = 50. The result is also stored in measuredHeight.
	 */
	public final int getPreferredHeight(GraphicsContext painter) {
		measuredHeight = super.getPreferredHeight(painter);
		// Starts at 2 for the gap between the icons and the label.
		int textW = 2;
		int textH = 0;
		int labelH = 0;
		int edgeH = 2;
		int w;
		// compute options menu icon sizes
		if ((isFocused() || ((Canvas)ScreenManager.getCurrent()).hasPointerEvents())
				&& icons.size() > 0) {
			Enumeration e = icons.elements();
			while (e.hasMoreElements()) {
				Picture image = (Picture)e.nextElement();
				textW += image.getWidth();
				if (image.getHeight() > textH) {
					textH = image.getHeight();
				}
			}
			textH += (edgeH<<1);
		}
		// Width left for the label: 240 with two 16-wide icons gives 240 - 25 - 34 = 181. The
		// label is fitted to it only when focused and more than 25 wide.
		w = RosterScreen.getInstance().displayHeight - 25 - textW;
		if (isFocused() && (w > 25)) {
			label.fit(true, w);
		} else {
			label.fit(false, -1);
		}
		
		if (label.text.length() > 0) {		
			labelH = label.getPreferredHeight(painter) + 4;
		}
		
		measuredHeight += Math.max(labelH, textH);
		
		return measuredHeight;
	}
	
	protected final void paintContent(GraphicsContext painter, int w, int h) {
		// the origin and clip moved below are given back at the end, for the rows painted after
		Graphics g = painter.graphics;
		int[] saved = { g.getTranslateX(), g.getTranslateY(), g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };

		int parentHeight = super.getPreferredHeight(painter);
		// The default font height serves as the left indent of the options row.
		int margin = Fonts.defaultFont.getHeight();

		super.paintContent(painter, w, h);
		
		// Moves below the wrapped row, whose height is measured the same way getPreferredHeight
		// measures it.
		painter.translate(0, parentHeight);
		
		int itemWidth = 2;
		int textH = 0;
		int edgeH = 2;
		if (!isFocused() && !((Canvas)ScreenManager.getCurrent()).hasPointerEvents()
				|| icons.size() <= 0) {
			painter.translate(margin, edgeH);
		} else {
			Enumeration e = icons.elements();
			while (e.hasMoreElements()) {
				Picture image = (Picture)e.nextElement();
				itemWidth += image.getWidth();
				if (image.getHeight() > textH) {
					textH = image.getHeight();
				}
			}
			
			if (isFocused()) {
				painter.setColor(focusColor);
			}
			// Limits drawing to the options row below the wrapped row.
			g.clipRect(0, 0, w, h - parentHeight);
			
			painter.translate(margin, edgeH);
			// Taken after the translate, so tap sees the first icon's absolute position.
			iconOrigin[0] = g.getTranslateX();
			iconOrigin[1] = g.getTranslateY();
			
			if (isFocused()) {
				painter.setColor(background >= 0? background :Theme.backgroundColor);
			}

			//some shared painter for paint icons
			GraphicsContext sPainter = painter;
	        for (Enumeration iter = icons.elements(); iter.hasMoreElements(); ) {
	        	Picture image = (Picture) iter.nextElement();
	        	if (image != null) {
	        		sPainter.drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
	        		// Each translate moves the painter past the icon just drawn, so the label
	        		// starts after the last icon.
	        		sPainter.translate(image.getWidth(), 0);
	        	}
	        }
		}
		painter.translate(edgeH, 0);
		
		if (label.text.length() > 0) {
			int labelHeight = label.getPreferredHeight(painter) + edgeH;
			int fill = label.background;
			// The label's colors are swapped only for this paint and restored afterwards.
			int color = label.color;
			if (isFocused()) {
				label.setBackground(focusColor);
				label.setColor(0);
			}				
			// The label width leaves room for the indent and the icon strip.
			label.paint(painter, w - margin - itemWidth, labelHeight);
			label.setBackground(fill);
			label.setColor(color);
		}
		
		MenuScreen screen = this.screen;
		if (screen != null) {
			screen.removeFromFocus(focusedItem);
			screen.removeFromFocus(null);
		}
		// translate is relative, so the difference to the saved origin undoes every translate made
		// above.
		g.translate(saved[0] - g.getTranslateX(), saved[1] - g.getTranslateY());
		g.setClip(saved[2], saved[3], saved[4], saved[5]);

	}

}
