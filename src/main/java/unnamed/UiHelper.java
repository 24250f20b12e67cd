package unnamed;

/**
 * Builders of common item arrangements, and the completion callback that stores a contact's
 * new photo when its presence announces a changed hash.
 */
public final class UiHelper implements Callback {
    private final VCardManager manager;
    private final Contact contact;
    private final String hash;

    UiHelper(VCardManager manager, Contact contact, String hash) {
        this.manager = manager;
        this.contact = contact;
        this.hash = hash;
    }

    public final void onResult(Object vCard) {
        manager.storePhoto(vCard, contact, hash);
    }

    /** The old photo stays when the vCard can't be had. */
    public final void onAbort() {
        DebugLog.log();
    }

    /** item centered in a row, in a column of the given width between two even spacers. */
    public static ItemGroup createPaddedColumn(MenuItem item, int width) {
        ItemGroup group = new ItemGroup(3);
        TextItem left = new TextItem("");
        TextItem right = new TextItem("");
        left.visible = false;
        right.visible = false;
        group.addItem(left, 0, 50, 1);
        group.addItem(item, 1, width, 0);
        group.addItem(right, 2, 50, 1);
        group.focusItem(item);
        return group;
    }

    /**
     * A screen holding a title (when not empty) and item; x, y and width are set where not
     * negative.
     */
    public static Screen createStyledText(String title, int x, int y, int width, MenuItem item) {
        Screen screen = new Screen(title);
        if (title != null && title.length() > 0) {
            TextItem titleItem = new TextItem(title);
            titleItem.font = Theme.boldFont;
            titleItem.setWrap(true);
            titleItem.visible = false;
            screen.addItem(titleItem);
        }
        screen.addItem(item);
        if (x >= 0) {
            screen.x = x;
        }
        if (y >= 0) {
            screen.y = y;
        }
        if (width >= 0) {
            screen.width = width;
        }
        return screen;
    }

    /** color with each RGB channel moved by delta, kept within 0..255. */
    public static int adjustBrightness(int color, int delta) {
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int c = ((color >> shift) & 0xFF) + delta;
            result |= (c < 0 ? 0 : c > 255 ? 255 : c) << shift;
        }
        return result;
    }
}
