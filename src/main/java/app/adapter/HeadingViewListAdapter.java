/*
 * Presents a list adapter with fixed header views before its items and footer views after them as
 * one adapter. Positions run headers, then wrapped items, then footers: fixedAt maps a position to
 * its fixed view or null, and each adapter method either answers for that fixed view or forwards
 * to the wrapped adapter with the header count subtracted.
 */
package app.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * Wraps a list adapter with fixed header views before its items and trailing views after them.
 */
public final class HeadingViewListAdapter implements WrapperListAdapter {

    /**
     * A fixed view of the list; it is selectable unless marked otherwise.
     */
    public static final class FixedViewInfo {
        public final View view;
        /**
         * The constructor reads this once for areAllItemsSelectable, so a later change reaches
         * isEnabled but not areAllItemsEnabled.
         */
        public boolean isSelectable = true;

        public FixedViewInfo(View view) {
            this.view = view;
        }
    }

    /**
     * The lists are kept as passed, not copied, so later adds by the caller shift positions
     * without any data set notice.
     */
    public final ArrayList<FixedViewInfo> headerViewInfos;
    public final ArrayList<FixedViewInfo> footerViewInfos;
    public final ListAdapter adapter;
    public boolean areAllItemsSelectable = true;

    public HeadingViewListAdapter(ArrayList<FixedViewInfo> headers, ArrayList<FixedViewInfo> footers, ListAdapter adapter) {
        this.headerViewInfos = headers != null ? headers : new ArrayList<FixedViewInfo>();
        this.footerViewInfos = footers != null ? footers : new ArrayList<FixedViewInfo>();
        this.adapter = adapter;
        // Any unselectable header or footer turns the flag false; areAllItemsEnabled also needs
        // the wrapped adapter's answer.
        for (FixedViewInfo info : headerViewInfos) {
            areAllItemsSelectable &= info.isSelectable;
        }
        for (FixedViewInfo info : footerViewInfos) {
            areAllItemsSelectable &= info.isSelectable;
        }
    }

    /**
     * With no wrapped adapter the count is zero, so every valid position falls on a header or
     * footer and the adapter is never called.
     */
    private int itemCount() {
        return adapter != null ? adapter.getCount() : 0;
    }

    @Override
    public int getCount() {
        return headerViewInfos.size() + itemCount() + footerViewInfos.size();
    }

    /**
     * The fixed view at this position, or null when the position belongs to the wrapped adapter.
     */
    private FixedViewInfo fixedAt(int position) {
        // With 2 headers, 3 items and 1 footer, position 1 gives header 1, position 4 gives
        // adjusted 2 < 3 and so null (item 2), and position 5 gives footer 0; a position past the
        // count fails in the footer list.
        int headers = headerViewInfos.size();
        if (position < headers) {
            return headerViewInfos.get(position);
        }
        int adjusted = position - headers;
        return adjusted < itemCount() ? null : footerViewInfos.get(adjusted - itemCount());
    }

    @Override
    public Object getItem(int position) {
        FixedViewInfo info = fixedAt(position);
        return info != null ? null : adapter.getItem(position - headerViewInfos.size());
    }

    @Override
    public long getItemId(int position) {
        FixedViewInfo info = fixedAt(position);
        // Fixed views have no id and read as -1.
        return info != null ? -1L : adapter.getItemId(position - headerViewInfos.size());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FixedViewInfo info = fixedAt(position);
        return info != null ? info.view : adapter.getView(position - headerViewInfos.size(), convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        FixedViewInfo info = fixedAt(position);
        // ITEM_VIEW_TYPE_IGNORE keeps the list from recycling header and footer views into item
        // rows.
        return info != null ? android.widget.AdapterView.ITEM_VIEW_TYPE_IGNORE : adapter.getItemViewType(position - headerViewInfos.size());
    }

    @Override
    public int getViewTypeCount() {
        // Fixed views add no type of their own, and 1 stands in as the minimum when there is no
        // wrapped adapter.
        return adapter != null ? adapter.getViewTypeCount() : 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return areAllItemsSelectable && (adapter == null || adapter.areAllItemsEnabled());
    }

    @Override
    public boolean isEnabled(int position) {
        FixedViewInfo info = fixedAt(position);
        return info != null ? info.isSelectable : adapter.isEnabled(position - headerViewInfos.size());
    }

    @Override
    public boolean hasStableIds() {
        return adapter != null && adapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        // Only wrapped items count, so a list with just headers and footers reads as empty.
        return itemCount() == 0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Only the wrapped adapter notifies, so changes to the fixed views send no notice.
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return adapter;
    }
}
