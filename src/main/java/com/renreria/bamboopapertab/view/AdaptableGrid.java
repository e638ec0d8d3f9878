/*
 * Lays out an adapter's items as grid cells, placed by position and orientation, and drives tool
 * selection for a drawing toolbar. setAdapter wraps a plain adapter in DelegatingAdapter when
 * needed, registers an observer and builds the cells. Every later data change or invalidation
 * rebuilds them from scratch. rebuildItemViews adds children in adapter order, so a child's index
 * equals its adapter position, and selectItemAt relies on that. When a listener is set,
 * selectItemAt treats it as the tools controller. It then starts a purchase for a purchasable tool
 * group, loads and selects the size grid for any other group, or applies a tool definition.
 */
package com.renreria.bamboopapertab.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridLayout;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.StoreActivity;
import com.renreria.bamboopapertab.StoreListActivity;
import com.renreria.bamboopapertab.controller.ToolsController;

import app.style.preview.StrokeSizeAdapter;
import app.dialog.DialogUtils;
import app.dialog.QuickActionManager;
import app.brush.config.ToolSet;
import app.ui2.ActionClickListener;
import app.ui2.BaseActivity;
import app.ui2.NavigationClickListener;

/**
 * Creates a view that uses GridLayout to creates rows/cols of
 * views based on a supplied expected numbers of items. The list of
 * items to be added must be defined by a BaseAdapter
 * 
 */
public class AdaptableGrid extends GridLayout
{

    /**
     * Marker type with no methods. selectItemAt casts any non-null listener to ToolsController, so
     * registering anything else fails there with ClassCastException.
     */
    public interface ItemSelectedListener
    {
    }

    public static final int DEFAULT_ITEM_SPACING = 0;

    /**
     * Shared by every cell that rebuildItemViews creates. The two-argument constructor uses a
     * NavigationClickListener and the three-argument one an ActionClickListener, both built with
     * this grid and 6.
     */
    public View.OnClickListener itemClickListener;

    /**
     * Lets the grid treat any BaseAdapter as an ItemViewAdapter. Every call is forwarded to the
     * delegate except hasStableIds.
     */
    public static final class DelegatingAdapter extends ItemViewAdapter
    {
        public BaseAdapter delegate;

        public DelegatingAdapter(BaseAdapter delegate)
        {
            super();

            this.delegate = delegate;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent)
        {
            // The convertView passed in is whatever the grid supplies, and rebuildItemViews always
            // passes null.
            return delegate.getView(position, convertView, parent);
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return delegate.areAllItemsEnabled();
        }

        @Override
        public int getCount()
        {
            return delegate.getCount();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            return delegate.getDropDownView(position, convertView, parent);
        }

        @Override
        public Object getItem(int position)
        {
            return delegate.getItem(position);
        }

        @Override
        public long getItemId(int position)
        {
            return delegate.getItemId(position);
        }

