package unnamed;

/**
 * A focusable, underlined text that acts on FIRE; setMenu gives it a sub-screen of commands.
 */
public class LinkItem extends TextItem {
    public LinkItem(String text) {
        super(text);
        color = Theme.selectionColor;
        layout = javax.microedition.lcdui.Graphics.HCENTER;
    }

    public final void setMenu(Screen menu) {
        subScreen = menu;
    }

    protected void paintContent(GraphicsContext gc, int w, int h) {
        super.paintContent(gc, w, h);
        int tw = Math.min(font().stringWidth(text), w);
        int lh = font().getHeight();
        gc.drawLine((w - tw) / 2, (h + lh) / 2, (w + tw) / 2, (h + lh) / 2);
    }
}
