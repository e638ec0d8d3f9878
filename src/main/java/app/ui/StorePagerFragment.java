/*
 * Serves as the base for store screens that page through products in a ViewPager with an underline
 * indicator. Subclasses supply the adapter. The adapter base class binds each page's purchase
 * status from StoreManager's product catalog and tags every page view with its item id, so pages
 * can be found again for removal, matching and refresh. The fragment also tracks scroll state:
 * after a settle lands on the first or last page, the pager stays disabled until scrolling is idle
 * again.
 */
package app.ui;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.UnderlinePageIndicator;
import com.renreria.bamboopapertab.view.ExtendedViewPager;
import com.renreria.bamboopapertab.view.StoreButton;
import com.renreria.bamboopapertab.view.StorePageView;

import java.util.ArrayList;

import app.billing3.StoreManager;
import app.device.ResourceUtils;
import app.host.HostActivity;
import app.store2.ProductCatalog;
import app.ui2.ActionClickListener;
import app.ui2.MultiScreenObserver;
import app.ui2.ScreenStateObserver;
import product.Product;

public abstract class StorePagerFragment extends Fragment implements ViewPager.OnPageChangeListener {
    public ExtendedViewPager pager;
    /**
     * Holds the last ViewPager scroll state: 0 for idle, 1 for dragging, 2 for settling.
     */
    public int scrollState;
    public String tag;

    public abstract PagerAdapter createAdapter();

    @Override // androidx.fragment.app.Fragment
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String str = null;
        // Both arguments are optional; without them, tag stays null and no type is checked.
        this.tag = getArguments() != null ? getArguments().getString("arg.key.tag") : null;
        if (getArguments() != null) {
            str = getArguments().getString("arg.key.type");
        }

