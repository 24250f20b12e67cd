package unnamed;

/**
 * An item that can update what it shows; returns true when something changed.
 */
public interface Refreshable {
    boolean refresh();
}
