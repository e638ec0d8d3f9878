/*
 * ListView adapter that renders menu items from an ItemList into rows inflated from one layout.
 * Each getView call reuses or inflates a row and fills its optional text view with the title and
 * tooltip. It then mirrors the item's enabled, activated and visible flags onto the row and gives
 * the row the item's id. Icon items also get their image shown, and their subtext when not
 * activated. getItemId returns the item's own id rather than its position.
 */
package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renreria.bamboopapertab.R;

import java.util.List;

import tooltip.TooltipUtils;
import app.util.ItemList;

public final class MenuItemAdapter<T extends MenuItem2> extends BaseAdapter {

	public final LayoutInflater inflater;
	/**
	 * Every method casts items.list to List and indexes it by position.
	 */
	public ItemList items;
	public final int itemLayout;

	public MenuItemAdapter(Context context, int itemLayout, ItemList items) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.itemLayout = itemLayout;
	}

	@Override
	public int getCount() {
		return ((List) items.list).size();
	}

	@Override
	public Object getItem(int position) {
		return (MenuItem2) ((List) items.list).get(position);
	}

	@Override
	public long getItemId(int position) {
		MenuItem2 item = (MenuItem2) ((List) items.list).get(position);
		return item.itemId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        MenuItem2 actionItem = (MenuItem2) ((List) items.list).get(position);

		if (convertView == null) {
			convertView = inflater.inflate(itemLayout, parent, false);
		}

		// Rows whose layout lacks the text view skip title and tooltip entirely.
		if (convertView.findViewById(R.id.context_menu_item_text) != null) {
			TextView textView;

			if (convertView.getId() == R.id.context_menu_item_text) {
				// we got text view already
				textView = (TextView) convertView;
			} else {
				textView = (TextView)convertView.findViewById(R.id.context_menu_item_text);
				// Lets the child text follow the row's enabled and activated state, which is set
				// below.
				textView.setDuplicateParentStateEnabled(true);
			}

			textView.setText(actionItem.title);

			TooltipUtils.setTooltip(textView, actionItem.tooltip, R.style.QuickActionMenu_Tooltip_Menu);
		}

		convertView.setEnabled(actionItem.enabled);
		convertView.setActivated(actionItem.activated);
		// GONE rather than INVISIBLE, so a hidden item takes no space.
		convertView.setVisibility(actionItem.visible ? View.VISIBLE : View.GONE);
		// The row's view id becomes the item id, replacing the layout's own id.
		convertView.setId(actionItem.itemId);

		if (actionItem instanceof IconMenuItem) {
			IconMenuItem iconMenuItem = (IconMenuItem) actionItem;
			TextView subtext = (TextView) convertView.findViewById(R.id.context_menu_item_subtext);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.context_menu_item_image);
			// Icon layouts must contain the image view; the subtext view is optional.
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageDrawable(convertView.getContext().getResources().getDrawable(iconMenuItem.iconRes));

			if (subtext != null && !iconMenuItem.activated) {
				subtext.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}

}