        if (str != null) {
            // Fails on an unknown product type name.
            Product.ProductType.valueOf(str);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override // androidx.fragment.app.Fragment
    public final void onDetach() {
        super.onDetach();
    }

    /**
     * No per-frame work is needed; only state changes and selection matter here.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        // Once scrolling is idle, the pager is enabled again, undoing any lock set in
        // onPageSelected.
        if (state == 0) {
            this.pager.setEnabled(true);
        }
        this.scrollState = state;
    }

    @Override
    public void onPageSelected(int position) {
        this.pager.setEnabled(true);
        // Locks only when a settle lands on either end; e.g. with 4 pages, settling on index 3 or
        // 0 disables the pager, but index 1 or 2 does not.
        if (this.scrollState == 2) {
            if (pager.getCurrentItem() == this.pager.getAdapter().getCount() - 1) {
                this.pager.setEnabled(false);
            } else if (this.pager.getCurrentItem() == 0) {
                this.pager.setEnabled(false);
            }
        }
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.store_pager_view, viewGroup, false);
        this.pager = (ExtendedViewPager) inflate.findViewById(R.id.store_view_pager);
        this.pager.setTag(this.tag);
        // A fresh adapter comes from createAdapter each time the view is created.
        this.pager.setAdapter(createAdapter());
        UnderlinePageIndicator underlinePageIndicator = (UnderlinePageIndicator) inflate.findViewById(R.id.store_page_indicator);
        underlinePageIndicator.setViewPager(this.pager);
        // Page events reach this fragment through the indicator rather than by registering on the
        // pager directly.
        underlinePageIndicator.setOnPageChangeListener(this);
        return inflate;
    }

    /**
     * Adapter base whose pages are StorePageView instances keyed by the item object itself. The
     * view for an item is found by an Integer tag holding getItemId, so ids must be distinct
     * across items. The subclass must fill items before the pager asks for the count.
     */
    public abstract static class StorePagerAdapter<T> extends PagerAdapter {
        public HostActivity context;
        public ArrayList<T> items;
        public StoreManager viewModel;
        /**
         * SKU of the last purchase started from a page; StorePurchaseClickListener sets it.
         */
        public String productId;
        public StorePagerAdapter(HostActivity activity) {
            context = activity;

            // Obtains the store manager for the activity and observes its connection and purchase
            // streams with the activity as owner.
            viewModel = StoreManager.getInstance(activity);

            viewModel.connectionState.observe(activity, new MultiScreenObserver(this, 6));

            viewModel.purchaseResult.observe(activity, new ScreenStateObserver(this, 6));
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // Finds the page by its id tag instead of keeping a reference; if the page is already
            // gone, nothing happens.
            View focusedView = container.findViewWithTag(Integer.valueOf(getItemId(object)));
            if (focusedView != null) {
                container.removeView(focusedView);
            }
        }

        @Override
        public final int getCount() {
            return this.items.size();
        }

        @Override
        public final int getItemPosition(Object object) {
            // An item missing from the list gives -1, which is the value of
            // PagerAdapter.POSITION_UNCHANGED.
            return this.items.indexOf(object);
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            StorePageView storePageView = new StorePageView(this.context);
            // The subclass binds the page and returns the item, which becomes the key object that
            // ViewPager passes back to isViewFromObject and destroyItem.
            T item = bindItem(storePageView, position);
            storePageView.setTag(Integer.valueOf(getItemId(item)));
            // Status is bound only for items that have a product; other pages keep whatever
            // bindItem set.
            if (getProduct(item) != null) {
                bindPageStatus(storePageView, item);
            }
            container.addView(storePageView);
            return item;
        }

        @Override
        public final boolean isViewFromObject(View inflate, Object object) {
            // Matches a view to its key by comparing the Integer tag with the item's id.
            return ((Integer) inflate.getTag()).intValue() == getItemId(object);
        }

        public boolean isProductAvailable() {
            // Looks up the pro pack by its SKU in the catalog; a missing SKU or product counts as
            // not available.
            ProductCatalog productCatalog = viewModel.productCatalog;
            Product proPackProduct = productCatalog.proPackSku != null ? productCatalog.findProductBySku(productCatalog.proPackSku) : null;
            Product.ProductState proPackState = proPackProduct != null ? proPackProduct.state : null;
            // A pack pending related items also counts as available here.
            return proPackState == Product.ProductState.AVAILABLE || proPackState == Product.ProductState.UNAVAILABLE_PENDING_RELATED_ITEMS;
        }

        public final void sizePreviewImage(ImageView imageView) {
            // The target size comes from a fraction resource; existing layout params are edited in
            // place so their other fields are kept.
            Point previewSize = ResourceUtils.getStorePreviewSize(this.context, R.id.store_preview_image_size_fraction);
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();

            if (layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(previewSize.x, previewSize.y);
            } else {
                layoutParams.width = previewSize.x;
                layoutParams.height = previewSize.y;
            }
            imageView.setLayoutParams(layoutParams);
        }

        /**
         * Binds the product status again on every page that is shown, after the products changed.
         */
        public final void refreshProducts() {
            // The subclass fills items after this constructor has started observing.
            if (this.items == null) {
                return;
            }
            // Searches the whole window rather than only the pager, since pages are found by id
            // tag; a tagged view of another type is skipped by the instanceof check.
            View root = this.context.getWindow().getDecorView();
            for (T item : this.items) {
                View page = root.findViewWithTag(Integer.valueOf(getItemId(item)));
                if (page instanceof StorePageView && getProduct(item) != null) {
                    bindPageStatus((StorePageView) page, item);
                }
            }
        }

        public final void bindPageStatus(StorePageView storePageView, T item) {
            StoreButton statusButtons = storePageView.getStatusButtons();
            Product product = getProduct(item);
            // Pack availability is read before the product checks and passed to the buttons for
            // both purchasable states.
            boolean isProPackAvailable = isProductAvailable();

            if (product == null) {
                statusButtons.setNonPurchasableStatus(Product.ProductState.UNAVAILABLE);
                return;
            }
            // Pending related items: show the details and always replace the click listener with
            // the action listener.
            if (product.state == Product.ProductState.UNAVAILABLE_PENDING_RELATED_ITEMS) {
                statusButtons.setStatusDetails(product.state, product.purchaseToken, isProPackAvailable);
                statusButtons.setClickListeners(new ActionClickListener(this, 5));
                return;
            }
            // Any other state that is not AVAILABLE is shown as not purchasable, and the listener
            // is left unchanged.
            if (product.state != Product.ProductState.AVAILABLE) {
                statusButtons.setNonPurchasableStatus(product.state);
                return;
            }
            statusButtons.setStatusDetails(product.state, product.purchaseToken, isProPackAvailable);
            // The purchase listener is attached only once; later refreshes keep the existing one,
            // which holds the product from the first bind.
            if (!statusButtons.hasOnClickListeners()) {
                statusButtons.setClickListeners(new StorePurchaseClickListener(this, product));
            }
        }

        public abstract Product getProduct(T item);

        public abstract int getItemId(Object item);

        public abstract T bindItem(StorePageView storePageView, int position);
    }
}
