/*
 * Plain menu entry: fixed title, id and tooltip, plus mutable enabled, activated and visible flags
 * that MenuItemAdapter applies to each row.
 */
package app.dialog;

public class MenuItem2 {
	public final String title;
	public final int itemId; 
	public boolean enabled;
	public boolean activated;
	public boolean visible;
	public final String tooltip;

	public MenuItem2(String title, int itemId, String tooltip)
	{
		this.title = title;
		this.itemId = itemId;
		this.enabled = true;
		this.activated = false;
		this.visible = true;
		this.tooltip = tooltip;
	}

	public MenuItem2() {
		throw null;
	}
}
