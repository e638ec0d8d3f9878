/*
 * Result and error callbacks selected by kind, each casting target to the type its branch needs.
 * Kind 0 applies a PurchaseResult to the StoreManager catalog. It resets every product to
 * AVAILABLE, applies each purchase to its product and, for pack skus, to the pack's items, and
 * derives pack product states. It then marks packs with unlocked items UNAVAILABLE and publishes a
 * ConnectionState. On error, kinds 1 and 2 finish the export or print activity, and kind 3
 * disposes a held subscription. Any other kind forwards an AliPay result to the BillingService.
 */
package app.billing3;

import android.app.Activity;

import androidx.lifecycle.r_2;

import app.billing5.AliPayPurchaseResult;
import app.billing5.BillingPurchase;
import billingmodel.PurchaseResult;

import com.renreria.bamboopapertab.intent.export.ExportToGalleryActivity;
import com.renreria.bamboopapertab.intent.export.PrintActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import packs.Pack;

import product.Product;

import app.billing2.PurchaseManager;

import qb.s_2;

import billing2.BillingService;

import wb.f_2$a;

public final class StoreEventConsumer implements ka.c_2 {
    public final int kind;
    public final Object target;

    public StoreEventConsumer(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object result) {
        switch (kind) {
            case 0:
                {
                    StoreManager manager = (StoreManager) target;
                    PurchaseResult purchaseResult = (PurchaseResult) result;
                    qb.i_2.e(manager, "this$0");
                    Iterable purchases = purchaseResult.purchases;
                    Product.ProductState available = Product.ProductState.AVAILABLE;
                    // Every product starts from AVAILABLE on each result, so states from a
                    // previous result are dropped unless a purchase below sets them again.
                    for (Product product : (ArrayList<Product>) manager.productCatalog.products) {
                        manager.setIfChanged(product, available);
                    }
                    for (BillingPurchase purchase : (Iterable<BillingPurchase>) purchases) {
                        // The product matching the purchase's sku gets its status through
                        // setProductState first; the pack handling below may change it again.
                        manager.setProductState(purchase.getSku(), purchase.getStatus());
                        ArrayList packList = manager.productCatalog.packs;
                        // Whether the purchased sku is the sku of a pack.
                        int isPackSku;
                        found: {
                            notFound: {
                                // An empty pack list skips the search and leaves isPackSku at 0;
                                // otherwise the scan stops at the first pack whose sku equals the
                                // purchase's sku.
                                if (!(packList instanceof Collection) || !packList.isEmpty()) {
                                    Iterator packIterator = packList.iterator();
                                    do {
                                        if (!packIterator.hasNext()) {
                                            break notFound;
                                        }
                                    } while (!qb.i_2.a(((Pack) packIterator.next()).sku, purchase.getSku()));
                                    isPackSku = 1;
                                    break found;
                                }
                            }
                            isPackSku = 0;
                        }
                        if (isPackSku != 0) {
                            String sku = purchase.getSku();
                            int status = purchase.getStatus();
                            // If findPack returns null, the item update is skipped, but the
                            // pack-product step below still runs.
                            Pack pack = manager.productCatalog.findPack(sku);
                            if (pack != null) {
                                Iterable items = pack.items();
                                ArrayList list = new ArrayList<>();
                                for (String item : (Iterable<String>) items) {
                                    // Item names without a catalog product are dropped.
                                    Product product = manager.productCatalog.findProduct(item);
                                    if (product != null) {
                                        list.add(product);
                                    }
                                }
                                for (Product product : (ArrayList<Product>) list) {
                                    // Status 3 sets PURCHASED; status 1 or 2 turns an AVAILABLE
                                    // item into UNAVAILABLE_PENDING_RELATED_ITEMS; anything else
                                    // keeps the item's current state. Example: status 2 on an
                                    // AVAILABLE item gives UNAVAILABLE_PENDING_RELATED_ITEMS,
                                    // while status 2 on a PURCHASED item leaves it PURCHASED.
                                    manager.setIfChanged(product,
                                            status == 3 ? Product.ProductState.PURCHASED
                                            : (status != 1 && status != 2 ? 0 : 1) != 0 && product.state == available
                                            ? Product.ProductState.UNAVAILABLE_PENDING_RELATED_ITEMS : product.state);
                                }
                            }
                            String packSku = purchase.getSku();
                            int packStatus = purchase.getStatus();
                            // Packs accepted by SkuMatchPredicate for this sku are mapped to
                            // products by ProductFetcher and passed through wb.m_2.a. Each
                            // resulting product gets resolveState assigned directly, not through
                            // setIfChanged.
                            wb.f_2 matchingPacks = wb.n_2.t(gb.j_2.w(manager.productCatalog.packs), new SkuMatchPredicate(packSku));
                            ProductFetcher fetcher = new ProductFetcher(manager);
                            wb.f_2 packProducts = wb.n_2.t(new wb.o<>(matchingPacks, fetcher), wb.m_2.a);
                            f_2$a productIterator = new f_2$a(packProducts);
                            while (productIterator.hasNext()) {
                                Product product = (Product) productIterator.next();
                                Product.ProductState state = StoreManager.resolveState(product, packStatus);
                                qb.i_2.e(state, "<set-?>");
                                product.state = state;
                            }
                        }
                    }
                    ArrayList packList = manager.productCatalog.packs;
                    // A second pass over all purchases starts only after the first loop has
                    // finished. It selects packs with HasSkuPredicate and sets their products to
                    // the resolved state through setIfChanged.
                    for (BillingPurchase purchase : (Iterable<BillingPurchase>) purchases) {
                        wb.f_2 matchingPacks = wb.n_2.s(gb.j_2.w(packList), new HasSkuPredicate(purchase));
                        PackToProduct toProduct = new PackToProduct(manager);
                        wb.f_2 packProducts = wb.n_2.t(new wb.o<>(matchingPacks, toProduct), wb.m_2.a);
                        f_2$a productIterator = new f_2$a(packProducts);
                        while (productIterator.hasNext()) {
                            Product product = (Product) productIterator.next();
                            manager.setIfChanged(product, StoreManager.resolveState(product, purchase.getStatus()));
                        }
                    }
                    // This runs after all purchases are applied. For each pack
                    // IsAvailablePredicate accepts, any item unlocked in shared preferences marks
                    // the pack's own product UNAVAILABLE, overriding the state set above.
                    wb.f_2 availablePacks = wb.n_2.s(gb.j_2.w(manager.productCatalog.packs), new IsAvailablePredicate(manager));
                    f_2$a packIterator = new f_2$a(availablePacks);
                    while (packIterator.hasNext()) {
                        Pack pack = (Pack) packIterator.next();
                        for (String packItem : pack.items()) {
                            Boolean unlocked = manager.sharedPreferences.getIfProductUnlocked(packItem);
                            qb.i_2.d(unlocked, "sharedPreferences.getIfProductUnlocked(packItem)");
                            if (unlocked) {
                                Product product = manager.productCatalog.findProduct(pack.sku);
                                if (product == null) {
                                    // A pack sku with no catalog product is skipped here. The
                                    // remaining items are still checked, though they can only set
                                    // the same state.
                                    continue;
                                }
                                product.state = Product.ProductState.UNAVAILABLE;
                            }
                        }
                    }
                    r_2<StoreManager.ConnectionState> connectionState = manager.connectionState;
                    int ordinal = purchaseResult.responseCode.ordinal();
                    // Same ordinal mapping as in the purchase-flow callback: 0 to DISCONNECTED, 1
                    // to OK, others to ERROR.
                    connectionState.l(ordinal != 0 ? ordinal != 1 ? StoreManager.ConnectionState.ERROR : StoreManager.ConnectionState.OK : StoreManager.ConnectionState.DISCONNECTED);
                    return;
                }
            case 1:
                {
                    Activity activity = (ExportToGalleryActivity) target;
                    Throwable error = (Throwable) result;
                    int requestCode = ExportToGalleryActivity.REQUEST_CODE;
                    qb.i_2.e(activity, "this$0");
                    // Result code 3 reports the export error to the caller; the Throwable itself
                    // is not passed on.
                    activity.setResult(3);
                    activity.finish();
                    return;
                }
            case 2:
                {
                    Activity activity = (PrintActivity) target;
                    Throwable error = (Throwable) result;
                    int requestCode = PrintActivity.REQUEST_CODE;
                    qb.i_2.e(activity, "this$0");
                    // Result code 4 reports the print error, again without the error details.
                    activity.setResult(4);
                    activity.finish();
                    return;
                }
            case 3:
                {
                    s_2 disposable = (s_2) target;
                    Throwable error = (Throwable) result;
                    int requestCode = PurchaseManager.REQUEST_CODE;
                    qb.i_2.e(disposable, "$disposable");
                    // On error, the subscription in the shared holder is disposed; a null value
                    // means nothing was stored yet.
                    ia.c_2 current = (ia.c_2) disposable.a;
                    if (current != null) {
                        current.dispose();
                    }
                    return;
                }
            default:
                {
                    BillingService service = (BillingService) target;
                    AliPayPurchaseResult payResult = (AliPayPurchaseResult) result;
                    vb.g_2<Object>[] properties = BillingService.delegatedProperties;
                    qb.i_2.e(service, "this$0");
                    // The AliPay result is passed to payResults through b.
                    service.payResults.b(payResult);
                    return;
                }
        }
    }
}
