/*
 * Paged color picker: each page is an AdaptibleGrid showing a slice of one color array, and
 * positions used outside the class are global indexes into that array. The page size is columns *
 * rows, so a global position splits into page = position / pageSize and in-page index = position %
 * pageSize. Layout attributes are read first and the adapter is built afterwards; it then creates
 * grids on demand, tagged with their page number. A tap on the current page goes through
 * gridListener, which updates every page grid and the shared selection state before notifying the
 * outside listener. Page changes go through pageListener, which keeps the selected page and global
 * position.
 */
package com.renreria.bamboopapertab.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.ViewAttrs;
import com.renreria.bamboopapertab.util.ResourceUtils;
import com.renreria.bamboopapertab.util.SelectionState;

public class ColorPager extends ExtendedViewPager implements Selectable {
    public ColorGroup currentGroup;
    /**
     * pageCount, columns and rows are filled by readAttributes; setPage divides by columns * rows,
     * so both must be nonzero before it is called.
     */
    int pageCount;
    int columns;
    int rows;
    private int pageSpacing;
    private AdaptibleGrid.OnItemSelectedListener itemSelectedListener;
    private int[] colors = null;

    /**
     * Shared selection state: the adapter reads its selected position to restore highlights on
     * newly created grids, and both setPage and select route through it.
     */
    private final SelectionState pageListener = new SelectionState() {
        // Stays -1 until the first setPage, so the first non-smooth call always shows its page;
        // later calls skip showPage when the target page is already selected.
        int selectedPage = -1;

        @SuppressWarnings("synthetic-access")
        @Override
        public boolean setPage(final int position, boolean smoothScroll) {
            // With 4 columns and 3 rows the page size is 12, so position 30 maps to page 2 and
            // in-page index 30 % 12 = 6.
            final int page = position / (columns * rows);
            boolean setPage;
            if (smoothScroll) {
                //go to near page, and then callback again to retrigger smooth scroll
                final int nearPage = page == pageCount - 1 ?
                        page - 1 : page + 1;

                ColorPager.this.showPage(nearPage, false);
                ColorPager.this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // Removed first so the callback runs only once for this setPage call.
                        ColorPager.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        ColorPager.this.showPage(page, true);
                        // Grids are tagged with Integer page numbers, and the autoboxed int here
                        // compares equal to those tags.
                        Selectable child = (Selectable) findViewWithTag(page);
                        if (child != null) {
                            child.select(position % (columns * rows));
                        }
                        selectedPage = page;
                        setPageInternal(position, false);
                    }
                });

