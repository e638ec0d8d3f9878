/*
 * Handles the response of a transaction status query for the one product id given at construction,
 * and reports it through the manager's subjects. FAILED and IN_PROGRESS go to verifierSubject with
 * a status string and a purchase state value, and COMPLETE goes to productsSubject with an OK
 * code. Each emission carries a single Purchase whose JSON holds only that product id. The stored
 * subscription is disposed after handling, also when a failed response or a null body leads to no
 * emission.
 */
package app.billing2;

import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.renreria.billing.model.RenreriaQueryTransactionResult;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import app.billing5.AliPayPurchaseResult;
import app.billing5.BillingResponseCode;
import app.billing5.GooglePlayPurchase;
import app.billing5.RenreriaPurchaseResult;

import org.json.JSONException;

import retrofit2.Response;

public final class TransactionStatusConsumer implements Consumer {

    public final Ref.ObjectRef disposable;
    public final PurchaseManager manager;
    /**
     * The response does not supply a product id; this value alone fills productId in every
     * purchase built here.
     */
    public final String skuId;

    public TransactionStatusConsumer(Ref.ObjectRef d, PurchaseManager m, String s) {
        disposable = d;
        manager = m;
        skuId = s;
    }

    @Override
    public final void accept(Object o) throws JSONException {
        Response<RenreriaQueryTransactionResult> statusResult = (Response<RenreriaQueryTransactionResult>) o;
        Intrinsics.checkNotNullParameter(disposable, "$disposable");
        Intrinsics.checkNotNullParameter(manager, "this$0");
        Intrinsics.checkNotNullParameter(skuId, "$skuId");
        if (statusResult.isSuccessful()) {
            RenreriaQueryTransactionResult result = statusResult.body();
            if (result != null) {
                // The body must carry a status, because switching on a null enum throws
                // NullPointerException before the disposal is reached.
                RenreriaQueryTransactionResult.TransactionStatus status = result.getTransactionStatus();
                // A purchase carrying only the product id
                JsonObject json = new JsonObject();
                // For example, skuId "abc" gives {"productId":"abc"}, which is passed with an
                // empty signature string to Purchase; Purchase parses it and may throw
                // JSONException.
                json.add("productId", new JsonPrimitive(skuId));
                Purchase purchase = new Purchase(json.toString(), "");
                switch (status) {
                    // FAILED and IN_PROGRESS differ only in the status string (4000 or 9000) and
                    // the purchase state value (4 or 2).
                    case FAILED:
                        /**
                         * Return status code to indicate transaction failed.
                         */
                        manager.verifierSubject.onNext(
                                new AliPayPurchaseResult(
                                        "4000",
                                        CollectionsKt.listOf(new GooglePlayPurchase(purchase, 4))
                                )
                        );
                        break;
                    case IN_PROGRESS:
                        /**
                         * Return status code to indicate transaction still ongoing.
                         */
                        manager.verifierSubject.onNext(
                                new AliPayPurchaseResult(
                                        "9000",
                                        CollectionsKt.listOf(new GooglePlayPurchase(purchase, 2))
                                )
                        );
                        break;
                    // Only COMPLETE reaches productsSubject, the same subject
                    // SavePurchasesCallable emits the saved purchase list on.
                    case COMPLETE:
                        /**
                         * Return status code to indicate transaction completed successfully.
                         */
                        manager.productsSubject.onNext(
                                new RenreriaPurchaseResult(
                                        BillingResponseCode.OK,
                                        CollectionsKt.listOf(new GooglePlayPurchase(purchase, 3))
                                )
                        );
                        break;
                    // Any other status emits nothing but still reaches the disposal below.
                    default:
                        break;
                }
            }
        }
        // Every path that returns normally ends here, so each status query ends its own
        // subscription.
        final Disposable mDisposable = (Disposable) disposable.element;
        if (mDisposable != null)
            mDisposable.dispose();
    }
}
