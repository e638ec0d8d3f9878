/*
 * Turns a finished Retrofit response into an emission on one of the manager's subjects, then
 * disposes the subscription whose Disposable sits in the shared ObjectRef. The kind chosen at
 * construction picks the branch: kind 0 parses a JSON array of product details for
 * purchaseSubject, and any other kind reads a SignedTransaction for restoreSubject. When a
 * checkout fails with HTTP 400, the response headers steer the follow-up: a purchase sync, a
 * verification of the pending order, or only a message. Each branch disposes last, after its
 * emissions.
 */
package app.billing2;

import android.widget.Toast;

import com.android.billingclient.api.SkuDetails;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.renreria.bamboopapertab.R;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import app.billing5.BillingResponseCode;
import app.billing5.GooglePlaySkuDetails;
import app.billing5.SignedTransaction;
import app.billing5.RenreriaSkuDetailsResult;

import org.json.JSONException;

import retrofit2.Response;

/**
 * A {@link Consumer} which receives a server response and passes the result on to its
 * {@link PurchaseManager}.
 * <p>
 * The kinds are:
 * <ul>
 *     <li>{@link PurchaseResultConsumer#RENRERIA_SKUDETAILS_RESULT} - the response holds the
 *     product details.</li>
 *     <li>any other kind - the response is the result of an express checkout.</li>
 * </ul>
 *
 * <b>Important</b>:
 * The captured {@link Disposable} is disposed of once the response is handled.
 */
public final class PurchaseResultConsumer implements Consumer {

    /**
     * Selects the product-details branch; every other int falls through to the checkout branch.
     */
    private static final int RENRERIA_SKUDETAILS_RESULT = 0;

    public final int kind;
    public final PurchaseManager manager;
    /**
     * A mutable holder read only at the end of accept, so the Disposable can be stored in it after
     * this consumer is built.
     */
    public final Ref.ObjectRef disposable;

    public PurchaseResultConsumer(PurchaseManager m, Ref.ObjectRef d, int k) {
        kind = k;
        manager = m;
        disposable = d;
    }

    @Override
    public final void accept(Object o) throws JSONException {
        switch (kind) {
            case RENRERIA_SKUDETAILS_RESULT:
                Response<JsonArray> productResult = (Response<JsonArray>) o;
                Intrinsics.checkNotNullParameter(manager, "this$0");
                Intrinsics.checkNotNullParameter(disposable, "$disposable");

                /**
                 * Push the result to subscribers.
                 */
                if (productResult.isSuccessful()) {
                    JsonArray array = productResult.body();
                    if (productResult.isSuccessful()) {
                        // A successful response can still have a null body; that case emits an OK
                        // result with an empty list, not the default result.
                        if (array != null) {
                            List products = new ArrayList();
                            for (JsonElement element : array) {
                                // Each element is turned back into its JSON text and handed to
                                // SkuDetails, which parses it; a malformed element throws
                                // JSONException out of accept, and the disposal below is then
                                // skipped.
                                products.add(new GooglePlaySkuDetails(new SkuDetails(element.toString())));
                            }
                            // For example, an array of two objects yields an OK result holding two
                            // GooglePlaySkuDetails in array order.
                            manager.purchaseSubject.onNext(new RenreriaSkuDetailsResult(BillingResponseCode.OK, products));
                        } else
                            manager.purchaseSubject.onNext(new RenreriaSkuDetailsResult(BillingResponseCode.OK, EmptyList.INSTANCE));
                    } else
                        manager.purchaseSubject.onNext(new RenreriaSkuDetailsResult(BillingResponseCode.OK, EmptyList.INSTANCE));
                }else{
                    // A failed response emits a default-constructed result, unlike the OK results
                    // above.
                    manager.purchaseSubject.onNext(new RenreriaSkuDetailsResult());
                }
                /**
                 * Dispose of the subscription.
                 */
                Disposable mDisposable = (Disposable) disposable.element;
                // The holder's element may be null, and then nothing is disposed.
                if (mDisposable != null)
                    mDisposable.dispose();
                break;
            default:
                Response<SignedTransaction> expressResult = (Response<SignedTransaction>) o;
                Intrinsics.checkNotNullParameter(manager, "this$0");
                Intrinsics.checkNotNullParameter(disposable, "$disposable");

                /**
                 * On successful retrieval of express checkout, emit the purchase details.
                 */
                if (expressResult.isSuccessful()) {
                    // A successful response with a null body emits nothing on restoreSubject, so
                    // subscribers get no value for this call.
                    SignedTransaction transaction = expressResult.body();
                    if (transaction != null) {
                        manager.restoreSubject.onNext(transaction);
                    }
                } else {
                    // Only HTTP 400 gets its headers inspected; any other failing code goes
                    // straight to the empty transaction emitted below.
                    if (expressResult.raw().code() == 400) {
                        // A missing header gives null here, and the areEqual comparisons and null
                        // checks below accept null.
                        String transactionId = expressResult.raw().headers().get("transactionId");
                        String skuId = expressResult.raw().headers().get("skuId");
                        String message = expressResult.raw().headers().get("message");

                        // The message must match exactly; a null or differently worded message
                        // gets the generic bad-request message.
                        if (Intrinsics.areEqual(message, "Already purchased.")) {
                            // Asks the manager to sync purchases, then shows the already-purchased
                            // message.
                            manager.syncPurchases();
                            String errorString = manager.context.getString(R.string.renreria_already_purchased);
                            Intrinsics.checkNotNullExpressionValue(errorString, "context.getString(R.string.renreria_already_purchased)");
                            Toast.makeText(manager.context, errorString, Toast.LENGTH_LONG).show();
                        } else if (Intrinsics.areEqual(message, "Order in progress.")) {
                            // Verify the pending order only when both ids are present.
                            if (!(transactionId == null || StringsKt.isBlank(transactionId))
                                    && !(skuId == null || StringsKt.isBlank(skuId))) {
                                manager.verifyPurchase(skuId, transactionId);
                            }
                            // The order-in-progress message is shown even when verification was
                            // skipped, for example when the transactionId header is blank.
                            String errorString = manager.context.getString(R.string.renreria_order_in_progress);
                            Intrinsics.checkNotNullExpressionValue(errorString, "context.getString(R.string.renreria_order_in_progress)");
                            Toast.makeText(manager.context, errorString, Toast.LENGTH_LONG).show();
                        } else {
                            String errorString = manager.context.getString(R.string.renreria_bad_request);
                            Intrinsics.checkNotNullExpressionValue(errorString, "context.getString(R.string.renreria_bad_request)");
                            Toast.makeText(manager.context, errorString, Toast.LENGTH_LONG).show();
                        }
                    }
                    // Every failed checkout, whatever its HTTP code, ends with an empty
                    // SignedTransaction on restoreSubject, so subscribers get a value after any
                    // message.
                    manager.restoreSubject.onNext(new SignedTransaction());
                }

                /**
                 * Dispose of the subscription.
                 */
                Disposable express_disposable = (Disposable) disposable.element;
                if (express_disposable != null)
                    express_disposable.dispose();
                break;
        }
    }
}
