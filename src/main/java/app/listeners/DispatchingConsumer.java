/*
 * RxJava Consumer whose behaviour depends on kind; it casts both the target and the accepted value
 * to match that kind. Kind 0 logs a page export error and calls the target OnShowListener with a
 * null dialog. Kind 1 disposes the Disposable held in a Kotlin ObjectRef. Any other kind merges a
 * purchase result into a BillingService's cached purchases and republishes the whole cache.
 */
package app.listeners;

import android.content.DialogInterface;
import android.util.Log;

import app.billing5.BillingPurchase;
import app.billing5.BillingResponseCode;
import app.billing5.RenreriaPurchaseResult;
import billing2.BillingService;

import java.util.Iterator;

public final class DispatchingConsumer implements io.reactivex.functions.Consumer {
    public final int kind;
    public final Object target;

    public DispatchingConsumer(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object obj) {
        boolean found;
        switch (kind) {
            case 0: {
                DialogInterface.OnShowListener listener = (DialogInterface.OnShowListener) target;
                Throwable error = (Throwable) obj;
                Log.e("ToolsController", "Page export failed!", error);
                listener.onShow(null);
                return;
            }
            case 1: {
                // The holder's element is read only when the error arrives, so a Disposable stored
                // after this consumer was built is still found; an empty holder does nothing.
                kotlin.jvm.internal.Ref.ObjectRef disposableHolder = (kotlin.jvm.internal.Ref.ObjectRef) target;
                Throwable error = (Throwable) obj;
                io.reactivex.disposables.Disposable disposable = (io.reactivex.disposables.Disposable) disposableHolder.element;
                if (disposable != null) {
                    disposable.dispose();
                }
                return;
            }
            default:
                BillingService billingService = (BillingService) target;
                RenreriaPurchaseResult purchaseResult = (RenreriaPurchaseResult) obj;
                BillingResponseCode responseCode = purchaseResult.getResponseCode();
                Iterable<BillingPurchase> purchases = purchaseResult.getPurchases();
                // Only a response code with ordinal 1 updates and republishes the cache; results
                // with any other code are ignored.
                if (responseCode.ordinal() == 1) {
                    // Add every purchase that is not cached yet (same SKU and token)
                    for (BillingPurchase purchase : purchases) {
                        // The cache is scanned in full for each incoming purchase, so the cost is
                        // purchases times cached items. A purchase counts as already known only
                        // when both SKU and token match, compared null-safely by
                        // Intrinsics.areEqual.
                        Iterator iterator = billingService.getCachedItems().iterator();
                        while (true) {
                            if (!iterator.hasNext()) {
                                found = false;
                                break;
                            } else {
                                BillingPurchase cachedPurchase = (BillingPurchase) iterator.next();
                                if (kotlin.jvm.internal.Intrinsics.areEqual(purchase.getSku(), cachedPurchase.getSku()) && kotlin.jvm.internal.Intrinsics.areEqual(purchase.getPurchaseToken(), cachedPurchase.getPurchaseToken())) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (!found) {
                            // Because new purchases are appended during the loop, a duplicate
                            // later in the same batch matches the copy just added and is skipped.
                            billingService.getCachedItems().add(purchase);
                        }
                    }
                    // The whole cache is sent, not just the new purchases, with the original
                    // response code; the cast assumes getCachedItems returns a List.
                    billingService.getUserSubject().onNext(new RenreriaPurchaseResult(responseCode, (java.util.List) billingService.getCachedItems()));
                    return;
                }
                return;
        }
    }
}
