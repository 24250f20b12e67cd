/*
 * Wraps a MIDP font so items can measure and draw text through one type; create and getFont each
 * build a new wrapper around the platform font for the given face, style and size.
 */
package unnamed;

/**
 * A font: wraps the MIDP font in nativeFont.
 */
public final class Font {
    public final javax.microedition.lcdui.Font nativeFont;

    private Font(javax.microedition.lcdui.Font nativeFont) {
        this.nativeFont = nativeFont;
    }

    public static Font create(int face, int style, int size) {
        return new Font(javax.microedition.lcdui.Font.getFont(face, style, size));
    }

    public static Font getFont(int face, int style, int size) {
        return create(face, style, size);
    }

    public final int stringWidth(String s) {
        return nativeFont.stringWidth(s);
    }

    public final int getHeight() {
        return nativeFont.getHeight();
    }
}
