/*
 * An item with a numeric id and a name; TorveLia.findByName matches on the name.
 */
package app.torvelia;

public interface IdentifiedItem {
	public int getId();
	public String getName();
}
