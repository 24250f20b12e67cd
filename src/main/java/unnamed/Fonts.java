package unnamed;

/**
 * Shared fonts.
 */
public final class Fonts {
    public static Font defaultFont = Font.create(0, 0, 0);
    public static Font smallFont = Font.create(64, 0, 8);
}
