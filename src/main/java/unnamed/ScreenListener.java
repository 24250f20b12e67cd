package unnamed;

/**
 * Told when the user leaves an item (after editing a field), to move on to the next one.
 */
public interface ScreenListener {
    void onNavigate(MenuItem item);
}
