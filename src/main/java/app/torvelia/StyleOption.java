/*
 * Adds the drawable shown when the item is offered as a selectable option.
 */
package app.torvelia;

public interface StyleOption extends IdentifiedItem {
	int getOptionResId();
}
