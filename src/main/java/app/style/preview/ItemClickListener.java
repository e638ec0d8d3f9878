/*
 * Handles a click on one style preview item: it marks the item's id as selected in the owning
 * adapter first, then, if a listener is set, reports the position and item captured at
 * construction.
 */
package app.style.preview;

import android.view.View;

import app.torvelia.StyleOption;

public final class ItemClickListener implements View.OnClickListener {
    public final StylePreviewAdapter owner;
    public final StyleOption item;
    public final int position;

    @Override
    public final void onClick(View view) {
        StylePreviewAdapter owner = this.owner;
        StyleOption item = this.item;
        int position = this.position;
        owner.selectItem(item.getId());
        SelectionListener selectionListener = owner.getListener();
        if (selectionListener != null) {
            selectionListener.onItemSelected(position, item);
        }
    }

    public ItemClickListener(StylePreviewAdapter owner, StyleOption item, int position) {
        this.owner = owner;
        this.item = item;
        this.position = position;
    }
}
