/*
 * Holds the UI's shared colours, fonts and default labels as static fields, which the static
 * initializer fills by calling LampiroFB.applyDefaultTheme when the class is first initialized.
 */
package unnamed;

import msonar.LampiroFB;

/**
 * Colours, fonts and labels of the UI; LampiroFB.applyDefaultTheme sets them.
 */
public final class Theme {
    public static boolean dark;
    public static int backgroundColor;
    public static int selectionColor;
    public static int scrollTrackColor;
    public static int accentColor;
    public static int fontSize;
    public static Font font;
    public static Font boldFont;
    public static String defaultLeftText;
    public static String defaultRightText;

    static {
        LampiroFB.applyDefaultTheme();
    }

    public static Font getFont() {
        return font;
    }
}
