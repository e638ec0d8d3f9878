/*
 * Builds the tool group icons for a tool grid from the given list. Each icon is marked activated
 * when the product catalog lists its group as free or purchased. Every icon carries its ToolGroup
 * in a keyed tag and has no click listener of its own.
 */
package app.style.preview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.view.AdaptableGrid;

import java.util.ArrayList;
import java.util.List;

import app.brush.config.ToolSet;
import app.store2.ProductCatalog;
import product.Product;

public final class ToolGroupAdapter extends AdaptableGrid.ItemViewAdapter {
    public final LayoutInflater inflater;
    public List<ToolSet.ToolGroup> items;
    public ProductCatalog catalog;

    public ToolGroupAdapter(Context context, ProductCatalog catalog, ArrayList tools) {
        super();
        this.inflater = LayoutInflater.from(context);
        this.items = tools;
        this.catalog = catalog;
    }

    @Override
    public final View getItemView(int position, View convertView, ViewGroup parent) {
        parent.getContext();
        // Inflating without a parent yields no layout params, so wrap_content params (-2) are set
        // right after.
        ImageView toolGroupItem = (ImageView) this.inflater.inflate(R.layout.tools_menu_item, null);
        ToolSet.ToolGroup toolGroup = this.items.get(position);
        toolGroupItem.setImageResource(toolGroup.resId);
        toolGroupItem.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
        boolean isActive = false;
        // A null result from findProductById leaves the icon inactive as well.
        Product product = this.catalog.findProductById(toolGroup.toolGroupId);

        // Only free or purchased tool groups are shown as active
        if (product != null) {
            if (product.state != Product.ProductState.FREE) {
                if (product.state == Product.ProductState.PURCHASED) {
                    isActive = true;
                }
            } else {
                isActive = true;
            }
            toolGroupItem.setActivated(isActive);
        } else {
            toolGroupItem.setActivated(false);
        }
        toolGroupItem.setOnClickListener(null);

        toolGroupItem.setTag(R.id.tool_group_tag, toolGroup);
        toolGroupItem.setRotation(0);

        return toolGroupItem;
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The item id is the group's index, not its toolGroupId.
        return this.items.get(position).index;
    }
}
