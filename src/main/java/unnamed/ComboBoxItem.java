/*
 * Cycles through a list of option strings and shows the current one in its text as "label: <
 * option >". The first option added becomes the selected one.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * A label with a choice of options; FIRE or RIGHT pick the next option, LEFT the previous one.
 */
public class ComboBoxItem extends TextItem {
    private final Vector options = new Vector();
    private int selectedIndex = -1;
    private final String label;

    public ComboBoxItem(String label) {
        super(label);
        this.label = label;
    }

    public final void addOption(String option) {
        options.addElement(option);
        if (selectedIndex < 0) {
            selectIndex(0);
        }
    }

    public final void selectIndex(int index) {
        selectedIndex = index;
        setText(label + ": < " + options.elementAt(index) + " >");
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public boolean handleKey(int keyCode) {
        int action = gameAction(keyCode);
        int n = options.size();
        // With no options, keys are not handled and selectedIndex stays -1.
        if (n == 0) {
            return false;
        }
        if (action == Canvas.FIRE || action == Canvas.RIGHT) {
            // The step wraps with modulo: with 3 options, index 2 goes to 0, and LEFT from 0 gives
            // (0+3-1)%3 = 2.
            selectIndex((selectedIndex + 1) % n);
            // FIRE changes the option but is reported as not handled, while RIGHT is reported as
            // handled.
            return action == Canvas.RIGHT;
        }
        if (action == Canvas.LEFT) {
            selectIndex((selectedIndex + n - 1) % n);
            return true;
        }
        return false;
    }
}
