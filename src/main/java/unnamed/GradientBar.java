/*
 * Paints a thin line whose colour is interpolated separately for the red, green and blue bytes,
 * from startColor at the left edge to endColor at the right; bits above the low 24 are dropped.
 */
package unnamed;

/**
 * A separator line that fades from startColor to endColor across the width.
 */
public class GradientBar extends MenuItem {
    public int startColor;
    public int endColor;

    public int getPreferredHeight(GraphicsContext gc) {
        return 2;
    }

    protected void paintContent(GraphicsContext gc, int w, int h) {
        for (int x = 0; x < w; x++) {
            int c = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = (startColor >> shift) & 0xFF;
                int b = (endColor >> shift) & 0xFF;
                // With w 3, a channel going from 0 to 255 gives 0, 127 and 255 across the three
                // columns.
                c |= (a + (b - a) * x / Math.max(1, w - 1)) << shift;
            }
            gc.setColor(c);
            gc.drawLine(x, 0, x, h - 1);
        }
    }
}