        @Override
        public int getItemViewType(int position)
        {
            return delegate.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount()
        {
            return delegate.getViewTypeCount();
        }

        @Override
        public boolean hasStableIds()
        {
            // Always false, whatever the delegate reports.
            return false;
        }

        @Override
        public boolean isEmpty()
        {
            return delegate.isEmpty();
        }

        @Override
        public boolean isEnabled(int position)
        {
            return delegate.isEnabled(position);
        }

        @Override
        public void notifyDataSetChanged()
        {
            // Forwarding notifications and observer registration to the delegate means the grid's
            // observer lives on the delegate. Notifying either object therefore rebuilds the grid.
            delegate.notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetInvalidated()
        {
            delegate.notifyDataSetInvalidated();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer)
        {
            delegate.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer)
        {
            delegate.unregisterDataSetObserver(observer);
        }

    }

    /**
     * Null until setAdapter runs. rebuildItemViews, and the count fallbacks in getRowCount and
     * getColumnCount, read it without a rebuild beforehand.
     */
    public ItemViewAdapter adapter;

    /**
     * Spacing, in pixels, added as right and bottom margins between cells. Cells in the last
     * column or row get none, so no spacing lands on the outer edges.
     */
    public int itemSpacing;

    public ItemSelectedListener itemSelectedListener;

    public AdaptableGrid(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.itemClickListener = new NavigationClickListener(this, 6);
    }

    /**
     * Builds views for each item in the adapter
     */
    public final void rebuildItemViews()
    {
        // every child is cleared out of the layout before the grid is refilled
        int total = adapter.getCount();
        // Removes the old cells without scheduling a layout pass, so the whole refill costs one
        // layout, requested at the end. Old views are discarded: getItemView gets a null
        // convertView, so nothing is recycled.
        removeAllViewsInLayout();

        // These use the overridden getters, so a zero count set on the layout is derived from the
        // adapter size and the other count. For example, 12 items with 4 columns and 0 rows gives
        // 12 / 4 = 3 rows. Integer division rounds down, so 10 items also give 2 rows. If both
        // counts are 0 the division throws ArithmeticException.
        int actualRows = getRowCount();
        int actualCols = getColumnCount();

        // for each item get it's row/col position and add a view to
        // the final view hierarchy
        for (int i = 0; i < total; i++)
        {
            int row;
            int col;
            // Vertical orientation fills column by column and horizontal fills row by row. With 3
            // rows, vertical puts item 4 at row 4 % 3 = 1, column 4 / 3 = 1. With 4 columns,
            // horizontal puts item 5 at row 5 / 4 = 1, column 5 % 4 = 1.
            if (getOrientation() == AdaptableGrid.VERTICAL)
            {
                row = i % actualRows;
                col = i / actualRows;
            }
            else
            {
                row = i / actualCols;
                col = i % actualCols;
            }

            // grab our view object and get it's layout params
            View itemView = adapter.getItemView(i, null, this);
            // The names are crossed: the row decides the bottom margin and the column decides the
            // right margin. With spacing 8 in a 2x2 grid, cell (0,0) gets right 8 and bottom 8,
            // while cell (1,1) gets neither.
            boolean horizontalSpacingRequired = (row < (actualRows - 1));
            boolean verticalSpacingRequired = (col < (actualCols - 1));

            LayoutParams itemLayoutParams;
            if (itemView.getLayoutParams() != null)
            // copy any existing layout params 
            {
                // Copying keeps the view's own size and other parameters. Only the row and column
                // specs and the margins are replaced below.
                itemLayoutParams = generateLayoutParams(itemView.getLayoutParams());
            }
            else
            // generate the default
            {
                itemLayoutParams = generateDefaultLayoutParams();
            }
            itemLayoutParams.rowSpec = GridLayout.spec(row);
            itemLayoutParams.columnSpec = GridLayout.spec(col);

            // let the view know about our spacing
            itemLayoutParams.setMargins(0, 0,
                                        verticalSpacingRequired ? itemSpacing : 0,
                                        horizontalSpacingRequired ? itemSpacing : 0);
            itemView.setLayoutParams(itemLayoutParams);

            // Overwrites any click listener the adapter set on the view, so every cell reports to
            // the grid's shared listener.
            itemView.setOnClickListener(itemClickListener);

            // Inserting at index i keeps child order equal to adapter position. Passing true
            // suppresses a layout request for each child.
            addViewInLayout(itemView, i, itemLayoutParams, true);
        }

        // request a layout pass to fit out new layout
        requestLayout();
    }

    /**
     * Changes the current selection to the item at the supplied position.
     * 
     * @param position The position of the item whose data we want within the
     *            adapter's data set.
     */
    public final void selectItemAt(int position)
    {

        // Positions outside the current children are ignored, including a negative position or any
        // call made before a rebuild.
        if (position < 0 || position >= getChildCount())
        {
            return;
        }
        View itemView = getChildAt(position);

        // Re-selecting the selected cell does nothing, so the listener logic below never runs for
        // it.
        if (itemView.isSelected())
        {
            return;
        }

        // Decides whether the final loop moves the highlight. Without a listener it stays true, so
        // the cell is simply selected.
        boolean selected = true;

        if(itemSelectedListener != null) {
            ToolsController gcontroller = (ToolsController)itemSelectedListener;

            // The view tags mark what a cell holds: tool_group_tag for a tool group, tool_def_tag
            // for a size definition. Untagged cells are never highlighted while a listener is set.
            if( itemView.getTag(R.id.tool_group_tag) != null) {

                // Reads the group from the controller's toolGroupAdapter at the same position,
                // which assumes this grid shows that adapter.
                ToolSet.ToolGroup selectedGroup = (ToolSet.ToolGroup)gcontroller.toolGroupAdapter.getItem(position);

                // A purchasable group is never highlighted. Tapping it closes quick action 1 if
                // that popup is showing, and may start the store flow.
                if(gcontroller.storeManager.productCatalog.isPurchasable(selectedGroup.toolGroupId)) {

                    if(gcontroller.quickActions.isShowing(1)){
                        QuickActionManager quickActions = gcontroller.quickActions;
                        Dialog dialog = quickActions.dialogs.get(1);
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // The dialog is removed from the map even when it was no longer showing.
                        // popupType is reset only when it holds 2.
                        quickActions.dialogs.remove(1);
                        if(gcontroller.popupType == 2){
                            gcontroller.popupType = 0;
                        }
                    }

                    // While a purchase is in progress, further taps on purchasable groups only
                    // close the popup.
                    if(!gcontroller.purchaseInProgress) {
                        // if no connection is available - show no network
                        // alert
                        boolean isMustOnlineAccountLicense = gcontroller.storeManager.getBillingStateCode() == 5;

                        boolean connected = gcontroller.storeManager.isOnline(gcontroller.getViewContext());

                        // The network check comes first, so being offline shows the no-network
                        // alert even when the billing state code is 5.
                        if (!connected) {
                            DialogUtils.showAlert(gcontroller.getViewContext(), R.string.no_network_title, R.string.no_network_description, -1, null);
                        }
                        else if (isMustOnlineAccountLicense) {
                            // alert for requesting login
                            if (Boolean.TRUE.equals(gcontroller.storeManager.isBillingReady())) {
                                DialogUtils.showLoginPrompt(gcontroller
                                        .getViewContext());
                            } else { // alert for
                                // requesting google
                                // account
                                String alertMsg = gcontroller.getViewContext().getString(
                                        R.string.no_google_account_description);
                                DialogUtils.showAlertWithOk(gcontroller.getViewContext(),
                                        null, alertMsg, null, null);
                            }
                            // refresh google account and licenses
                            gcontroller.storeManager.retryInit();
                        }
                        else {
                            // Set before the store activity is launched, so a second tap cannot
                            // launch it again.
                            gcontroller.purchaseInProgress = true;
                            Bundle args = new Bundle();
                            args.putInt("product.type", 1);

                            boolean onSmartphone = gcontroller.getViewContext().getResources().getBoolean(
                                    R.bool.is_smartphone);
                            // Tablets open StoreActivity with the product id. Smartphones open
                            // StoreListActivity with that id as the highlighted item and the
                            // return-to-creation flag. Both use request code 200 and require the
                            // controller's activity to be a BaseActivity.
                            if (!onSmartphone) { // Store
                                // page
                                args.putInt("product.id",
                                        selectedGroup.toolGroupId);
                                Intent storeIntent = new Intent(gcontroller.getViewContext(),
                                        StoreActivity.class);
                                storeIntent.putExtras(args);
                                ((BaseActivity) gcontroller.activity).startActivityForResult(storeIntent,
                                        200);
                            }
                            else { // Store
                                // page
                                args.putInt(
                                        "store.highlighted.item.id",
                                        selectedGroup.toolGroupId);
                                args.putBoolean(
                                        "com.renreria.bamboopapertab.store.return.creation",
                                        true);
                                Intent intent = new Intent(gcontroller.getViewContext(),
                                        StoreListActivity.class);
                                intent.putExtras(args);
                                ((BaseActivity) gcontroller.activity).startActivityForResult(intent,
                                        200);
                            }
                        }
                    }

                    selected = false;
                }
                else {

                    // A group that is not purchasable loads its definitions into the size adapter
                    // and is highlighted. The notify lets any grid observing that adapter rebuild
                    // its cells.
                    ViewGroup rootLayout = (ViewGroup) getParent();

                    StrokeSizeAdapter sizeAdapter = gcontroller.getSizeAdapter();
                    sizeAdapter.items = selectedGroup.definitions;
                    sizeAdapter.notifyDataSetChanged();

                    // Takes the style group at the same position, looks up its option in
                    // optionsById by that group's index, and uses the option's own index as the
                    // cell to select in the size grid.
                    final int posInDefGroup = gcontroller.brushSelection.optionsById.get(gcontroller.brushSelection.style.groups.get(position).index).index;

                    AdaptableGrid grid = rootLayout.findViewById(R.id.tools_menu_sizegrid);
                    // The size grid is found among the parent's descendants by id. If its cells
                    // carry tool_def_tag and it shares this listener, this call runs the
                    // definition branch and applies the tool.
                    grid.selectItemAt(posInDefGroup);

                    selected = true;
                }
            }
            else if( itemView.getTag(R.id.tool_def_tag) != null) {

                // Selects the definition at this position in the size adapter, then applies it as
                // the active tool. The size observer's changed flag is cleared afterwards.
                ToolSet.ToolDefinition selectedDef = (ToolSet.ToolDefinition)gcontroller.getSizeAdapter().getItem(position);
                gcontroller.brushSelection.select(selectedDef);
                gcontroller.applyActiveTool();
                if(gcontroller.sizeObserver.changed){
                    gcontroller.sizeObserver.changed = false;
                }
                selected = true;
            }
            else {
                selected = false;
            }
        }

        // Leaves the previous highlight untouched.
        if(!selected)
            return;

        // Exactly one child ends up selected. Each child is invalidated so its selected state is
        // redrawn.
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            child.setSelected(i == position);
            child.invalidate();
        }
    }

