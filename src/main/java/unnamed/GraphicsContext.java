/*
 * Wraps a MIDP Graphics for item painting and records the last font set, starting with
 * Fonts.defaultFont; the drawing calls forward to the Graphics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Drawing context handed to items: the MIDP Graphics plus the current font.
 */
public final class GraphicsContext {
    public Graphics graphics;
    /**
     * The last non-null font passed to setFont, kept in step with the font of the Graphics.
     */
    public Font font;

    public GraphicsContext(Graphics graphics) {
        this.graphics = graphics;
        setFont(Fonts.defaultFont);
    }

    /** Replaces the clip with the given rectangle. */
    public final void clipRect(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public final void translate(int x, int y) {
        graphics.translate(x, y);
    }

    public final void setColor(int color) {
        graphics.setColor(color);
    }

    public final void setFont(Font font) {
        // A null font is ignored, so both the field and the Graphics font stay unchanged.
        if (font != null) {
            this.font = font;
            graphics.setFont(font.nativeFont);
        }
    }

    public final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public final void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void drawString(String s, int x, int y, int anchor) {
        graphics.drawString(s, x, y, anchor);
    }

    public final void drawImage(Picture image, int x, int y, int anchor) {
        // A null picture draws nothing instead of failing.
        if (image != null) {
            graphics.drawImage(image.getImage(), x, y, anchor);
        }
    }
}
