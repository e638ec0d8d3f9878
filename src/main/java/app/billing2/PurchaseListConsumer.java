package app.billing2;

import com.android.billingclient.api.Purchase;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import app.billing5.AliPayPurchaseResult;
import app.billing5.GooglePlayPurchase;
import app.billing5.PendingTransactionResult;
import app.billing5.RenreriaPurchaseResult;

import org.json.JSONException;

import retrofit2.Response;

/**
 * A {@link Consumer} which receives a result or an error relating to purchases and passes it
 * on to its {@link PurchaseManager}.
 * <p>
 * The kinds are:
 * <ul>
 *     <li>{@link PurchaseListConsumer#PENDING_TRANSACTIONS_RESULT} - the response holds the
 *     pending transactions, emitted as pending purchases.</li>
 *     <li>{@link PurchaseListConsumer#AUTH_STATE_ERROR} - an error while retrieving the user's
 *     auth state.</li>
 *     <li>any other kind - an error while retrieving the purchases; an empty result is emitted
 *     and the products are loaded again.</li>
 * </ul>
 *
 * <b>Important</b>:
 * The captured {@link Disposable} is disposed of once the value is handled.
 */
public final class PurchaseListConsumer implements Consumer {

    private static final int PENDING_TRANSACTIONS_RESULT = 0;
    private static final int AUTH_STATE_ERROR = 1;

    public final int kind;
    public final PurchaseManager manager;
    /**
     * The type of source depends on kind: an ia.b_2 for the default kind, and a Ref.ObjectRef
     * holding a Disposable for kinds 0 and 1. A mismatch throws ClassCastException in accept.
     */
    public final Object source;

    public PurchaseListConsumer(PurchaseManager m, Object s, int k) {
        kind = k;
        manager = m;
        source = s;
    }

    @Override
    public final void accept(Object o) throws JSONException {
        switch (kind) {
            // Although it is listed first, this branch runs only for kinds other than 0 and 1.
            default:
                Throwable upgradeProductError = (Throwable) o;
                io.reactivex.disposables.CompositeDisposable disposable = (io.reactivex.disposables.CompositeDisposable) source;
                Intrinsics.checkNotNullParameter(manager, "this$0");
                // This throws if source was null, so dispose below needs no null check.
                Intrinsics.checkNotNullParameter(disposable, "$disposable");

                /**
                 * Emit a result to subscribers.
                 */
                manager.productsSubject.onNext(new RenreriaPurchaseResult());

                /**
                 * Dispose of the subscription and load the products again.
                 */
                disposable.dispose();
                // Subscribers first get the empty result. The old subscription is disposed before
                // loadProducts starts again.
                manager.loadProducts();
                break;
            case AUTH_STATE_ERROR:
                Throwable authError = (Throwable) o;
                Ref.ObjectRef disposableHolder = (Ref.ObjectRef) source;
                Intrinsics.checkNotNullParameter(manager, "this$0");
                Intrinsics.checkNotNullParameter(disposableHolder, "$disposable");

                /**
                 * Emit a result to subscribers.
                 */
                manager.authSubject.onNext(Boolean.FALSE);

                /**
                 * Dispose of the subscription.
                 */
                Disposable authDisposable = (Disposable) disposableHolder.element;
                if (authDisposable != null)
                    authDisposable.dispose();
                break;
            case PENDING_TRANSACTIONS_RESULT:
                Response<PendingTransactionResult> result = (Response<PendingTransactionResult>) o;
                Ref.ObjectRef expressDisposable = (Ref.ObjectRef) source;
                Intrinsics.checkNotNullParameter(manager, "this$0");
                Intrinsics.checkNotNullParameter(expressDisposable, "$disposable");

                /**
                 * On successful retrieval of the pending transactions, emit them as purchases.
                 */
                if (result.isSuccessful()) {
                    io.reactivex.subjects.BehaviorSubject<AliPayPurchaseResult> subject = manager.verifierSubject;
                    List products;
                    PendingTransactionResult pendingResult = result.body();

                    if (result.isSuccessful()) {
                        if (pendingResult != null) {
                            List<PendingTransactionResult.TransactionResult> rawProducts = pendingResult.getTransactions();
                            if (rawProducts != null) {
                                products = new ArrayList();
                                for (PendingTransactionResult.TransactionResult rawProduct : rawProducts) {
                                    /**
                                     * Only the product id is filled into the purchase JSON.
                                     */
                                    String skuId = rawProduct.getSkuId();
                                    JsonObject json = new JsonObject();
                                    JsonElement productId;
                                    // A null skuId still yields a purchase, with the productId key
                                    // present as JSON null, so every pending transaction gives
                                    // exactly one entry.
                                    if (skuId == null) {
                                        productId = JsonNull.INSTANCE;
                                    } else {
                                        productId = new JsonPrimitive(skuId);
                                    }
                                    json.add("productId", productId);
                                    Purchase purchase = new Purchase(json.toString(), "");
                                    // Every pending transaction gets the state value 3, the same
                                    // value TransactionStatusConsumer uses for a COMPLETE status.
                                    products.add(new GooglePlayPurchase(purchase, 3));
                                }
                            } else
                                products = EmptyList.INSTANCE;
                        } else
                            products = EmptyList.INSTANCE;
                    } else
                        products = EmptyList.INSTANCE;
                    // A null body or a null transactions list sends the same code with an empty
                    // list.
                    subject.onNext(new AliPayPurchaseResult("9000", products));
                } else {
                    io.reactivex.subjects.BehaviorSubject<AliPayPurchaseResult> subject = manager.verifierSubject;
                    List products = EmptyList.INSTANCE;
                    // A failed response sends the same code and an empty list, so subscribers
                    // cannot tell it from a success with no pending transactions.
                    subject.onNext(new AliPayPurchaseResult("9000", products));
                }
                /**
                 * Dispose of the subscription.
                 */
                Disposable express_disposable = (Disposable) expressDisposable.element;
                if (express_disposable != null)
                    express_disposable.dispose();
                break;
        }
    }
}
