/*
 * Drives the tool tab of the store pager. A ToolPagerAdapter, built on first use, takes the tool
 * groups from the style toolset of the application's ToolManager service and sorts them. It binds
 * each group to a page showing its name, a description and a preview image. Descriptions, preview
 * image ids and catalog products are all looked up by the group's tool group id.
 */
package app.ui;

import android.content.res.Resources;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.view.StorePageView;

import java.util.Collections;

import app.brush.config.ToolsetLoader;
import app.brush.config.ToolSet;
import app.device.ResourceUtils;
import app.host.HostActivity;
import product.Product;

public class ToolStoreFragment extends StorePagerFragment {
    public static final int DEFAULT_INDEX = 0;
    public ToolStoreFragment.ToolPagerAdapter toolAdapter;

    public ToolStoreFragment() {
    }

    @Override
    public final void onPageSelected(int position) {
        super.onPageSelected(position);
    }

    @Override
    public final ToolStoreFragment.ToolPagerAdapter createAdapter() {
        // Only the first call builds the adapter, so sorting and resource loading happen once per
        // fragment.
        if(this.toolAdapter == null) {
            this.toolAdapter = new ToolStoreFragment.ToolPagerAdapter((HostActivity)this.getActivity());
        }

        return this.toolAdapter;
    }

    public static final class ToolPagerAdapter extends StorePagerFragment.StorePagerAdapter {
        public SparseArray<String> descriptions;
        public SparseIntArray previewImages;

        @Override
        public final Product getProduct(Object item) {
            ToolSet.ToolGroup group = (ToolSet.ToolGroup)item;
            return this.viewModel.productCatalog.findProductById(group.toolGroupId);
        }

        @Override
        public final int getItemId(Object item) {
            return ((ToolSet.ToolGroup)item).toolGroupId;
        }

        @Override
        public final Object bindItem(StorePageView pageView, int position) {
            ToolSet.ToolGroup toolGroup = (ToolSet.ToolGroup)this.items.get(position);
            Resources resources = this.context.getResources();
            pageView.inflateDescription(R.layout.store_tools_description_view, toolGroup.name, this.descriptions.get(toolGroup.toolGroupId));
            View previewItemView = pageView.inflatePreview(R.layout.store_tools_preview_view);

            ImageView imageView = (ImageView)previewItemView.findViewById(R.id.store_tools_preview_image);

            this.sizePreviewImage(imageView);
            // SparseIntArray.get returns 0 for an unmapped group id, so every group needs an entry
            // in the preview image mapping.
            imageView.setImageDrawable(resources.getDrawable(this.previewImages.get(toolGroup.toolGroupId)));
            return toolGroup;
        }

        public ToolPagerAdapter(HostActivity activity) {
            super(activity);
            // The service name is looked up on the application context, and whatever it returns is
            // cast to ToolsetLoader.
            ToolSet toolSet = ((ToolsetLoader)activity.getApplicationContext().getSystemService("ToolManager")).getToolset().style;
            // Sorts the toolset's own list in place, and items then refers to that same list, so
            // the toolset keeps this order afterwards.
            Collections.sort(toolSet.groups, ToolSet.groupComparator);
            this.items = toolSet.groups;
            Resources descriptionResources = activity.getResources();
            int[] descriptionMapping = ResourceUtils.getResourceIdArray(descriptionResources, R.array.store_tool_description_mapping);
            // The first two ids of the mapping array are passed to the builder. bindItem then
            // reads the result by tool group id.
            this.descriptions = ResourceUtils.buildStringSparseArray(descriptionResources, descriptionMapping[0], descriptionMapping[1], true);
            Resources previewImageResources = activity.getResources();
            int[] previewImageMapping = ResourceUtils.getResourceIdArray(previewImageResources, R.array.store_tool_preview_image_mapping);
            // Maps tool group ids to the drawable ids that bindItem loads as preview images.
            this.previewImages = ResourceUtils.buildIntSparseArray(previewImageResources, previewImageMapping[0], previewImageMapping[1], true, true);
        }
    }
}
