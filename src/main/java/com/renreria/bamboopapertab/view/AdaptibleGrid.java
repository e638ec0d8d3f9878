/*
 * Builds a GridLayout's children from an adapter. setAdapter wraps any plain BaseAdapter so it
 * offers cell views with row and column, then registers an observer, and populateGrid rebuilds
 * every cell whenever the adapter reports a change. Cells are placed column by column in vertical
 * orientation and row by row otherwise, with spacing only between cells. A click on a cell is
 * mapped back to its child index and routed through selectItem, which keeps at most one child
 * selected and notifies the listener only when the selection changes.
 */
package com.renreria.bamboopapertab.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridLayout;

public class AdaptibleGrid extends GridLayout {
  @SuppressWarnings ("unused")
  private static final String TAG = "AdaptibleGrid";

  private OnItemSelectedListener onItemSelectedListener;
  
  /**
   * Casts before delegating, so an argument that is not a BaseAdapter throws ClassCastException.
   */
  public void setAdapter(Object adapter) {
	    setAdapter((BaseAdapter) adapter);
  }

  private int itemSpacing;
  private GridAdapter adapter;
  private DataSetObserver dataSetObserver;
  private View.OnClickListener cellClickListener;

  public AdaptibleGrid(Context context, AttributeSet attrs) {
    super(context, attrs);

    cellClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // An identity search over the children gives the clicked cell's position, which equals its
        // adapter position because populateGrid adds cells in adapter order.
        for (int i = 0; i < getChildCount(); i++) {
          if (view == getChildAt(i)) {
            selectItem(i);
            break;
          }
        }
      }
    };
  }

  public AdaptibleGrid(Context context, AttributeSet attrs, int defStyleAttr) {
	    super(context, attrs);

	    cellClickListener = new View.OnClickListener() {
	      @Override
	      public void onClick(View view) {
	        for (int i = 0; i < getChildCount(); i++) {
	          if (view == getChildAt(i)) {
	            selectItem(i);
	            break;
	          }
	        }
	      }
	    };
  }

  /**
   * Stored only; the new spacing shows after the next populateGrid.
   */
  public void setItemSpacing(int spacing) {
    itemSpacing = spacing;
  }

  public int getItemSpacing() {
    return itemSpacing;
  }

  public void setAdapter(BaseAdapter baseAdapter) {
    // Detaches from the previous adapter first so its later changes no longer rebuild this grid.
    if (adapter != null && dataSetObserver != null) {
      adapter.unregisterDataSetObserver(dataSetObserver);
    }
    if (baseAdapter instanceof GridAdapter) {
      adapter = (GridAdapter) baseAdapter;
    } else {
      adapter = new AdapterWrapper(baseAdapter);
    }
    dataSetObserver = new DataSetObserver() {
      @Override
      public void onChanged() {
        super.onChanged();
        refresh();
      }

      @Override
      public void onInvalidated() {
        super.onInvalidated();
        refresh();
      }
    };
    // Through the wrapper this registers on the underlying adapter, so its notifyDataSetChanged
    // reaches refresh.
    adapter.registerDataSetObserver(dataSetObserver);

    populateGrid();
  }

  protected void refresh() {
    populateGrid();
  }

  protected void populateGrid() {
    int itemCount = adapter.getCount();

    // Old cells are dropped and every cell is rebuilt; convertView is passed as null, so the
    // adapter gets no view to reuse.
    removeAllViewsInLayout();

    // These go through the overrides below, so a zero count from XML is derived from the item
    // count.
    final int rows = getRowCount();
    final int columns = getColumnCount();

    for (int i = 0; i < itemCount; i++) {
      int row;
      int column;
      if (getOrientation() == VERTICAL) {
        // Example: with 3 rows, item 4 lands in row 1, column 1; with 4 columns in the other
        // branch, item 5 lands in row 1, column 1.
        row = i % rows;
        column = i / rows;
      } else {
        row = i / columns;
        column = i % columns;
      }

      View view = getCellView(i, row, column, null, this);

      // True for every row except the last, and likewise for columns, so right and bottom spacing
      // is added only between cells.
      boolean lastRow = row < rows - 1;
      boolean lastColumn = column < columns - 1;

      GridLayout.LayoutParams params;
      if (view.getLayoutParams() != null) {
        // Converts parameters the adapter set into GridLayout parameters, keeping their width and
        // height.
        params = generateLayoutParams(view.getLayoutParams());
      } else {
        params = generateDefaultLayoutParams();
      }
      params.rowSpec = GridLayout.spec(row);
      params.columnSpec = GridLayout.spec(column);
      params.setMargins(0, 0, lastColumn ? itemSpacing : 0, lastRow ? itemSpacing : 0);
      view.setLayoutParams(params);

      view.setOnClickListener(cellClickListener);
      // The in-layout add and remove skip per-child layout requests; the single requestLayout
      // after the loop triggers one pass.
      addViewInLayout(view, i, params, true);
    }

    requestLayout();
  }

  public View getCellView(int position, int row, int column, View convertView, ViewGroup parent) {
    return adapter.getCellView(position, row, column, convertView, parent);
  }

  /**
   * With no column count set, it is derived from items per row: 12 items over 3 rows give 4
   * columns, 10 items give 4 (rounded up).
   */
  @Override
  public int getColumnCount() {
    return super.getColumnCount() == 0 && adapter != null ? (adapter.getCount() + super.getRowCount() - 1) / super.getRowCount() : super.getColumnCount();
  }

  @Override
  public int getRowCount() {
    // Mirror of getColumnCount: 8 items over 3 columns give 3 rows.
    return super.getRowCount() == 0 && adapter != null ? (adapter.getCount() + super.getColumnCount() - 1) / super.getColumnCount() : super.getRowCount();
  }

  public boolean selectItem(int position) {
    // Every other child is deselected before the range check, so an out-of-range position such as
    // -1 clears the selection and returns false.
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (i != position) {
        child.setSelected(false);
      }
      child.invalidate();
    }
    if (position < 0 || position >= getChildCount()) return false;
    View child = getChildAt(position);
    // Reselecting the selected cell returns true without notifying the listener.
    if (child.isSelected()) return true;
    child.setSelected(true);
    if (onItemSelectedListener != null) onItemSelectedListener.onItemSelected(this, child, position);
    return true;
  }

  public void setOnItemSelectedListener(OnItemSelectedListener listener) {
    onItemSelectedListener = listener;
  }

  public static abstract class GridAdapter extends BaseAdapter {
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
      // Outside the grid no cell position is known, so row and column are passed as -1.
      return getCellView(position, -1, -1, convertView, parent);
    }

    public abstract View getCellView(int position, int row, int column, View convertView, ViewGroup parent);
  }

  /**
   * Forwards every call to the wrapped adapter; cells come from its getView, so row and column are
   * ignored, and stable ids are always reported as false.
   */
  private static final class AdapterWrapper extends GridAdapter {

    private BaseAdapter adapter;

    AdapterWrapper(BaseAdapter baseAdapter) {
      adapter = baseAdapter;
    }

    @Override
    public int getCount() {
      return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
      return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
      return adapter.getItemId(position);
    }

    @Override
    public View getCellView(int position, int row, int column, View convertView, ViewGroup parent) {
      return adapter.getView(position, convertView, parent);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
      adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
      adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public void notifyDataSetChanged() {
      adapter.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
      adapter.notifyDataSetInvalidated();
    }

    @Override
    public boolean areAllItemsEnabled() {
      return adapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
      return adapter.isEnabled(position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      return adapter.getDropDownView(position, convertView, parent);
    }

    @Override
    public boolean hasStableIds() {
      return false;
    }

    @Override
    public int getItemViewType(int position) {
      return adapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
      return adapter.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
      return adapter.isEmpty();
    }
  }

  public interface OnItemSelectedListener {
    void onItemSelected(AdaptibleGrid parent, View view, int position);
  }
}
