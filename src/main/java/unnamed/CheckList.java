package unnamed;

/**
 * A list of rows (check items or labels) inside a form. With exclusive set, checking one row
 * clears the others; with wrap set, the selection wraps around at the ends.
 */
public class CheckList extends Screen {
    private final boolean exclusive;

    public CheckList(boolean exclusive, boolean wrap) {
        super("");
        this.exclusive = exclusive;
        setWrapping(wrap);
    }

    public void addItem(MenuItem item) {
        super.addItem(item);
        if (item instanceof CheckItem) {
            ((CheckItem) item).list = this;
        }
    }

    public final void clear() {
        resetSelection();
    }

    final void checked(CheckItem item) {
        for (int i = 0; exclusive && i < items.size(); i++) {
            Object other = items.elementAt(i);
            if (other != item && other instanceof CheckItem) {
                ((CheckItem) other).checked = false;
            }
        }
    }
}
