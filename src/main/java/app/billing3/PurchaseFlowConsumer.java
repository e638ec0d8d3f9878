/*
 * Two result callbacks chosen by kind. Kind 0 receives the BillingResponseCode from starting a
 * purchase flow for a sku on a StoreManager; on anything but OK it logs a warning and pushes a
 * matching ConnectionState. The other kind receives a response listing purchased skus and turns
 * each sku into a GooglePlayPurchase. It collects ProductEntry records from those purchases and
 * hands both lists to SavePurchasesCallable through a single. It then disposes the subscription,
 * held in the shared s_2 holder, that delivered the response.
 */
package app.billing3;

import android.util.Log;

import androidx.lifecycle.r_2;

import app.billing5.BillingPurchase;
import app.billing5.BillingResponseCode;
import app.billing5.GooglePlayPurchase;
import billingmodel.PurchasedSkusResponse;

import com.android.billingclient.api.Purchase;

import json.q_2;

import hd.z;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import app.billing2.PurchaseManager;
import app.billing2.SavePurchasesCallable;

import qb.s_2;

import receipts.ProductEntry;

public final class PurchaseFlowConsumer implements ka.c_2 {
    /**
     * Picks the branch in accept. first and second are cast per branch, so they must be a String
     * and a StoreManager for kind 0, or a PurchaseManager and an s_2 holder for any other kind.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    public PurchaseFlowConsumer(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void accept(Object result) throws JSONException {
        switch (kind) {
            case 0:
                {
                    String skuId = (String) first;
                    StoreManager manager = (StoreManager) second;
                    BillingResponseCode responseCode = (BillingResponseCode) result;
                    qb.i_2.e(skuId, "$skuId");
                    qb.i_2.e(manager, "this$0");
                    if (responseCode != BillingResponseCode.OK) {
                        Log.w("g", qb.i_2.j(skuId, "Could not start purchase flow for item "));
                        r_2<StoreManager.ConnectionState> connectionState = manager.connectionState;
                        qb.i_2.d(responseCode, "it");
                        int ordinal = responseCode.ordinal();
                        // Ordinal 0 maps to DISCONNECTED, ordinal 1 to OK and any other ordinal to
                        // ERROR; this runs only for codes other than OK.
                        connectionState.i(ordinal != 0 ? ordinal != 1 ? StoreManager.ConnectionState.ERROR : StoreManager.ConnectionState.OK : StoreManager.ConnectionState.DISCONNECTED);
                    }
                    return;
                }
            default:
                {
                    PurchaseManager manager = (PurchaseManager) first;
                    s_2 disposable = (s_2) second;
                    z response = (z) result;
                    int requestCode = PurchaseManager.REQUEST_CODE;
                    qb.i_2.e(manager, "this$0");
                    qb.i_2.e(disposable, "$disposable");
                    List purchaseList;
                    PurchasedSkusResponse body;
                    List<String> skus;
                    // Purchases are built only when the response is non-null, a() holds, and both
                    // the body b and its sku list are non-null; if any check fails, gb.l_2.a is
                    // used instead.
                    if (response != null && response.a() && (body = (PurchasedSkusResponse) response.b) != null && (skus = body.getSkus()) != null) {
                        int size = skus.size();
                        ArrayList converted = new ArrayList<>(size);
                        purchaseList = converted;
                        for (int i = 0; i < size; i++) {
                            String sku = skus.get(i);
                            // Builds {"productId": sku} as the purchase's original JSON.
                            h5.r_2 json = new h5.r_2();
                            h5.o value;
                            // One purchase is built per sku, in list order; a null sku is stored
                            // as q_2.a instead of a string value.
                            if (sku == null) {
                                value = q_2.a;
                            } else {
                                value = new h5.s_2((Object) sku);
                            }
                            if (value == null) {
                                value = q_2.a;
                            }
                            json.a.put("productId", value);
                            String originalJson = json.toString();
                            // The signature is the empty string, and every purchase built here is
                            // wrapped with 3 as GooglePlayPurchase's second argument.
                            Purchase purchase = new Purchase(originalJson, "");
                            converted.add(new GooglePlayPurchase(purchase, 3));
                        }
                    } else {
                        purchaseList = gb.l_2.a;
                    }
                    ArrayList entries = new ArrayList<>();
                    for (BillingPurchase purchase : (List<BillingPurchase>) purchaseList) {
                        ProductEntry entry;
                        // Only GooglePlayPurchase items yield a ProductEntry of original JSON and
                        // signature. Other BillingPurchase types are skipped here but stay in
                        // purchaseList, which the callable also receives.
                        if (purchase instanceof GooglePlayPurchase) {
                            GooglePlayPurchase googlePurchase = (GooglePlayPurchase) purchase;
                            String originalJson = googlePurchase.purchase.a;
                            qb.i_2.d(originalJson, "it.purchase.originalJson");
                            String signature = googlePurchase.purchase.b;
                            qb.i_2.d(signature, "it.purchase.signature");
                            entry = new ProductEntry(originalJson, signature);
                        } else {
                            entry = null;
                        }
                        if (entry != null) {
                            entries.add(entry);
                        }
                    }
                    SavePurchasesCallable callable = new SavePurchasesCallable(manager, entries, purchaseList);
                    // The callable runs when the single is subscribed, through e(cb.a_2.c) and
                    // c(ha.a_2.a()), and the ma.a_2 handlers receive its success or error.
                    fa.q_2 single = new ua.d_2<>(callable).e(cb.a_2.c).c(ha.a_2.a());
                    ma.a_2.d_2 onSuccess = ma.a_2.c;
                    ma.a_2.f_2 onError = ma.a_2.d;
                    single.a(new oa.f_2<>(onSuccess, onError));
                    // The holder's a field holds the subscription that delivered this response. It
                    // is null if the caller has not stored it yet, and then nothing is disposed.
                    ia.c_2 current = (ia.c_2) disposable.a;
                    if (current != null) {
                        current.dispose();
                    }
                    return;
                }
        }
    }
}
