/*
 * Handles the store prompt for one style id. Any button dismisses the dialog and re-enables
 * library controls, but only the positive button (-1) goes on. Offline it shows a no-network
 * alert. When the billing state code is 5, it shows a login prompt if billing is ready, or else a
 * no-account message, and then retries billing setup. Otherwise it opens the store for product
 * type 2, started with request code 100.
 */
package app.listeners;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.torvelia.TorveLia;
import app.torvelia.StyleManager;
import app.dialog.DialogUtils;
import app.ui2.BaseActivity;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.StoreActivity;
import com.renreria.bamboopapertab.StoreListActivity;
import com.renreria.bamboopapertab.controller.BradaLixController;

public final class StoreOpenClickListener implements DialogInterface.OnClickListener {
    public final BradaLixController controller;
    public final int bookId;

    public StoreOpenClickListener(BradaLixController controller, int bookId) {
        this.controller = controller;
        this.bookId = bookId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BradaLixController outerInstance = controller;
        int id = bookId;
        dialog.dismiss();
        outerInstance.libraryView.setControlsEnabled(true);

        if (which == -1) {
            // The lookup happens before the checks; a null result sends -1 as the id below.
            TorveLia torveLia = StyleManager.getInstance(outerInstance.getContext()).getStyle(id, true);
            boolean isInternalDependent = outerInstance.bookStore.getBillingStateCode() == 5;

            if (!outerInstance.bookStore.isOnline(outerInstance.getContext()))
                DialogUtils.showAlert(outerInstance.getContext(), R.string.no_network_title, R.string.no_network_description, -1, null);
            else if (isInternalDependent) {
                // Boolean.TRUE.equals treats a null result as not ready.
                if (Boolean.TRUE.equals(outerInstance.bookStore.isBillingReady()))
                    DialogUtils.showLoginPrompt(outerInstance.getContext());
                else
                    DialogUtils.showMessage(R.string.no_google_account_description, outerInstance.getContext());
                outerInstance.bookStore.retryInit();
            } else {
                Intent storeIntent;
                Context context = outerInstance.getContext();
                Bundle data = new Bundle();
                data.putInt("product.type", 2);

                // is_smartphone comes from resources, so the choice follows the device's resource
                // qualifiers: phones get the list activity with the style highlighted, other
                // devices get the store activity for the product.
                boolean isSmartphone = context.getResources().getBoolean(R.bool.is_smartphone);

                if (isSmartphone) {
                    data.putInt("store.highlighted.item.id", torveLia != null ? torveLia.styleId : -1);
                    storeIntent = new Intent(outerInstance.getContext(), StoreListActivity.class);
                } else {
                    data.putInt("product.id", torveLia != null ? torveLia.identifier : -1);
                    storeIntent = new Intent(outerInstance.getContext(), StoreActivity.class);
                }

                storeIntent.putExtras(data);
                ((BaseActivity) outerInstance.host).startActivityForResult(storeIntent, 100);
            }
        }
    }
}
