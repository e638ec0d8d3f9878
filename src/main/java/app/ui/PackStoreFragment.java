/*
 * Supplies the pack tab of the store pager. The fragment builds one PackPagerAdapter on first use.
 * Its items are the catalog's pack templates, and each page's name, description and image come
 * from an XML list parsed in the constructor. bindItem pairs the template at a position with the
 * parsed entry at that same position, so the two lists must line up. Each product is looked up by
 * the pack's SKU.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.view.StorePageView;

import java.util.ArrayList;

import app.host.HostActivity;
import app.pack.Pack;
import app.store2.ProductCatalog;
import app.store2.StoreItem;
import app.store3.StoreSectionParser;
import product.Product;

public class PackStoreFragment extends StorePagerFragment {
    /**
     * Tab title string ids shared by every instance. The adapter constructor may overwrite the
     * first entry, and that change stays in this static array for the rest of the process.
     */
    public static int[] packTabTitles = new int[]{R.string.ga_screen_store_pro_pack_tab, R.string.ga_screen_store_creative_pack_tab, R.string.ga_screen_store_fineline_pack_tab};
    public PackStoreFragment.PackPagerAdapter packAdapter;

    public PackStoreFragment() {
    }

    @Override
    public final void onPageSelected(int position) {
        super.onPageSelected(position);
    }

    @Override
    public final PackStoreFragment.PackPagerAdapter createAdapter() {
        // Built once and then reused, so later calls return the same adapter with its already
        // parsed lists.
        if(this.packAdapter == null) {
            this.packAdapter = new PackStoreFragment.PackPagerAdapter((HostActivity)this.getActivity());
        }

        return this.packAdapter;
    }

    public static final class PackPagerAdapter extends StorePagerFragment.StorePagerAdapter {
        public ArrayList<StoreItem> packs;

        @Override
        public final boolean isProductAvailable() {
            return false;
        }

        @Override
        public final Product getProduct(Object item) {
            Pack pack = (Pack)item;
            return this.viewModel.productCatalog.findProductBySku(pack.sku);
        }

        @Override
        public final int getItemId(Object item) {
            return ((Pack)item).id;
        }

        @Override
        public final Object bindItem(StorePageView pageView, int position) {
            Pack pack = (Pack)this.items.get(position);
            // Uses the same position as items, so a parsed list shorter than the template list
            // would throw here.
            StoreItem packItem = this.packs.get(position);
            pageView.inflateDescription(R.layout.store_packs_description_view, packItem.getName(), packItem.getDescription());
            View previewItemView = pageView.inflatePreview(R.layout.store_packs_preview_view);

            ImageView imageView = (ImageView)previewItemView.findViewById(R.id.store_packs_image);

            this.sizePreviewImage(imageView);
            imageView.setImageDrawable(this.context.getResources().getDrawable(packItem.getImageResId()));
            return pack;
        }

        public PackPagerAdapter(HostActivity activity) {
            super(activity);
            this.items = this.viewModel.productCatalog.packTemplates;
            StoreSectionParser parser = new StoreSectionParser();
            parser.storeItemsEnabled = false;
            // The pro pack listed is the one the catalog sells, as on the phone's store list.
            ProductCatalog catalog = this.viewModel.productCatalog;
            // Is true only when the SKU mapped from the pack_pro id resolves to a catalog product.
            parser.proStyles = catalog.findProductBySku(catalog.getSkuById(R.id.pack_pro)) != null;
            this.packs = (ArrayList)parser.parseResource(R.xml.store_items_pack, activity);
            // When the first template is the pro-styles pack, the first tab gets the reduced
            // title. This reads element 0, so items must not be empty.
            if(((Pack)this.items.get(0)).id == R.id.pack_pro_styles) {
                PackStoreFragment.packTabTitles[0] = R.string.ga_screen_store_pro_pack_reduced_tab;
            }

        }
    }
}
