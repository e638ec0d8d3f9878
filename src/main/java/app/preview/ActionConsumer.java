/*
 * Performs one of three actions for each value an RxJava stream delivers, chosen by the type fixed
 * at construction; target and payload are cast to whatever that branch needs. Type 0 forwards a
 * click on the stored view to the stored listener. Type 1 rebuilds stored purchase records as
 * billing purchases, publishes them as an OK result, disposes the payload disposable and reloads
 * products. Any other type clears the payload handler's restoring flag and re-emits the received
 * result.
 */
package app.preview;

import android.view.View;

import app.billing2.PurchaseManager;
import app.billing5.BillingResponseCode;
import app.billing5.GooglePlayPurchase;
import app.billing5.RenreriaPurchaseResult;
import billing2.PurchaseHandler;
import com.android.billingclient.api.Purchase;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;

public final class ActionConsumer implements io.reactivex.functions.Consumer<Object> {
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
            case 0:
                final View.OnClickListener listener = (View.OnClickListener) this.target;
                View v = (View) this.payload;

                listener.onClick(v);
                break;
            case 1:
                final PurchaseManager manager = (PurchaseManager) this.target;
                final io.reactivex.disposables.CompositeDisposable disposable = (io.reactivex.disposables.CompositeDisposable) this.payload;
                List<app.billing4.Purchase> dbPurchases = (List<app.billing4.Purchase>) value;

                // The list is sized to the record count, and each record is rebuilt from its
                // purchase info and signature and wrapped with the constant 3. An empty input
                // still publishes an OK result with an empty list.
                ArrayList<GooglePlayPurchase> list = new ArrayList<>(dbPurchases.size());

                for (app.billing4.Purchase dbPurchase : dbPurchases) {
                    list.add(new GooglePlayPurchase(new Purchase(dbPurchase.purchaseInfo, dbPurchase.signature), 3));
                }
                manager.productsSubject.onNext(new RenreriaPurchaseResult(BillingResponseCode.OK, (List) list));
                // The disposable is disposed only after the result is published, and product
                // loading starts after that; a target or payload of the wrong type fails with
                // ClassCastException.
                disposable.dispose();
                manager.loadProducts();
                break;
            default:
                // This branch reads only the payload; the target is ignored.
                final PurchaseHandler handler = (PurchaseHandler) this.payload;
                final RenreriaPurchaseResult result = (RenreriaPurchaseResult) value;

                // The flag is cleared before the emission, so anything reacting to the result
                // already sees restoring as false.
                handler.restoring.set(false);
                handler.userSubject.onNext(result);
                break;
        }
    }
}
