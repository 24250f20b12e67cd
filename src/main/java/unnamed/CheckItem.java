/*
 * A row that toggles its checked state on FIRE and tells its owning CheckList, so an exclusive
 * list can clear its other rows.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * A text with a check box; FIRE toggles it.
 */
public class CheckItem extends TextItem {
    public boolean checked;
    CheckList list;

    public CheckItem(String text) {
        super(text);
        spacing = 14;
    }

    public boolean handleKey(int keyCode) {
        if (gameAction(keyCode) == Canvas.FIRE) {
            checked = !checked;
            // Only a newly checked item notifies the list, so unchecking never changes the other
            // rows.
            if (checked && list != null) {
                list.checked(this);
            }
            dirty = true;
            return true;
        }
        return false;
    }

    protected void paintContent(GraphicsContext gc, int w, int h) {
        super.paintContent(gc, w, h);
        int s = 9;
        // The 9-pixel box is centered vertically; for example, h=15 gives top (15-9)/2 = 3.
        int top = (h - s) / 2;
        gc.setColor(fg());
        gc.drawRect(padX + 1, top, s, s);
        if (checked) {
            gc.fillRect(padX + 3, top + 2, s - 3, s - 3);
        }
    }
}
