package unnamed;

/**
 * An icon button of the title bar; setCommand changes its icon.
 */
public class CommandButton extends TextItem {
    public CommandButton(Picture icon) {
        super(icon);
        padY = 0;
        focusable = false;
    }
}
