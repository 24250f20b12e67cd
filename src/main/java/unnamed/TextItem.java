/*
 * A menu item that draws either text, split into lines by lines(w), or a single image, and sizes
 * itself from them. Each setter changes a field and marks the item dirty. lines caches the split
 * for the last text and inner width, so repeated layout and paint reuse it. getPreferredHeight and
 * paintContent both go through lines, so the height asked for matches the lines that are drawn.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A label (focusable unless told otherwise): one line or wrapped text, or an image. layout takes Graphics anchor bits (HCENTER,
 * LEFT, RIGHT); text is left aligned and images centered unless layout says otherwise.
 */
public class TextItem extends MenuItem {
    public String text = "";
    public Picture image;
    public Font font;
    public int spacing;
    public int layout;
    protected int style;
    protected boolean wrap;
    /**
     * A value of 0 or less sets no cap.
     */
    protected int wrapWidth = -1;
    private Vector lines;
    private String linesText;
    private int linesWidth = -1;

    public TextItem(String text) {
        this(text, 0);
    }

    public TextItem(String text, int style) {
        setText(text);
        this.style = style;
        focusable = true;
        padX = 2;
        padY = 1;
    }

    public TextItem(Picture image) {
        // setText turns the null into "", so text starts empty.
        this((String) null);
        this.image = image;
    }

    public TextItem(Picture image, byte layout) {
        this(image);
        this.layout = layout;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        dirty = true;
    }

    /** Focusable labels take the focus when they show something. */
    public boolean isSelectable() {
        // A focusable item that shows neither text nor an image is passed over by the focus.
        return super.isSelectable() && (text.length() > 0 || image != null);
    }

    public final void setLabel(String text) {
        setText(text);
    }

    public final void setImage(Picture image) {
        this.image = image;
        dirty = true;
    }

    public final void setCommand(Picture image) {
        setImage(image);
    }

    public final void setWrap(boolean wrap) {
        this.wrap = wrap;
        dirty = true;
    }

    /** Wraps the text to at most maxWidth pixels (or the item width when maxWidth <= 0). */
    public final void setWrapWidth(boolean wrap, int maxWidth) {
        this.wrap = wrap;
        wrapWidth = maxWidth;
        dirty = true;
    }

    public final void fit(boolean wrap, int maxWidth) {
        setWrapWidth(wrap, maxWidth);
    }

    public final void setStyle(int style) {
        this.style = style;
        dirty = true;
    }

    public final void setForeground(int color) {
        setColor(color);
    }

    public final void setFont(Font font) {
        this.font = font;
        dirty = true;
    }

    protected final Font font() {
        return font != null ? font : Theme.getFont();
    }

    /** The text split into lines that fit the width. */
    protected final Vector lines(int w) {
        // A positive wrapWidth caps the width. Padding on both sides and the spacing then come
        // off: w 120 with padX 2 and spacing 0 leaves 116.
        if (wrapWidth > 0 && wrapWidth < w) {
            w = wrapWidth;
        }
        w -= (padX << 1) + spacing;
        // The cache is keyed on the text's value and the inner width, so setting equal text keeps
        // the split.
        if (lines != null && text.equals(linesText) && w == linesWidth) {
            return lines;
        }
        Vector v = new Vector();
        Font f = font();
        int start = 0;
        int n = text.length();
        // The size check makes empty text give one empty line, so the item is at least one line
        // tall.
        while (start < n || v.size() == 0) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = n;
            }
            if (wrap) {
                int space = -1;
                for (int i = start; i < end; i++) {
                    if (text.charAt(i) == ' ') {
                        space = i;
                    }
                    // i > start puts at least one character on each line, so a glyph wider than w
                    // can't stall the loop. With "hello world" and room for 7 characters, i=5
                    // records the space and i=7 overflows, so the line ends at 5: "hello", then
                    // "world".
                    if (i > start && f.stringWidth(text.substring(start, i + 1)) > w) {
                        end = space > start ? space : i;
                        break;
                    }
                }
            }
            v.addElement(text.substring(start, end));
            // Skips the single space or newline where the line broke; a line cut inside a word
            // resumes at end.
            start = end < n && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
            if (start >= n) {
                break;
            }
        }
        lines = v;
        linesText = text;
        linesWidth = w;
        return v;
    }

    public int getPreferredHeight(GraphicsContext gc) {
        if (image != null) {
            return image.getHeight() + (padY << 1);
        }
        // Before the first paint width is 0, so the screen width is used instead.
        int w = width > 0 ? width : ScreenManager.getInstance().getWidth();
        // Three lines of a 12-pixel font with padY 1 ask for 38 pixels.
        return lines(w).size() * font().getHeight() + (padY << 1);
    }

    protected void paintContent(GraphicsContext gc, int w, int h) {
        super.paintContent(gc, w, h);
        int left = padX + spacing;
        if (image != null) {
            // Images are centered unless LEFT or RIGHT is set; LEFT wins when both are.
            int x = (layout & Graphics.LEFT) != 0 ? left
                    : (layout & Graphics.RIGHT) != 0 ? w - padX - image.getWidth() : (w - image.getWidth()) / 2;
            gc.drawImage(image, x, (h - image.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
            return;
        }
        Font f = font();
        gc.setFont(f);
        gc.setColor(fg());
        Vector v = lines(w);
        int lh = f.getHeight();
        // Centers the block of lines vertically in the given height.
        int top = (h - v.size() * lh) / 2;
        // Centering comes from the HCENTER bit or style bit 8, and it takes precedence over RIGHT.
        boolean center = (layout & Graphics.HCENTER) != 0 || (style & 8) != 0;
        for (int i = 0; i < v.size(); i++) {
            String s = (String) v.elementAt(i);
            if (center) {
                gc.drawString(s, w / 2, top + i * lh, Graphics.HCENTER | Graphics.TOP);
            } else if ((layout & Graphics.RIGHT) != 0) {
                gc.drawString(s, w - padX, top + i * lh, Graphics.RIGHT | Graphics.TOP);
            } else {
                gc.drawString(s, left, top + i * lh, Graphics.LEFT | Graphics.TOP);
            }
        }
    }
}
