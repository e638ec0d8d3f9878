/*
 * Menu item with an icon resource and no tooltip; MenuItemAdapter shows its icon.
 */
package app.dialog;

public final class IconMenuItem extends MenuItem2 {
    public int iconRes;

    public IconMenuItem(String title, int itemId) {
        super(title, itemId, (String) null);
    }
}
