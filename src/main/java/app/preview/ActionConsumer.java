package app.preview;

import android.view.View;

import app.billing2.PurchaseManager;
import app.billing4.DbPurchase;
import app.billing5.BillingResponseCode;
import app.billing5.GooglePlayPurchase;
import app.billing5.PurchaseResult;
import billing2.PurchaseHandler;
import com.android.billingclient.api.Purchase;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;

/**
 * One consumer covers three actions chosen by type. Target and payload must match the casts of
 * that case, or accept throws ClassCastException.
 */
public final class ActionConsumer implements ka.c_2 {
    public final Object target;
    public final Object payload;
    public final int type;

    public ActionConsumer(int type, Object target, Object payload) {
        this.type = type;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void accept(Object value) throws JSONException {
        switch (this.type) {
            // Forwards to the stored click listener with the stored view. The value is ignored.
            case 0:
                final View.OnClickListener listener = (View.OnClickListener) this.target;
                View v = (View) this.payload;

                listener.onClick(v);
                break;
            case 1:
                final PurchaseManager manager = (PurchaseManager) this.target;
                final ia.b_2 disposable = (ia.b_2) this.payload;
                List<DbPurchase> dbPurchases = (List<DbPurchase>) value;

                ArrayList<GooglePlayPurchase> list = new ArrayList<>(gb.f_2.s(dbPurchases));

                for (DbPurchase dbPurchase : dbPurchases) {
                    // Each stored purchase is rebuilt from its saved JSON and signature. Malformed
                    // JSON throws JSONException out of accept.
                    list.add(new GooglePlayPurchase(new Purchase(dbPurchase.json, dbPurchase.signature), 3));
                }
                // Results are published with OK before the subscription is disposed and products
                // are reloaded.
                manager.productsSubject.b(new PurchaseResult(BillingResponseCode.OK, list));
                disposable.dispose();
                manager.loadProducts();
                break;
            default:
                final PurchaseHandler handler = (PurchaseHandler) this.payload;
                final PurchaseResult result = (PurchaseResult) value;

                // Restoring is cleared before the result is published.
                handler.restoring.set(false);
                handler.userSubject.b(result);
                break;
        }
    }
}
