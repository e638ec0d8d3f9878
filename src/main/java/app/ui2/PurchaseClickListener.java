/*
 * Handles two kinds of click. Kind 0 is a store list row's buttons: the purchase button records
 * the product's SKU on the activity and starts the purchase, while the pack button selects the pro
 * pack row. Any other kind closes a dialog and then runs an optional dismiss callback. target and
 * extra must match the kind's casts.
 */
package app.ui2;

import android.app.Dialog;
import android.view.View;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.StoreListActivity;

import app.billing3.StoreManager;
import product.Product;

public final class PurchaseClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object extra;

    public PurchaseClickListener(int i, Object obj, Object obj2) {
        this.kind = i;
        this.target = obj;
        this.extra = obj2;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                StoreListActivity.StoreListAdapter storeListAdapter = (StoreListActivity.StoreListAdapter) this.target;
                Product product = (Product) this.extra;
                storeListAdapter.getClass();
                // The branch is chosen by the clicked view's id, so one listener can serve both
                // buttons of a row; other ids do nothing.
                if (view.getId() == R.id.store_purchase_button) {
                    StoreListActivity activity = storeListAdapter.activity;
                    String str = product.sku;
                    // purchaseSku is set before purchase is called, so the activity holds the SKU
                    // while the purchase is in progress.
                    activity.purchaseSku = str;
                    activity.storeViewModel.purchase(activity, str);
                    // Clearing choices removes any checked row once a purchase has started.
                    storeListAdapter.activity.storeListView.clearChoices();
                } else if (view.getId() == R.id.store_buy_in_pack_button) {
                    int position = storeListAdapter.findPositionById(R.id.pack_pro);
                    // The selection is posted to the list view rather than done now, so it runs on
                    // a later pass of the main thread after this click has been handled.
                    storeListAdapter.activity.storeListView.post(new SelectItemRunnable(storeListAdapter, position));
                    return;
                } else {
                    return;
                }
                return;
            default:
                Dialog dialog = (Dialog) this.target;
                StoreManager.DismissCallback dismissCallback = (StoreManager.DismissCallback) this.extra;
                // The dialog is dismissed first; the callback runs only when one was given, after
                // the dialog is gone.
                dialog.dismiss();
                if (dismissCallback != null) {
                    dismissCallback.onDismiss();
                    return;
                }
                return;
        }
    }
}
