package unnamed;

/**
 * Items stacked in rows: addItem(item, row, size, flags) as in ItemGroup, in the vertical
 * direction; height is the layout's height (at least the sum of its fixed rows).
 */
public class ItemLayout extends ItemGroup {
    public ItemLayout(int rows, int height) {
        super(rows);
        vertical = true;
        fixedHeight = height;
    }
}
