/*
 * Holds two shared fonts, built once when the class is first used: a medium plain system font as
 * the default and a small plain proportional one.
 */
package unnamed;

/**
 * Shared fonts.
 */
public final class Fonts {
    public static Font defaultFont = Font.create(javax.microedition.lcdui.Font.FACE_SYSTEM,
            javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_MEDIUM);
    public static Font smallFont = Font.create(javax.microedition.lcdui.Font.FACE_PROPORTIONAL,
            javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL);
}
