/*
 * Supplies navigation drawer rows from resources: the constructor reads three parallel arrays of
 * ids, titles and icons once, dropping the store entry on some devices. getView fills recycled
 * rows through a holder and mirrors the list's checked state onto each row.
 */
package app.style.preview;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renreria.bamboopapertab.R;

import java.util.ArrayList;

import app.device.DeviceUtils;
import app.device.ResourceUtils;

public final class DrawerListAdapter extends BaseAdapter {
    public static final class DrawerItem {
        public String title;
        public int id;
        public int iconRes;

        public DrawerItem(int id, String title, int iconRes) {
            this.id = id;
            this.title = title;
            this.iconRes = iconRes;
        }
    }

    public static final class DrawerItemViewHolder {
        public ImageView iconView;
        public TextView titleView;
    }

    public ArrayList items;
    public int itemLayout = R.layout.drawer_list_item;

    public DrawerListAdapter(Context context) {
        Resources res = context.getResources();
        // The top-level array names the ids, titles and icons arrays in that order. The titles and
        // icons arrays must be at least as long as the ids array, since all three are read at the
        // same index.
        int[] itemArrays = ResourceUtils.getResourceIdArray(res, R.array.navigation_drawer_items);
        int[] items = ResourceUtils.getResourceIdArray(context.getResources(), itemArrays[0]);
        String[] itemTitles = context.getResources().getStringArray(itemArrays[1]);
        int[] itemIcons = ResourceUtils.getResourceIdArray(res, itemArrays[2]);

        this.items = new ArrayList(items.length);
        for (int i = 0; i < items.length; i++) {
            // The store entry is left out where the device checks say so
            boolean showItem = items[i] != R.id.drawer_item_store
                    || (!DeviceUtils.isHuaweiChina() && !DeviceUtils.hasSystemProperty(0, "ro.bamboo.license", "putao"));
            // Skipped entries shift later rows up, so a position is not a resource index;
            // getItemId gives the item id.
            if (showItem) {
                DrawerItem item = new DrawerItem(items[i], itemTitles[i], itemIcons[i]);
                this.items.add(item);
            }
        }
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return (DrawerItem) items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return ((DrawerItem) items.get(position)).id;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        DrawerItemViewHolder h;
        // A new row stores its holder in the default tag, so a recycled row skips the findViewById
        // lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);

            h = new DrawerItemViewHolder();
            h.titleView = (TextView) convertView.findViewById(R.id.drawer_item_text);
            h.iconView = (ImageView) convertView.findViewById(R.id.drawer_item_icon);

            convertView.setTag(h);
        } else {
            h = (DrawerItemViewHolder) convertView.getTag();
        }

        DrawerItem item = (DrawerItem) items.get(position);
        h.titleView.setText(item.title);
        h.iconView.setImageResource(item.iconRes);

        // parent must be a ListView for this cast. The selected state follows the checked state,
        // so item selectors show the current entry.
        ListView listView = (ListView) parent;
        h.titleView.setSelected(listView.isItemChecked(position));
        h.iconView.setSelected(listView.isItemChecked(position));

        int id = item.id;
        // The row view takes the item's id, which lets a view be matched to its drawer entry.
        convertView.setId(id);

        return convertView;
    }
}
