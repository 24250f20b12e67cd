/*
 * Builds a wrapping chat-message row that records the time it was created, once. It draws that
 * time as a small right-aligned line above the text. Its preferred height adds that line's height
 * to TextItem's, and painting shifts the text down by the same amount.
 */
package unnamed;

import java.util.Calendar;

/**
 * A chat message: its text under a small time line; visibility 8 hides the time line.
 */
public class MessageItem extends TextItem {
    public int visibility;
    public final MenuScreen screen;
    private final String time;

    public MessageItem(MenuScreen screen, String text) {
        super(text);
        this.screen = screen;
        wrap = true;
        Calendar c = Calendar.getInstance();
        int m = c.get(Calendar.MINUTE);
        // Minutes under ten get a leading zero but hours don't: 9:05 becomes "9:05" and 14:30
        // stays "14:30".
        time = c.get(Calendar.HOUR_OF_DAY) + (m < 10 ? ":0" : ":") + m;
    }

    private int timeHeight() {
        return visibility == 8 ? 0 : Fonts.smallFont.getHeight();
    }

    public int getPreferredHeight(GraphicsContext gc) {
        return super.getPreferredHeight(gc) + timeHeight();
    }

    protected void paintContent(GraphicsContext gc, int w, int h) {
        int th = timeHeight();
        if (th == 0) {
            super.paintContent(gc, w, h);
        } else {
            gc.setColor(bg());
            gc.fillRect(0, 0, w, h);
            gc.setFont(Fonts.smallFont);
            gc.setColor(selected ? 0xFFFFFF : 0x888888);
            gc.drawString(time, w - padX, 0, javax.microedition.lcdui.Graphics.RIGHT | javax.microedition.lcdui.Graphics.TOP);
            // Translates so TextItem paints the text below the time line from its own origin, then
            // undoes it so later painting keeps the item's origin.
            gc.translate(0, th);
            super.paintContent(gc, w, h - th);
            gc.translate(0, -th);
        }
    }
}
