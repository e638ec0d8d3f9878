/*
 * Stand-in for the maker's UI components library grid (which can't be had): a grid of
 * rowCount x columnCount cells, filled from an adapter, with item spacing and a side margin, and
 * single selection, click and long-click listeners.
 */
package com.renreria.uicomponents.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public class AdaptableGrid extends ViewGroup {

    /**
     * Supplies the grid's cells.
     */
    public abstract static class Adapter {
        public abstract int getCount();

        public abstract Object getItem(int position);

        public abstract long getItemId(int position);

        public abstract View getView(int position, ViewGroup parent);
    }

    private Adapter adapter;
    private int rowCount = 1;
    private int columnCount = 1;
    private int horizontalItemSpacing;
    private int verticalItemSpacing;
    private int sideMargin;
    private int selectedIndex = -1;
    private Function3<? super AdaptableGrid, ? super View, ? super Integer, ?> onItemSelectedListener;
    private Function2<? super View, ? super Integer, ?> onItemClickListener;
    private Function2<? super View, ? super Integer, ?> onItemLongClickListener;

    public AdaptableGrid(Context context) {
        super(context);
    }

    public AdaptableGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRowCount(int rowCount) {
        this.rowCount = Math.max(1, rowCount);
        requestLayout();
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = Math.max(1, columnCount);
        requestLayout();
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setHorizontalItemSpacing(int spacing) {
        this.horizontalItemSpacing = spacing;
        requestLayout();
    }

    public void setVerticalItemSpacing(int spacing) {
        this.verticalItemSpacing = spacing;
        requestLayout();
    }

    public void setSideMargin(int margin) {
        this.sideMargin = margin;
        requestLayout();
    }

    public void setOnItemSelectedListener(Function3<? super AdaptableGrid, ? super View, ? super Integer, ?> listener) {
        this.onItemSelectedListener = listener;
    }

    public void setOnItemClickListener(Function2<? super View, ? super Integer, ?> listener) {
        this.onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(Function2<? super View, ? super Integer, ?> listener) {
        this.onItemLongClickListener = listener;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Builds one child per adapter item, up to rowCount x columnCount.
     */
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        selectedIndex = -1;
        if (adapter == null) {
            return;
        }
        int count = Math.min(adapter.getCount(), rowCount * columnCount);
        for (int i = 0; i < count; i++) {
            final int position = i;
            View child = adapter.getView(i, this);
            // a tap selects the item; a tap on the item already selected is a click
            child.setOnClickListener(v -> {
                if (position != selectedIndex) {
                    selectItem(position);
                } else if (onItemClickListener != null) {
                    onItemClickListener.invoke(v, position);
                }
            });
            child.setOnLongClickListener(v -> {
                if (onItemLongClickListener == null) {
                    return false;
                }
                Object result = onItemLongClickListener.invoke(v, position);
                return !(result instanceof Boolean) || (Boolean) result;
            });
            addView(child);
        }
    }

    /**
     * Selects the item; the selection listener may refuse it by answering false.
     */
    public void selectItem(int index) {
        if (index < 0 || index >= getChildCount() || index == selectedIndex) {
            return;
        }
        View view = getChildAt(index);
        if (onItemSelectedListener != null) {
            Object accepted = onItemSelectedListener.invoke(this, view, index);
            if (Boolean.FALSE.equals(accepted)) {
                return;
            }
        }
        clearSelection();
        selectedIndex = index;
        view.setSelected(true);
    }

    public void clearSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(false);
        }
        selectedIndex = -1;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int cellWidth = 0;
        int cellHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            cellWidth = Math.max(cellWidth, child.getMeasuredWidth());
            cellHeight = Math.max(cellHeight, child.getMeasuredHeight());
        }
        int width = 2 * sideMargin + columnCount * cellWidth + (columnCount - 1) * horizontalItemSpacing;
        int height = rowCount * cellHeight + (rowCount - 1) * verticalItemSpacing;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int row = i / columnCount;
            int column = i % columnCount;
            int x = sideMargin + column * (child.getMeasuredWidth() + horizontalItemSpacing);
            int y = row * (child.getMeasuredHeight() + verticalItemSpacing);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }
}