    @Override
    public int getColumnCount()
    {
        int columnCount = super.getColumnCount();

        // A zero column count falls back to the adapter size divided by the row count set on the
        // layout, rounded down.
        if (columnCount == 0 && adapter != null)
        {
            columnCount = adapter.getCount() / super.getRowCount();
        }

        return columnCount;
    }

    public int getItemSpacing()
    {
        return itemSpacing;
    }

    @Override
    public int getRowCount()
    {
        int rowCount = super.getRowCount();

        if (rowCount == 0 && adapter != null)
        {
            // A zero row count falls back to the adapter size divided by the column count set on
            // the layout. When that count is also 0, this throws ArithmeticException.
            rowCount = adapter.getCount() / super.getColumnCount();
        }

        return rowCount;
    }

    public void setAdapter(Object adapter)
    {
        // Anything that is not a BaseAdapter throws ClassCastException here, while null is passed
        // through to the overload below.
        setAdapter((BaseAdapter) adapter);
    }

    public void setAdapter(BaseAdapter adapter)
    {
        // An ItemViewAdapter is used as is and anything else is wrapped. A null adapter gets
        // wrapped and then fails at observer registration with NullPointerException.
        if (adapter instanceof ItemViewAdapter)
        {
            this.adapter = (ItemViewAdapter) adapter;
        }
        else
        {
            this.adapter = new DelegatingAdapter(adapter);
        }

        // Both change and invalidation rebuild every cell, using the current spacing and listener.
        this.adapter.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                super.onChanged();
                rebuildItemViews();
            }

            @Override
            public void onInvalidated()
            {
                super.onInvalidated();
                rebuildItemViews();
            }
        });

        // Builds the cells right away, without waiting for the first notification.
        rebuildItemViews();
    }

    public void setItemSpacing(int spacing)
    {
        // Does not rebuild, so new spacing applies from the next rebuild.
        itemSpacing = spacing;
    }

    public void setOnItemSelectedListener(ItemSelectedListener listener)
    {
        itemSelectedListener = listener;
    }

    /**
     * getView is final and forwards to getItemView, so subclasses can supply cells only through
     * getItemView.
     */
    public static abstract class ItemViewAdapter extends BaseAdapter
    {

        public abstract View getItemView(int position, View convertView, ViewGroup parent);
        
        @Override
        public final View getView(int position, View convertView, ViewGroup parent)
        {
            return getItemView(position, convertView, parent);
        }
    }

    public AdaptableGrid(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Unlike the two-argument constructor, this one installs an ActionClickListener.
        this.itemClickListener = new ActionClickListener(this, 6);
    }
}
