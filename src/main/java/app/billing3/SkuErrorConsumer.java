/*
 * Two callbacks sharing a skuId, with kind fixed by the constructor used to build them. Kind 0
 * handles a failed purchase-flow start: it logs the error and posts ERROR to the StoreManager's
 * connection state. Kind 1 receives a Disposable it does not use and starts an order request
 * {"skuId": skuId} through the BillingService's PurchaseManager. It stores the new subscription in
 * a holder that its own result consumers can dispose.
 */
package app.billing3;

import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import app.billing2.ErrorAndResultConsumer;
import app.billing2.PurchaseManager;
import app.billing2.PurchaseResultConsumer;

import billing2.BillingService;

public final class SkuErrorConsumer implements io.reactivex.functions.Consumer<Object> {
    public final int kind;
    public final String skuId;
    public final Object owner;

    @Override
    public final void accept(Object result) {
        switch (kind) {
            case 0:
                {
                    String skuId = this.skuId;
                    StoreManager manager = (StoreManager) owner;
                    Throwable error = (Throwable) result;
                    Intrinsics.checkNotNullParameter(skuId, "$skuId");
                    Intrinsics.checkNotNullParameter(manager, "this$0");
                    Log.w("g", "Could not start purchase flow for item " + skuId, error);
                    // postValue hands the value over to the main thread, so this callback may run
                    // on a background thread.
                    manager.connectionState.postValue(StoreManager.ConnectionState.ERROR);
                    return;
                }
            default:
                {
                    BillingService service = (BillingService) owner;
                    String skuId = this.skuId;
                    Disposable subscription = (Disposable) result;
                    Intrinsics.checkNotNullParameter(service, "this$0");
                    Intrinsics.checkNotNullParameter(skuId, "$skuId");
                    PurchaseManager purchaseManager = service.billingApi;
                    JsonObject request = new JsonObject();
                    JsonPrimitive sku = new JsonPrimitive(skuId);
                    request.add("skuId", sku);
                    // Both consumers get the holder before element is assigned, so it stays null
                    // until subscribe(...) returns.
                    Ref.ObjectRef disposable = new Ref.ObjectRef();
                    // The request is subscribed on Schedulers.io() and observed on the main
                    // thread; the success and error consumers both get purchaseManager and the
                    // same holder.
                    disposable.element = purchaseManager.getApiService().getPaymentApi().initiateOrder(request).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new PurchaseResultConsumer(purchaseManager, disposable, 1), new ErrorAndResultConsumer(purchaseManager, disposable, 2));
                    return;
                }
        }
    }

    /**
     * Kind 0 constructor: owner must be the StoreManager whose connection state is updated.
     */
    public SkuErrorConsumer(String skuId, StoreManager owner) {
        kind = 0;
        this.skuId = skuId;
        this.owner = owner;
    }

    /**
     * Kind 1 constructor: owner is the BillingService whose billingApi places the order.
     */
    public SkuErrorConsumer(BillingService owner, String skuId) {
        kind = 1;
        this.owner = owner;
        this.skuId = skuId;
    }
}
