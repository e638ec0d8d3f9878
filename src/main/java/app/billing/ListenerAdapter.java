/*
 * Routes Rx consumer events, predicate checks and result callbacks to a target chosen at
 * construction. accept and onResult branch on kind, and test ignores it. Each branch casts target
 * and its input to its own types, so a kind paired with the wrong target throws
 * ClassCastException. Kind 1 expects a StoreManager in accept but a BrowseActions in onResult, so
 * one instance suits only one of those methods.
 */
package app.billing;

import app.ink.Notebook;
import app.ink.Page;
import app.listeners.BrowsePagesPresenter;
import billing2.BillingService;
import app.billing5.BillingPurchase;
import app.billing5.RenreriaSkuDetailsResult;
import app.storage.ResultCallback;

import com.renreria.bamboopapertab.controller.LibraryController;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import product.Product;
import app.billing3.StoreManager;

public final class ListenerAdapter implements ResultCallback, Predicate<Object>, Consumer<Object> {
    public final Object target;
    public final int kind;

    public ListenerAdapter(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void accept(Object obj) {
        switch(this.kind) {
            // Kind 0 retries store initialisation only when the emitted value is true. A null
            // value throws when unboxed.
            case 0:
                StoreManager manager = (StoreManager) this.target;
                Boolean isAvailable = (Boolean) obj;
                boolean available = isAvailable.booleanValue();
                if (available) {
                    manager.retryInit();
                }
                break;
            // Kind 1 finds the product by the purchase's SKU. Only an AVAILABLE product moves to
            // PENDING_TRANSACTION. A missing product, or one in any other state, is left
            // unchanged.
            case 1:
                StoreManager storeManager = (StoreManager) this.target;
                BillingPurchase update = (BillingPurchase) obj;
                String sku = update.getSku();
                Product product = storeManager.productCatalog.findProductBySku(sku);
                Product.ProductState state = product == null ? null : product.state;
                if(state == Product.ProductState.AVAILABLE) {
                    product.state = Product.ProductState.PENDING_TRANSACTION;
                }

                // The promo flag is set to true for every purchase update, whether or not a
                // product was found or changed.
                storeManager.promoApplied.setValue(Boolean.TRUE);
                break;
            // Every other kind pushes the SKU details result into the service's account subject.
            default:
                BillingService service = (BillingService) this.target;
                RenreriaSkuDetailsResult skuResult = (RenreriaSkuDetailsResult) obj;
                service.getAccountSubject().onNext(skuResult);
        }
    }

    /**
     * Kind 1 makes the created page the last viewed one and saves the book state only on success. Other kinds forward
     * succeeded to the popup callback with selection 1.
     */
    @Override
    public void onResult(Object data, final boolean succeeded) {
        switch(this.kind) {
            case 1:
                BrowsePagesPresenter.BrowseActions actions = (BrowsePagesPresenter.BrowseActions) this.target;
                Page page = (Page) data;
                if(succeeded) {
                    // The last viewed page is set before saving, so the saved book state includes
                    // the new page.
                    actions.getPresenter().controller.book.setLastViewedPage(page);
                    BrowsePagesPresenter presenter = actions.getPresenter();
                    presenter.dataPersistence.saveBookState(presenter.controller.book, null);
                }
                break;
            default:
                LibraryController.BookItemListener listener = (LibraryController.BookItemListener) this.target;
                Notebook notebook = (Notebook) data;
                // This runs on both success and failure, so the popup callback must handle false.
                listener.controller.popupCallback.onBookChanged(1, notebook, succeeded);
        }
    }

    @Override
    public boolean test(Object obj) {
        // Passes an event only while the handler's restoring flag reads false. The flag is read
        // again on each call.
        billing2.PurchaseHandler service = (billing2.PurchaseHandler) this.target;
        boolean notRestoring = !service.restoring.get();
        return notRestoring;
    }
}
