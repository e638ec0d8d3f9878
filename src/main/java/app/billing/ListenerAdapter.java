package app.billing;

import app.ink.Notebook;
import app.ink.Page;
import app.listeners.BrowsePagesPresenter;
import billing2.BillingService;
import billing2.PlayBillingService;
import app.billing5.RenreriaSkuDetailsResult;
import books.BookCallback;

import com.renreria.bamboopapertab.controller.LibraryController;

import functions.ItemConsumer;
import functions.ItemFilter;
import product.Product;
import app.billing3.StoreManager;
import sync.TaskRunner;
import updates.PendingUpdate;

/**
 * The type of target depends on kind and on the interface method called.
 */
public final class ListenerAdapter implements TaskRunner.Task, BookCallback, ItemFilter, ItemConsumer {
    public final Object target;
    public final int kind;

    public ListenerAdapter(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object execute() {
        // Ignores kind and always clears the holder's cache.
        PageViewHolder holder = (PageViewHolder) this.target;
        holder.cache.clear();
        return null;
    }

    @Override
    public void accept(Object obj) {
        switch(this.kind) {
            case 0:
                StoreManager manager = (StoreManager) this.target;
                Boolean isAvailable = (Boolean) obj;
                // A null Boolean throws here. Store init is retried only when availability is
                // true.
                boolean available = isAvailable.booleanValue();
                if (available) {
                    manager.retryInit();
                }
                break;
            case 1:
                StoreManager storeManager = (StoreManager) this.target;
                PendingUpdate update = (PendingUpdate) obj;
                String sku = update.sku;
                Product product = storeManager.productCatalog.findProduct(sku);
                // An unknown sku gives a null product and state. The state change is then skipped,
                // since null never equals AVAILABLE.
                Product.ProductState state = product == null ? null : product.state;
                if(state == Product.ProductState.AVAILABLE) {
                    product.state = Product.ProductState.PENDING_TRANSACTION;
                }

                // Set whether or not the product's state changed.
                storeManager.promoApplied.setValue(Boolean.TRUE);
                break;
            default:
                BillingService service = (BillingService) this.target;
                RenreriaSkuDetailsResult skuResult = (RenreriaSkuDetailsResult) obj;
                service.statusSubject.onNext(skuResult);
        }
    }

    /**
     * Kind 1 adds the page and persists the whole book only on success. Other kinds forward
     * succeeded to the popup callback with selection 1.
     */
    @Override
    public void onResult(Object data, final boolean succeeded) {
        switch(this.kind) {
            case 1:
                BrowsePagesPresenter.BrowseActions actions = (BrowsePagesPresenter.BrowseActions) this.target;
                Page page = (Page) data;
                if(succeeded) {
                    actions.presenter.bookHolder.book.addPage(page);
                    BrowsePagesPresenter presenter = actions.presenter;
                    presenter.dataPersistence.updateBook(presenter.bookHolder.book, null);
                }
                break;
            default:
                LibraryController.BookItemListener listener = (LibraryController.BookItemListener) this.target;
                Notebook notebook = (Notebook) data;
                listener.controller.popupCallback.onBookChanged(1, notebook, succeeded);
        }
    }

    @Override
    public boolean test(Object obj) {
        // Ignores obj and kind; items pass only while restoring is false.
        PlayBillingService service = (PlayBillingService) this.target;
        boolean notRestoring = !service.restoring.get();
        return notRestoring;
    }
}
