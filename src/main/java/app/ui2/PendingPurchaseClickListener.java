/*
 * Shows a plain OK alert explaining that a purchase is pending when its view is clicked. The
 * activity and the message text come from the store list adapter and view stored at construction.
 */
package app.ui2;

import android.view.View;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.StoreListActivity;

import app.dialog.DialogUtils;

public final class PendingPurchaseClickListener implements View.OnClickListener {
    public final StoreListActivity.StoreListAdapter owner;
    public final View view;

    public PendingPurchaseClickListener(StoreListActivity.StoreListAdapter storeListAdapter, View view) {
        this.owner = storeListAdapter;
        this.view = view;
    }

    @Override
    public final void onClick(View view) {
        StoreListActivity.StoreListAdapter storeListAdapter = this.owner;
        View view2 = this.view;
        StoreListActivity activity = storeListAdapter.activity;
        // The text is read through the stored view's resources rather than the clicked view passed
        // to onClick.
        String string = view2.getResources().getString(R.string.store_pending_purchase_alert);
        int i = StoreListActivity.NO_RESULT;
        activity.getClass();
        // Passes null for the title and for the two remaining arguments, so only the message and
        // an OK button are supplied.
        DialogUtils.showAlertWithOk(activity, null, string, null, null);
    }
}
