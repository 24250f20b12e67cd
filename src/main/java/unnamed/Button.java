package unnamed;

/**
 * A push button: focusable, centered text in a frame.
 */
public class Button extends TextItem {
    public Button(String text) {
        super(text);
        layout = javax.microedition.lcdui.Graphics.HCENTER;
        padY = 3;
    }

    protected void paintContent(GraphicsContext gc, int w, int h) {
        super.paintContent(gc, w, h);
        gc.setColor(Theme.selectionColor);
        gc.drawRect(0, 0, w - 1, h - 1);
    }
}
