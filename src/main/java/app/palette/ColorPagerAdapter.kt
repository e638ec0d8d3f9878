package app.palette

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import app.pageutil.SelectedIndex
import com.renreria.bamboopapertab.R
import com.renreria.uicomponents.colors.model.HsvColor
import com.renreria.uicomponents.grid.AdaptableGrid
import v2.FrameTimer

class ColorPagerAdapter(
    colors: Array<HsvColor?>,
    private val rows: Int,
    private val columns: Int,
    private val horizontalSpacing: Int,
    private val verticalSpacing: Int,
    private val selectionStyle: Magnification
) : PagerAdapter() {

    /**
     * Rows and columns must be positive, because the page math divides by this value and uses it
     * as a modulus.
     */
    private val itemsPerPage: Int
        get() = columns * rows

    /*
     * Current selection in the pager adapter. Every grid receives the index of this selection to
     * set its selection accordingly when the pager adapter instantiates items.
     */
    private var selection: SelectedIndex? = null

    /**
     * Only stores the value; pages already instantiated keep their selection until they are
     * recreated.
     */
    fun setSelection(selection: SelectedIndex?) {
        this.selection = selection
    }

    private var itemSelectedListener: ((AdaptableGrid, View, Int) -> Boolean)? = null
    /**
     * Set a listener to handle the index selection of an item in one of the pages instantiated by the
     * pager adapter.
     *
     * @param listener A listener implementing the callback to handle the index selection of an item.
     */
    fun setOnItemSelectedListener(listener: (AdaptableGrid, View, Int) -> Boolean) {
        itemSelectedListener = listener
    }

    private var itemClickListener: ((View, Int) -> Unit)? = null
    /**
     * Set a listener to handle clicks on items in one of the pages instantiated by the pager adapter.
     *
     * @param listener A listener implementing the callback to handle clicks on items.
     */
    fun setOnItemClickListener(listener: (View, Int) -> Unit) {
        itemClickListener = listener
    }

    private var itemLongClickListener: ((View, Int) -> Unit)? = null
    /**
     * Set a listener to handle the long clicks an items in one of the pages instantiated by the pager
     * adapter.
     *
     * @param listener A listener implementing the callback to handle long clicks on items.
     */
    fun setOnItemLongClickListener(listener: (View, Int) -> Unit) {
        itemLongClickListener = listener
    }

    private var colors: Array<HsvColor?> = colors

    /**
     * Returns the number of items inflated in the pager adapter, by calculating the number of items
     * of size "itemsPerPage" it takes to inflate the array of colors.
     *
     * @return The number of grids (pages) inflated in the pager.
     */
    override fun getCount(): Int {
        // For example, 20 colors at 3 x 4 = 12 per page gives ceil(1.67) = 2 pages, and no colors
        // gives 0.
        return Math.ceil((colors.size.toDouble() / itemsPerPage).toDouble()).toInt()
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Pages are keyed by their position, the Int returned from instantiateItem and stored as
        // the page tag.
        return view.tag == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val start = itemsPerPage * position
        // The first term reduces to colors.size - 1, since start is itemsPerPage * position. With
        // 20 colors and 12 per page, page 1 covers 12..19.
        val end = Math.min(colors.size - itemsPerPage * position + start - 1, itemsPerPage * (position + 1) - 1)
        val layoutInflater = container.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val page = layoutInflater.inflate(R.layout.layout_palette_page, container, false)
        val adaptableGrid = page.findViewById<AdaptableGrid>(R.id.adaptable_grid)
        adaptableGrid.setRowCount(rows)
        adaptableGrid.setColumnCount(columns)
        adaptableGrid.setHorizontalItemSpacing(horizontalSpacing)
        adaptableGrid.setVerticalItemSpacing(verticalSpacing)
        adaptableGrid.setSideMargin(0)

        // Adjust grid for magnification.
        if (selectionStyle is Magnification.Zoom) {
            val scale = selectionStyle.scale
            val resources = adaptableGrid.resources
            val buttonSize = resources.getDimensionPixelSize(R.dimen.color_button_size)
            val pagerHeight = resources.getDimensionPixelSize(R.dimen.color_tools_fragment_container_height)
            val pagerBottomMargin = resources.getDimensionPixelSize(R.dimen.color_tools_bottom_navigation_height)
            val availablePagerSpace = pagerHeight - 2 * pagerBottomMargin

            // A scaled button grows by (scale - 1) * buttonSize, half on each side: scale 1.2 with
            // 50 px gives 5 px. Two neighbors need twice that as spacing so they do not overlap.
            val marginFromSideMargin = FrameTimer.roundToInt(0.5f * (scale - 1) * buttonSize)
            val marginFromHorizontalSpacing = 2 * marginFromSideMargin
            val marginFromVerticalSpacing = 2 * marginFromSideMargin
            // Leftover height is shared by the rows - 1 gaps, e.g. (300 - (3 * 80 + 10)) / 2 = 25.
            // With one row this divides by zero in float.
            val maxForVerticalSpacing = (availablePagerSpace - (rows * buttonSize + marginFromVerticalSpacing)).toFloat() / (rows - 1)
            val maxForVerticalSpacingCeiled = FrameTimer.roundToInt(maxForVerticalSpacing)

            val finalHorizontalSpacing = Math.max(horizontalSpacing, marginFromHorizontalSpacing)
            // The cap wins over both the requested spacing and the zoom minimum, so the rows still
            // fit.
            val finalVerticalSpacing = Math.min(Math.max(verticalSpacing, marginFromVerticalSpacing), maxForVerticalSpacingCeiled)

            adaptableGrid.setHorizontalItemSpacing(finalHorizontalSpacing)
            adaptableGrid.setVerticalItemSpacing(finalVerticalSpacing)

            adaptableGrid.setSideMargin(marginFromSideMargin)
        }

        adaptableGrid.setAdapter(ColorGridAdapter(colors, selectionStyle, start, end))

        // Set the tag for later use of the pager adapter.
        page.tag = position
        adaptableGrid.tag = position

        container.addView(page)

        /*
         * If the adapter has set a selection and this item displays a part of the collection
         * containing the selected index, the grid is set to select the corresponding position.
         */
        selection?.index?.let { index ->
            if (start <= index && end >= index) {
                // Grid positions are page-local, so index 14 with 12 per page selects item 2.
                adaptableGrid.selectItem(index % itemsPerPage)
                // Shows the selected state at once instead of animating it on a freshly created
                // page.
                adaptableGrid.jumpDrawablesToCurrentState()
            }
        }

        // If listeners have been set for the adapter, add them to the grid.
        adaptableGrid.setOnItemSelectedListener(itemSelectedListener)
        adaptableGrid.setOnItemClickListener(itemClickListener)
        adaptableGrid.setOnItemLongClickListener(itemLongClickListener)

        return position
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        val view = container.findViewWithTag<View?>(item)
        container.removeView(view)
    }

    /**
     * POSITION_NONE makes the ViewPager recreate every page on notifyDataSetChanged. That is how a
     * new selection or listener reaches existing pages.
     */
    override fun getItemPosition(item: Any): Int = POSITION_NONE

    override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) {}
}
