/*
 * Shows a label above a bordered box holding the text, with a password field shown as asterisks.
 * On FIRE it switches the display to a MIDP TextBox seeded with the text. commandAction takes the
 * result on OK, restores ScreenManager as the current display, tells a ScreenListener owner after
 * OK and flushes. refresh keeps the shown TextItem in step with text.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import msonar.LampiroFB;

/**
 * A labelled text field. FIRE edits the text in a MIDP TextBox (constraints as in TextField);
 * after OK the owner screen, when a ScreenListener, is told to move on.
 */
public class InputField extends MenuItem implements Refreshable, CommandListener {
    private static final Command OK = new Command("OK", Command.OK, 1);
    private static final Command CANCEL = new Command("Cancel", Command.BACK, 2);
    private final String label;
    private final int maxSize;
    private final int constraints;
    /**
     * The shown copy of text (stars for a password field), which is also the copy measured for
     * height.
     */
    private final TextItem view = new TextItem("");
    private String text;
    private int rows = 1;
    private TextBox box;

    public InputField(String label, String text, int maxSize, int constraints) {
        this.label = label == null ? "" : label;
        this.maxSize = maxSize;
        this.constraints = constraints;
        focusable = true;
        padX = 2;
        padY = 1;
        view.setWrap(true);
        setText(text);
    }

    public InputField(String label, String text, int maxSize, int constraints, byte layout) {
        this(label, text, maxSize, constraints);
        view.layout = layout;
    }

    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        // Null is stored as "", so refresh and handleKey can call length and equals without a null
        // check.
        this.text = text == null ? "" : text;
        refresh();
    }

    public final void reset() {
        setText("");
    }

    /** At most this many lines of the text are shown. */
    public final void setRows(int rows) {
        this.rows = rows;
        dirty = true;
    }

    /** Updates the shown text; true when it changed. */
    public final boolean refresh() {
        String shown = text;
        if ((constraints & TextField.PASSWORD) != 0) {
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
                b.append('*');
            }
            shown = b.toString();
        }
        // Compared before setText; for a password field, a change from "abc" to "xyz" shows "***"
        // both times, so it reports no change.
        boolean changed = !shown.equals(view.text);
        view.setText(shown);
        dirty = true;
        return changed;
    }

    private int labelHeight() {
        return label.length() > 0 ? Theme.getFont().getHeight() : 0;
    }

    public int getPreferredHeight(GraphicsContext gc) {
        int w = width > 0 ? width : ScreenManager.getInstance().getWidth();
        // The line count is clamped to 1..rows: with rows 1 a three-line wrap still measures one
        // line, and an empty text still gets one.
        int lines = Math.max(1, Math.min(rows, view.lines(w - 4).size()));
        // With a 16-pixel font for label and text, two lines and padY 1, this gives 16 + 32 + 4 +
        // 2 = 54.
        return labelHeight() + lines * view.font().getHeight() + 4 + (padY << 1);
    }

    protected void paintContent(GraphicsContext gc, int w, int h) {
        gc.setColor(background >= 0 ? background : Theme.backgroundColor);
        gc.fillRect(0, 0, w, h);
        int lh = labelHeight();
        if (lh > 0) {
            gc.setFont(Theme.getFont());
            gc.setColor(color);
            gc.drawString(label, padX, padY, Graphics.LEFT | Graphics.TOP);
        }
        int top = padY + lh;
        int bh = h - top - padY;
        gc.setColor(selected ? Theme.selectionColor : Theme.scrollTrackColor);
        gc.drawRect(padX, top, w - 2 * padX - 1, bh - 1);
        // Moves the origin inside the border so the text view paints at 0,0; this is undone after
        // painting so later drawing keeps the item's origin.
        gc.translate(padX + 1, top + 1);
        view.visible = false;
        view.paint(gc, w - 2 * padX - 2, bh - 2);
        gc.translate(-padX - 1, -top - 1);
    }

    public boolean handleKey(int keyCode) {
        if (gameAction(keyCode) != javax.microedition.lcdui.Canvas.FIRE || (constraints & TextField.UNEDITABLE) != 0
                || LampiroFB.instance == null) {
            return false;
        }
        // Capacity is at least the text length and at least 1, so setString is not refused for
        // length; UNEDITABLE is stripped so the box can be edited.
        box = new TextBox(label, null, Math.max(Math.max(maxSize, text.length()), 1), constraints & ~TextField.UNEDITABLE);
        try {
            box.setString(text);
        } catch (IllegalArgumentException e) {
            // TextBox.setString throws IllegalArgumentException when the text breaks the
            // constraints; the edit then starts empty.
            box.setString("");
        }
        box.addCommand(OK);
        box.addCommand(CANCEL);
        box.setCommandListener(this);
        Display.getDisplay(LampiroFB.instance).setCurrent(box);
        return true;
    }

    public final void commandAction(Command c, Displayable d) {
        // The text change, navigation and flush run as one step under ScreenManager's lock.
        synchronized (ScreenManager.getLock()) {
            if (c == OK) {
                setText(box.getString());
            }
            // Any command drops the box; CANCEL keeps the old text.
            box = null;
            Display.getDisplay(LampiroFB.instance).setCurrent(ScreenManager.getInstance());
            if (c == OK && owner instanceof ScreenListener) {
                ((ScreenListener) owner).onNavigate(this);
            }
            ScreenManager.getInstance().flush();
        }
    }
}
