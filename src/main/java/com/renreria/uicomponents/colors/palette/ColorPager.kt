/*
 * Pages an array of HsvColor through grids built by ColorPagerAdapter, using row and column
 * counts, margins, item spacing and a magnification transformer read from XML attributes. Each
 * call to setColors builds a new adapter that shares selectionState and has its listeners wired
 * up. Those listeners turn a page-local position into a global index, computed as the page times
 * the items per page plus the position, before handing it to the public callbacks.
 */
package com.renreria.uicomponents.colors.palette

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager
import app.palette.ColorPagerAdapter
import app.palette.Magnification
import com.renreria.bamboopapertab.R
import com.renreria.uicomponents.colors.model.HsvColor
import com.renreria.uicomponents.grid.AdaptableGrid
import selection.SelectedIndex
import v2.UiStyleables

class ColorPager : ViewPager {

  /**
   * The same instance is given to every adapter, so the selected index survives when setColors
   * replaces the adapter.
   */
  val selectionState: SelectionState = SelectionState()
  /**
   * Set only from an integer resource referenced by an attribute, and 0 otherwise.
   */
  var rowCount: Int = 0
  var columnCount: Int = 0
  var pagerMargin: Int = 0
  var itemSpacing: Int = 0
  /**
   * Replaced in the attribute constructor: magnification 0 gives NoMagnification, magnification 1
   * gives Zoom, and any other value keeps NONE.
   */
  var pageTransformer: Magnification = Magnification.NONE
  var onItemClickListener: ((View, Int) -> Unit)? = null
  var onItemLongClickListener: ((View, Int) -> Unit)? = null
  var onItemSelectedListener: ((AdaptableGrid, View, Int) -> Unit)? = null

  class SelectionState : SelectedIndex()

  /**
   * This constructor reads no attributes, so the counts stay 0 and the transformer stays NONE.
   */
  constructor(context: Context) : super(context)
  constructor(
      context: Context,
      attrs: AttributeSet
  ) : super(context, attrs) {
    val typedArray = context.obtainStyledAttributes(attrs, UiStyleables.colorPager, DEFAULT_FLAGS, DEFAULT_FLAGS)

    /**
     * These defaults are used by Zoom unless the attributes override them.
     */
    var duration = 120L
    var scale = 1.5f
    var magnification = 0
    /**
     * The loop visits only the attributes actually set, and each index is a position in
     * UiStyleables.colorPager.
     */
    for (i in 0 until typedArray.indexCount) {
      val idx = typedArray.getIndex(i)
      when (idx) {
        3 -> {
          // The attribute must reference an integer resource, because its value is looked up with
          // getInteger.
          val colId = typedArray.getResourceId(idx, -1)
          columnCount = resources.getInteger(colId)
        }

        5 -> {
          val rowId = typedArray.getResourceId(idx, -1)
          rowCount = resources.getInteger(rowId)
        }

        4 -> {
          // The margin is kept for the adapter and also applied as the gap between pages.
          this.pagerMargin = typedArray.getDimensionPixelSize(idx, 0)
          setPageMargin(this.pagerMargin)
        }


        6 -> {
          this.itemSpacing = typedArray.getDimensionPixelSize(idx, 0)
        }

        2 -> {
          // A value that cannot be read as an int falls back to 0, which means no magnification.
          magnification = try {
            typedArray.getInt(idx, 0)
          } catch (e: Exception) {
            0
          }
        }
        1 -> {
          scale = typedArray.getFloat(idx, scale)
        }
        0 -> {
          duration = typedArray.getInt(idx, duration.toInt()).toLong()
        }
      }
    }
    typedArray.recycle()

    /**
     * For example, magnification 1 with the default values gives Zoom(120, 1.5f).
     */
    this.pageTransformer = when (magnification) {
      0 -> Magnification.NoMagnification
      1 -> Magnification.Zoom(duration, scale)
      else -> pageTransformer
    }

    overScrollMode = View.OVER_SCROLL_NEVER
  }

  /**
   * The adapter captures the counts, spacing and transformer at the time of this call, so later
   * changes to them take effect only after the next setColors.
   */
  private fun setColorGroupAdapter(colors: Array<HsvColor>) {
    val colorAdapter = ColorPagerAdapter(
        colors,
        rowCount,
        columnCount,
        pagerMargin,
        itemSpacing,
        pageTransformer
    )
    colorAdapter.selection = selectionState
    setAdapter(colorAdapter)
    setListeners(colorAdapter)
  }

  private fun setListeners(colorAdapter: ColorPagerAdapter) {
    // For example, with 12 items per page, position 3 on page 2 is reported as 27.
    colorAdapter.itemClickListener = { v, p ->
      val itemPerPage = getAdapter()!!.itemsPerPage
      onItemClickListener?.invoke(v, currentItem * itemPerPage + p)
    }
    colorAdapter.itemLongClickListener = { v, p ->
      val itemPerPage = getAdapter()!!.itemsPerPage
      onItemLongClickListener?.invoke(v, currentItem * itemPerPage + p)
    }
    // Events from grids that are not on the current page are ignored, and the lambda always
    // returns true.
    colorAdapter.itemSelectedListener = { view, v, i ->
      val adapterPosition = (view.tag as Int)
      if (adapterPosition == currentItem) {
        val columnCount = view.columnCount
        val itemsPerPage = view.rowCount * columnCount
        // childCount counts only the pages the pager currently keeps attached.
        val totalItems = childCount
        val adapter = getAdapter()
        // Clear the selection on grids of other pages and remember the selected index
        for (j in 0 until totalItems) {
          val childGrid = getChildAt(j).findViewById<AdaptableGrid>(R.id.adaptable_grid)
          if (childGrid != null && adapter != null) {
            // Grids belonging to any other page lose their selection, so only one page shows a
            // selection.
            if (!adapter.isGridOnPage(childGrid, adapterPosition)) {
              childGrid.clearSelection()
            } else {
              // For example, with 3 rows and 4 columns, item 5 on page 1 stores 1 * 12 + 5 = 17.
              selectionState.index = adapterPosition * itemsPerPage + i
            }
          }
        }
        onItemSelectedListener?.invoke(view, v, adapterPosition * itemsPerPage + i)
      }
      true
    }
  }

  fun setColors(colors: Array<HsvColor>) {
    // Installing a new adapter moves the pager back to the first page, so the current page is
    // saved here and restored afterwards.
    val currentIndex = currentItem
    setColorGroupAdapter(colors)
    currentItem = currentIndex
  }

  /**
   * Narrows the return type so callers can use members such as itemsPerPage without casting.
   */
  override fun getAdapter(): ColorPagerAdapter? {
    return super.getAdapter() as ColorPagerAdapter?
  }

  companion object {
    const val DEFAULT_FLAGS: Int = 0
  }
}
