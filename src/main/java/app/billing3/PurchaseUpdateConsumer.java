package app.billing3;

import android.util.Log;

import androidx.navigation.s_2;

import billing.PurchaseService;

import app.billing5.AliPayPurchaseResult;
import app.billing5.BillingPurchase;
import app.billing5.BillingResponseCode;
import app.billing5.BillingSkuDetails;
import billingmodel.SkuDetailsResult;

import java.util.Currency;
import java.util.Iterator;

import product.Product;

import wb.f_2$a;

/**
 * kind 0 takes a SkuDetailsResult and copies prices onto catalog products. Any other value takes
 * an AliPayPurchaseResult and updates pending states.
 */
public final class PurchaseUpdateConsumer implements ka.c_2 {
    public final int kind;
    public final StoreManager store;

    public PurchaseUpdateConsumer(StoreManager store, int kind) {
        this.kind = kind;
        this.store = store;
    }

    @Override
    public final void accept(Object result) {
        Product.ProductState pending = Product.ProductState.PENDING_TRANSACTION;
        Product.ProductState available = Product.ProductState.AVAILABLE;
        switch (kind) {
            case 0:
                {
                    StoreManager manager = store;
                    SkuDetailsResult detailsResult = (SkuDetailsResult) result;
                    qb.i_2.e(manager, "this$0");
                    BillingResponseCode responseCode = detailsResult.responseCode;
                    Iterable skuDetailsList = detailsResult.skuDetails;
                    // Any non-OK code sets the general server error and leaves every price as it
                    // was.
                    if (responseCode != BillingResponseCode.OK) {
                        Log.e("g", qb.i_2.j(responseCode, "Billing client error: "));
                        StoreManager.setStoreError(manager.storeError, StoreError.GENERAL_SERVER_ERROR);
                    } else {
                        StoreManager.setStoreError(manager.storeError, StoreError.NO_ERROR);
                        for (BillingSkuDetails details : (Iterable<BillingSkuDetails>) skuDetailsList) {
                            // Find the catalog product with the same sku.
                            Iterator iterator = manager.productCatalog.products.iterator();
                            Object next;
                            Product candidate;
                            // This is a linear search. next stays null when no product has this
                            // sku, and those details are skipped. If several products share the
                            // sku, the first one wins.
                            do {
                                if (!iterator.hasNext()) {
                                    next = null;
                                    break;
                                }
                                next = iterator.next();
                                candidate = (Product) next;
                            } while (!qb.i_2.a(details.getSku(), candidate.sku));
                            Product product = (Product) next;
                            if (product != null) {
                                PurchaseService billingManager = manager.billingManager;
                                // This path never returns normally. Products priced earlier in the
                                // loop keep their new price.
                                if (billingManager == null) {
                                    qb.i_2.l("billingManager");
                                    throw null;
                                }
                                // An unknown currency code makes Currency.getInstance throw.
                                // Otherwise the symbol is combined with the price through
                                // qb.i_2.j.
                                if (billingManager.needsCurrencySymbol()) {
                                    String symbol = Currency.getInstance(details.getPriceCurrencyCode()).getSymbol();
                                    product.price = qb.i_2.j(details.getPrice(), symbol);
                                    continue;
                                }
                                product.price = details.getPrice();
                            }
                        }
                    }
                    return;
                }
            default:
                {
                    StoreManager manager = store;
                    AliPayPurchaseResult payResult = (AliPayPurchaseResult) result;
                    qb.i_2.e(manager, "this$0");
                    // Codes "9000" and "8000" count as success. Every pending product is first
                    // reset to AVAILABLE, so only this result's skus end up pending.
                    if (s_2.k(new String[]{"9000", "8000"}).contains(payResult.resultCode)) {
                        wb.f_2 pendingProducts = wb.n_2.s(gb.j_2.w(manager.productCatalog.products), IsPendingPredicate.INSTANCE);
                        f_2$a pendingIterator = new f_2$a(pendingProducts);
                        while (pendingIterator.hasNext()) {
                            Product product = (Product) pendingIterator.next();
                            product.state = available;
                        }
                        Iterator<BillingPurchase> iterator = payResult.purchases.iterator();
                        while (iterator.hasNext()) {
                            String sku = iterator.next().getSku();
                            Product product = manager.productCatalog.findProduct(sku);
                            // Unknown skus, and products in any state other than AVAILABLE, are
                            // left untouched.
                            if ((product == null ? null : product.state) == available) {
                                product.state = pending;
                            }
                        }
                    } else {
                        // Any other code moves only this result's pending products back to
                        // AVAILABLE.
                        Iterator<BillingPurchase> iterator = payResult.purchases.iterator();
                        while (iterator.hasNext()) {
                            String sku = iterator.next().getSku();
                            Product product = manager.productCatalog.findProduct(sku);
                            if ((product == null ? null : product.state) == pending) {
                                product.state = available;
                            }
                        }
                    }
                    // This is posted in both branches, even when no state changed.
                    manager.productsChanged.l(Boolean.TRUE);
                    return;
                }
        }
    }
}
