/*
 * Two store callbacks picked by kind. Kind 0 takes a SKU-details result. On a non-OK code it logs
 * and sets GENERAL_SERVER_ERROR. Otherwise it clears the store error and writes each detail's
 * price into purchaseToken of the catalog product with the same sku, adding a currency symbol when
 * the billing manager requires authorization. The other kind takes an AliPay result, moves catalog
 * products between AVAILABLE and PENDING_TRANSACTION according to its response code, and then sets
 * promoApplied to TRUE.
 */
package app.billing3;

import android.util.Log;

import billing.PurchaseService;

import app.billing5.AliPayPurchaseResult;
import app.billing5.BillingPurchase;
import app.billing5.BillingResponseCode;
import app.billing5.BillingSkuDetails;
import app.billing5.RenreriaSkuDetailsResult;

import java.util.Arrays;
import java.util.Currency;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

import product.Product;

public final class PurchaseUpdateConsumer implements io.reactivex.functions.Consumer<Object> {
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
                    RenreriaSkuDetailsResult detailsResult = (RenreriaSkuDetailsResult) result;
                    Intrinsics.checkNotNullParameter(manager, "this$0");
                    BillingResponseCode responseCode = detailsResult.getResponseCode();
                    Iterable skuDetailsList = detailsResult.getSkuDetails();
                    // A non-OK code skips the price loop entirely, so prices written by an earlier
                    // successful load stay as they were.
                    if (responseCode != BillingResponseCode.OK) {
                        Log.e("g", "Billing client error: " + responseCode);
                        manager.setStoreError(InitStatus.GENERAL_SERVER_ERROR);
                    } else {
                        manager.setStoreError(InitStatus.NO_ERROR);
                        for (BillingSkuDetails details : (Iterable<BillingSkuDetails>) skuDetailsList) {
                            // Find the catalog product with the same sku.
                            Iterator iterator = manager.productCatalog.products.iterator();
                            Object next;
                            Product candidate;
                            // The loop ends with next set to the first product whose sku equals
                            // the detail's sku, or to null when none does; details without a
                            // catalog match are skipped.
                            do {
                                if (!iterator.hasNext()) {
                                    next = null;
                                    break;
                                }
                                next = iterator.next();
                                candidate = (Product) next;
                            } while (!Intrinsics.areEqual(details.getSku(), candidate.sku));
                            Product product = (Product) next;
                            if (product != null) {
                                PurchaseService billingManager = manager.billingManager;
                                // billingManager is a late-initialized property; reading it before
                                // it is set throws here instead of continuing.
                                if (billingManager == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("billingManager");
                                    throw null;
                                }
                                // An unknown currency code makes Currency.getInstance throw.
                                // Otherwise the symbol is put before the price. Only the vendor's
                                // own server, which asks for authorization, sends bare prices.
                                if (billingManager.requiresAuthorization()) {
                                    String symbol = Currency.getInstance(details.getPriceCurrencyCode()).getSymbol();
                                    // Example: in a locale where the symbol for currency code
                                    // "EUR" is "€", a price of "4,99" is stored as "€4,99".
                                    product.purchaseToken = symbol + details.getPrice();
                                    continue;
                                }
                                product.purchaseToken = details.getPrice();
                            }
                        }
                    }
                    return;
                }
            default:
                {
                    StoreManager manager = store;
                    AliPayPurchaseResult payResult = (AliPayPurchaseResult) result;
                    Intrinsics.checkNotNullParameter(manager, "this$0");
                    // The response code must match one of the two listed strings exactly; any
                    // other code, including null, takes the else branch.
                    if (Arrays.asList(new String[]{"9000", "8000"}).contains(payResult.getResponseCode())) {
                        // Products accepted by IsPendingPredicate are reset to AVAILABLE before
                        // the result's own products are marked, so marks left by an earlier result
                        // can be cleared.
                        Iterator pendingIterator = kotlin.sequences.SequencesKt.filter(kotlin.collections.CollectionsKt.asSequence(manager.productCatalog.products), IsPendingPredicate.INSTANCE).iterator();
                        while (pendingIterator.hasNext()) {
                            Product product = (Product) pendingIterator.next();
                            product.state = available;
                        }
                        Iterator<BillingPurchase> iterator = payResult.getPurchases().iterator();
                        while (iterator.hasNext()) {
                            String sku = iterator.next().getSku();
                            Product product = manager.productCatalog.findProductBySku(sku);
                            // Only AVAILABLE products move to PENDING_TRANSACTION. A sku with no
                            // catalog product yields null, which never equals AVAILABLE, so
                            // product is not dereferenced.
                            if ((product == null ? null : product.state) == available) {
                                product.state = pending;
                            }
                        }
                    } else {
                        Iterator<BillingPurchase> iterator = payResult.getPurchases().iterator();
                        while (iterator.hasNext()) {
                            String sku = iterator.next().getSku();
                            Product product = manager.productCatalog.findProductBySku(sku);
                            // Undo path: products in this result that are pending go back to
                            // AVAILABLE, and other states are left alone.
                            if ((product == null ? null : product.state) == pending) {
                                product.state = available;
                            }
                        }
                    }
                    // This runs after either branch, so promoApplied becomes TRUE whatever the
                    // response code.
                    manager.promoApplied.setValue(Boolean.TRUE);
                    return;
                }
        }
    }
}