                // Returns true at once, although the position is only stored after the next layout
                // pass.
                setPage = true;
            } else {
                if (selectedPage != page) {
                    ColorPager.this.showPage(page, true);
                }
                selectedPage = page;
                setPage = setPageInternal(position, false);
            }
            return setPage;
        }

        // Needed because inside the anonymous layout listener super refers to that listener's
        // superclass; this helper reaches SelectionState's own setPage.
        final boolean setPageInternal(int position, boolean smoothScroll) {
            return super.setPage(position, smoothScroll);
        }
    };

    public ColorPager(Context context) {
        super(context);
    }

    public ColorPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.readAttributes(attrs);
    }


    public void setOnPageItemSelectedListener(AdaptibleGrid.OnItemSelectedListener listener) {
        this.itemSelectedListener = listener;
    }

    /**
     * Attribute meaning is taken from the raw index within ViewAttrs.styleable.ColorPager, so
     * cases 0 to 4 depend on that array's order.
     */
    private void readAttributes(AttributeSet attrs) {
        TypedArray array = this.getContext().obtainStyledAttributes(attrs,
                ViewAttrs.styleable.ColorPager, 0, 0);

        int indexCount = array.getIndexCount();
        boolean hasColors = false;
        for (int iterator = 0; iterator < indexCount; ++iterator) {
            int index = array.getIndex(iterator);

            switch (index) {
                case 0:
                    int res = array.getResourceId(index, -1);
                    colors = this.getContext().getResources().getIntArray(res);
                    hasColors = true;
                    break;

                case 1:
                    int columnRes = array.getResourceId(index, -1);
                    this.columns = this.getResources().getInteger(columnRes);
                    break;

                case 2:
                    this.pageSpacing = array.getDimensionPixelSize(index, 0);
                    this.setPageMargin(pageSpacing);
                    break;

                case 3:
                    int pageCountRes = array.getResourceId(index, -1);
                    this.pageCount = this.getResources().getInteger(pageCountRes);
                    break;

                case 4:
                    int rowRes = array.getResourceId(index, -1);
                    this.rows = this.getResources().getInteger(rowRes);
                    break;
            }
        }
        // The adapter is built only after the loop, so rows, columns, page count and spacing are
        // all read whatever order the attributes come in; without a colors attribute no adapter
        // exists until setColors.
        array.recycle();

        if (hasColors) {
            this.setColorGroupAdapter(colors);
        }
        this.setScrollAnimation(new DecelerateInterpolator(), 250);
        this.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    public void setColors(int[] colors) {
        this.colors = colors;
        this.setColorGroupAdapter(colors);
    }

    /**
     * Each call builds a fresh adapter but reuses pageListener, so a selection recorded earlier is
     * re-highlighted on the new grids.
     */
    private void setColorGroupAdapter(int[] colors) {
        ColorPagerAdapter adapter = new ColorPagerAdapter(colors, rows, columns, this.pageCount, pageSpacing);
        adapter.setPageState(pageListener);
        adapter.setItemListener(gridListener);
        this.setAdapter(adapter);
    }

    /**
     * Turns a tap on a page grid into a global position, updates highlights on every live page,
     * and forwards the result.
     */
    private AdaptibleGrid.OnItemSelectedListener gridListener = new AdaptibleGrid.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdaptibleGrid grid, View v, int position) {
            Integer tag = (Integer) grid.getTag();

            // Taps on grids other than the current page are ignored; the Integer tag unboxes for
            // this comparison.
            if (tag == getCurrentItem()) {
                int columnCount = grid.getColumnCount();
                int rowCount = grid.getRowCount();
                int pageSize = columnCount * rowCount;

                final int childCount = getChildCount();
                for (int iterator = 0; iterator < childCount; iterator++) {
                    AdaptibleGrid pageGrid = (AdaptibleGrid) getChildAt(iterator);
                    if (pageGrid != null) {
                        // Grids for other pages are cleared with select(-1), so only one page
                        // shows a highlight.
                        if (!getAdapter().isViewFromObject(pageGrid, tag)) {
                            pageGrid.select(-1);
                        } else {
                            pageGrid.select(position);
                            pageListener.select((tag * pageSize + position));
                        }
                    }
                }
                // With a page size of 12, a tap on index 5 of page 2 reports 2 * 12 + 5 = 29;
                // setOnPageItemSelectedListener must have been called before such a tap.
                itemSelectedListener.onItemSelected(grid, v, (tag * pageSize + position));
            }
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        View child = getChildAt(0);
        boolean shouldReset = false;
        // With no page attached yet, page 0 is created only so there is a child to measure.
        if (child == null && this.getAdapter() != null) {
            this.getAdapter().instantiateItem(this, 0);
            child = getChildAt(0);
            shouldReset = true;
        }

        if (child != null) {
            child.measure(widthMeasureSpec, heightMeasureSpec);
        }

        this.setMeasuredDimension(
                measureDimension(widthMeasureSpec, child, true),
                measureDimension(heightMeasureSpec, child, false)
        );

        // The page created just for measuring is removed, leaving the adapter to add pages during
        // normal layout.
        if (shouldReset) {
            this.removeAllViews();
        }
    }

    /**
     * EXACTLY returns the spec size; AT_MOST returns the smaller of child size plus padding and
     * the spec; otherwise the child size plus padding is used, or 0 with no child. For example,
     * AT_MOST 500 with a child 320 wide and padding of 8 on each side gives 336.
     */
    private int measureDimension(int measureSpec, View child, boolean horizontal) {
        int result = 0;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        if (mode != MeasureSpec.EXACTLY) {
            if (child != null) {
                if (horizontal) {
                    result = child.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
                } else {
                    result = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
                }
            }

            // if the mode is specified as AT_MOST, simply return the
            // smallest of the size as calculated and the specified measure spec
            if (mode == MeasureSpec.AT_MOST) {
                size = Math.min(result, size);
            } else {
                size = result;
            }
        }
        return size;
    }

    @Override
    public ColorPagerAdapter getAdapter() {
        return (ColorPagerAdapter) super.getAdapter();
    }

    public ColorGroup getCurrentView() {
        return this.currentGroup;
    }

    @Override
    public boolean select(int position) {
        return this.pageListener.select(position);
    }

    public boolean setPage(int position, boolean smoothScroll) {
        return this.pageListener.setPage(position, smoothScroll);
    }

    /**
     * Builds one AdaptibleGrid per page; the object returned for a page is its Integer page
     * number, which is also set as the grid's tag.
     */
    public static class ColorPagerAdapter extends PagerAdapter {
        private final int[] colors;
        private final int rows;
        private final int columns;
        private final int pageCount;
        private final int itemSpacing;
        private AdaptibleGrid.OnItemSelectedListener itemListener;
        private SelectionState pageState;
        private SparseIntArray colorMapping;

        public ColorPagerAdapter(int[] colors, int rows, int columns, int pageCount, int itemSpacing) {
            this.colors = colors;
            this.rows = rows;
            this.columns = columns;
            this.pageCount = pageCount;
            this.itemSpacing = itemSpacing;
        }

        public void setItemListener(AdaptibleGrid.OnItemSelectedListener itemListener) {
            this.itemListener = itemListener;
        }

        public void setPageState(SelectionState pageState) {
            this.pageState = pageState;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches a view to its page by comparing the grid's tag with the page number, so
            // every view in the pager needs a tag.
            return view != null && view.getTag().equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // last + startIndex - 1 reduces to colors.length - 1, so the page covers from
            // startIndex up to whichever ends first, the page or the array. With 30 colors and a
            // page size of 12, page 2 covers 24 to min(29, 35) = 29, which is six colors.
            int pageSize = this.columns * this.rows;
            int startIndex = position * pageSize;
            int last = this.colors.length - position * pageSize;
            int remaining = last + startIndex;
            remaining -= 1;

            int endIndex = Math.min(remaining, (position + 1) * pageSize - 1);

            Integer tag = Integer.valueOf(position);
            AdaptibleGrid grid = new AdaptibleGrid(container.getContext(), null);
            grid.setRowCount(this.rows);
            grid.setColumnCount(this.columns);
            grid.setItemSpacing(this.itemSpacing);
            ColorGridAdapter adapter = new ColorGridAdapter(this.colors, startIndex, endIndex);
            adapter.setColorMapping(this.getColorMapping(container.getContext().getResources()));
            grid.setOnItemSelectedListener(this.itemListener);
            grid.setAdapter(adapter);

            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            params.height = ViewPager.LayoutParams.WRAP_CONTENT;
            params.width = ViewPager.LayoutParams.WRAP_CONTENT;

            grid.setLayoutParams(params);
            grid.setTag(tag);

            container.addView(grid);

            // Restores a selection made earlier: with stored position 29, page 2 selects in-page
            // index 29 % 12 = 5.
            if (this.pageState != null) {
                int state = this.pageState.getSelectedPosition();

                if (state >= startIndex && state <= endIndex) {
                    grid.select(state % pageSize);
                }
            }

            return tag;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Locates the page grid through the tag that instantiateItem set.
            View child = container.findViewWithTag(object);
            container.removeView(child);
        }

        /**
         * Loaded once from the key and value resource arrays, then shared by every page grid this
         * adapter creates.
         */
        private SparseIntArray getColorMapping(Resources res) {
            if (colorMapping == null) {
                colorMapping = ResourceUtils.loadSparseIntArray(res, R.array.displayed_color_mapping_keys, R.array.displayed_color_mapping_values);
            }
            return colorMapping;
        }
    }
}
