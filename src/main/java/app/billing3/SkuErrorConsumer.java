package app.billing3;

import android.util.Log;

import app.store.PaymentApi;

import json.r_2;
import json.s_2;

import network.ApiClient;

import purchases.PurchaseErrorConsumer;
import app.billing2.PurchaseManager;
import app.billing2.PurchaseResultConsumer;

import billing2.BillingService;

/**
 * The constructor sets kind: (skuId, StoreManager) gives 0 and (BillingService, skuId) gives 1.
 */
public final class SkuErrorConsumer implements ka.c_2 {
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
                    qb.i_2.e(skuId, "$skuId");
                    qb.i_2.e(manager, "this$0");
                    // Any Throwable sets ERROR. Its type is not checked.
                    Log.w("g", qb.i_2.j(skuId, "Could not start purchase flow for item "), error);
                    manager.connectionState.i(StoreManager.ConnectionState.ERROR);
                    return;
                }
            default:
                {
                    BillingService service = (BillingService) owner;
                    String skuId = this.skuId;
                    ia.c_2 subscription = (ia.c_2) result;
                    vb.g_2<Object>[] properties = BillingService.delegatedProperties;
                    qb.i_2.e(service, "this$0");
                    qb.i_2.e(skuId, "$skuId");
                    PurchaseManager purchaseManager = service.purchaseManager;
                    // The request body is {"skuId": skuId}.
                    r_2 request = new r_2();
                    s_2 sku = new s_2((Object) skuId);
                    request.a.put("skuId", sku);
                    // Both consumers get the holder before a is assigned, so a stays null until
                    // e(...) returns.
                    qb.s_2 disposable = new qb.s_2<>();
                    ApiClient apiClient = purchaseManager.apiClient;
                    disposable.a = ((PaymentApi) apiClient.service).startPurchase(request).h(cb.a_2.c).d(ha.a_2.a())
                            .e(new PurchaseResultConsumer(purchaseManager, disposable, 1), new PurchaseErrorConsumer(purchaseManager, disposable, 2));
                    return;
                }
        }
    }

    public SkuErrorConsumer(String skuId, StoreManager owner) {
        kind = 0;
        this.skuId = skuId;
        this.owner = owner;
    }

    public SkuErrorConsumer(BillingService owner, String skuId) {
        kind = 1;
        this.owner = owner;
        this.skuId = skuId;
    }
}
