/*
 * Checks a store list row and scrolls the list to it when run; it is posted to the list view after
 * a click.
 */
package app.ui2;

import com.renreria.bamboopapertab.StoreListActivity;

public final class SelectItemRunnable implements Runnable {
    public final StoreListActivity.StoreListAdapter owner;
    public final int position;

    public SelectItemRunnable(StoreListActivity.StoreListAdapter storeListAdapter, int i) {
        this.owner = storeListAdapter;
        this.position = i;
    }

    @Override
    public final void run() {
        StoreListActivity.StoreListAdapter storeListAdapter = this.owner;
        int i = this.position;
        // Checking and selecting the same position highlights the row and scrolls to it.
        storeListAdapter.activity.storeListView.setItemChecked(i, true);
        storeListAdapter.activity.storeListView.setSelection(i);
    }
}
