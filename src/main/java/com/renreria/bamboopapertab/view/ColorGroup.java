/*
 * Grid view that adds one item view ahead of whatever the base grid's populate adds, and reports
 * row and column counts from its own fields rather than the base grid's.
 */
package com.renreria.bamboopapertab.view;

import android.content.Context;
import android.util.AttributeSet;

public class ColorGroup extends AdaptibleGrid {
    private static final String TAG = ColorGroup.class.getSimpleName();
    private int columnCount;
    private int rowCount;

    public ColorGroup(Context context, AttributeSet set) {
        super(context, set);
    }

    @Override
    protected void populate() {
        // Added before super.populate runs, so this item sits ahead of any child views the base
        // populate adds.
        this.addView(createItemView(0, 1, 1, null, this));
        super.populate();
    }

    @Override
	public int getRowCount() {
		return this.rowCount;
	}

	@Override
	public int getColumnCount() {
		return this.columnCount;
	}
}
