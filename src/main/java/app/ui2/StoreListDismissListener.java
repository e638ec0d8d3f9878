/*
 * Finishes the store list activity whenever the dialog it is attached to is dismissed, whatever
 * caused the dismissal.
 */
package app.ui2;

import android.content.DialogInterface;

import com.renreria.bamboopapertab.StoreListActivity;

public final class StoreListDismissListener implements DialogInterface.OnDismissListener {
    public final StoreListActivity activity;

    public StoreListDismissListener(StoreListActivity storeListActivity) {
        this.activity = storeListActivity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        StoreListActivity storeListActivity = this.activity;
        int i = StoreListActivity.NO_RESULT;
        storeListActivity.finish();
    }
}
