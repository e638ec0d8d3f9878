package app.palette

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.pageutil.SelectedIndex
import com.renreria.bamboopapertab.R
import com.renreria.uicomponents.colors.model.HsvColor
import com.renreria.uicomponents.grid.AdaptableGrid
import v2.FrameTimer

class ColorPageAdapter(
    colors: Array<HsvColor?>,
    private val rows: Int,
    private val columns: Int,
    private val horizontalSpacing: Int,
    private val verticalSpacing: Int,
    private val selectionStyle: Magnification
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    fun setSelection(selection: SelectedIndex?) {
        this.selection = selection
    }

    /*
     * Current selection in the recycler view adapter. Every grid receives the index of this
     * selection to set its selection accordingly when the adapter binds items.
     */
    private var selection: SelectedIndex? = null
    var colors: Array<HsvColor?>

    var itemClickListener: ((View, Int) -> Unit)? = null
    var itemLongClickListener: ((View, Int) -> Unit)? = null
    var itemSelectedListener: ((AdaptableGrid, View, Int) -> Unit)? = null

    init {
        // This is a shallow copy. Later changes to the caller's array do not reach this adapter,
        // but the HsvColor objects are shared.
        this.colors = colors.copyOf()
    }

    /**
     * The listeners capture the bound position, so a reused grid must not keep them. Its selection
     * is cleared for the same reason.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        val viewHolder = holder as GridViewHolder
        viewHolder.gridView.setOnItemClickListener(null)
        viewHolder.gridView.setOnItemLongClickListener(null)
        viewHolder.gridView.setOnItemSelectedListener(null)
        viewHolder.gridView.clearSelection()
    }

    val itemsPerPage: Int
        get() = columns * rows

    override fun getItemCount(): Int {
        return Math.ceil((colors.size.toDouble() / itemsPerPage).toDouble()).toInt()
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as GridViewHolder

        val pageStart = itemsPerPage * position
        // Same as min(colors.size - 1, last slot of this page); the first term reduces because
        // pageStart is itemsPerPage * position.
        var pageEnd = colors.size - itemsPerPage * position + pageStart - 1
        if (pageEnd > itemsPerPage * (position + 1) - 1) {
            pageEnd = itemsPerPage * (position + 1) - 1
        }

        val adaptableGrid = holder.gridView
        adaptableGrid.setRowCount(rows)
        adaptableGrid.setColumnCount(columns)
        adaptableGrid.setHorizontalItemSpacing(horizontalSpacing)
        adaptableGrid.setVerticalItemSpacing(verticalSpacing)
        adaptableGrid.setSideMargin(0)

        // Adjust grid for magnification.
        if (selectionStyle is Magnification.Zoom) {
            val scale = selectionStyle.scale
            val resources = adaptableGrid.getResources()
            val buttonSize = resources.getDimensionPixelSize(R.dimen.color_button_size)
            val pagerHeight = resources.getDimensionPixelSize(R.dimen.color_tools_fragment_container_height)
            val pagerBottomMargin = resources.getDimensionPixelSize(R.dimen.color_tools_bottom_navigation_height)
            val availablePagerSpace = pagerHeight - 2 * pagerBottomMargin

            val marginFromSideMargin = FrameTimer.roundToInt(0.5f * (scale - 1) * buttonSize)
            val marginFromHorizontalSpacing = 2 * marginFromSideMargin
            val marginFromVerticalSpacing = 2 * marginFromSideMargin
            val maxForVerticalSpacing = FrameTimer.roundToInt(
                (availablePagerSpace - (rows * buttonSize + marginFromVerticalSpacing)).toFloat() / (rows - 1))

            val finalHorizontalSpacing = Math.max(horizontalSpacing, marginFromHorizontalSpacing)
            val finalVerticalSpacing = Math.min(Math.max(verticalSpacing, marginFromVerticalSpacing), maxForVerticalSpacing)

            adaptableGrid.setHorizontalItemSpacing(finalHorizontalSpacing)
            adaptableGrid.setVerticalItemSpacing(finalVerticalSpacing)

            adaptableGrid.setSideMargin(marginFromSideMargin)
        }

        adaptableGrid.setAdapter(ColorGridAdapter(colors, selectionStyle, pageStart, pageEnd))

        // Set the tag for later use of the pager adapter.
        val container = holder.itemView
        container.tag = position
        adaptableGrid.tag = position
        adaptableGrid.setTag(R.id.color_page_tag, position)

        // Set view IDs and directional focus for custom navigation between pages.
        // Top leftmost position has ID "currentPosition" * 1000 + 100.
        // Bottom rightmost position has ID "currentPosition" * 1000 + 100 + items per page.
        val firstChild = adaptableGrid.getChildAt(0)
        // Child views exist only once the grid has created them. Without them, no IDs or focus
        // links are set.
        if (firstChild != null) {
            // For example, page 2 with 12 per page gives 2100 for the first item and 2112 for the
            // last. IDs stay unique across pages while itemsPerPage is below 1000.
            firstChild.id = position * 1000 + 100
            // If it is not position 0 then set up and left focus (both left focus and up focus ids are the same).
            if (position > 0) {
                firstChild.nextFocusUpId = (position - 1) * 1000 + 100 + itemsPerPage
                firstChild.nextFocusLeftId = firstChild.nextFocusUpId
            }
        }

        // With a single child this is the same view as firstChild, so its ID becomes the
        // last-position ID.
        val lastChild = adaptableGrid.getChildAt(adaptableGrid.getChildCount() - 1)
        if (lastChild != null) {
            lastChild.id = position * 1000 + 100 + itemsPerPage
            // If it is not last position then set right and forward focus (both right focus and forward focus ids are the same).
            if (position < itemCount - 1) {
                lastChild.nextFocusForwardId = (position + 1) * 1000 + 100
                lastChild.nextFocusRightId = lastChild.nextFocusForwardId
            }
        }

        /*
         * If the adapter has set a selection and this item displays a part of the collection containing the selected
         * index, the grid is set to select the corresponding position.
         */
        selection?.index?.let { selectedIndex ->
            adaptableGrid.clearSelection()
            if (pageStart <= selectedIndex && pageEnd >= selectedIndex) {
                adaptableGrid.selectItem(selectedIndex % itemsPerPage)
            }
            adaptableGrid.jumpDrawablesToCurrentState()
        }

        adaptableGrid.setOnItemSelectedListener { gridView, view, index ->
            val columnCount = gridView.columnCount
            val rowCount = gridView.rowCount
            val selectionPageIndex = columnCount * rowCount
            selection?.let { selection ->
                val selectionPage = selection.index / selectionPageIndex
                if (selectionPage != position) {
                    gridView.post { notifyItemRangeChanged(selectionPage, 1, null) }
                }
            }
            // Converts a page-local index to a global one: page 1, local 3, 12 per page gives 15.
            val index1 = position * selectionPageIndex + index
            selection?.select(index1)
            itemSelectedListener?.invoke(gridView, view, index1)
            true
        }

        adaptableGrid.setOnItemClickListener { view, i ->
            itemClickListener?.invoke(view, position * itemsPerPage + i)
        }

        adaptableGrid.setOnItemLongClickListener { view, i ->
            itemLongClickListener?.invoke(view, position * itemsPerPage + i)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.layout_palette_page, parent, false)
        return GridViewHolder(view)
    }
}
