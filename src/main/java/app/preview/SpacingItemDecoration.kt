/*
 * Turns edge-effect offsets into extra horizontal space before the first item and after the last,
 * so the list appears to stretch when overscrolled.
 */
package app.preview

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

class SpacingItemDecoration(private val recyclerView: RecyclerView) : RecyclerView.ItemDecoration(), SpringEdgeEffect.EdgeOffsetListener {

  private var firstItemInset: Int = 0
  private var lastItemInset: Int = 0

  override fun onOffset(offset: Float, edge: Int) {
    // Edge ids follow RecyclerView.EdgeEffectFactory directions, and top and bottom offsets are
    // ignored.
    when (edge) {
      // left edge
      0 -> {
        firstItemInset = offset.roundToInt()
      }
      // right edge
      2 -> {
        lastItemInset = offset.roundToInt()
      }
    }

    if (recyclerView.itemDecorationCount != 0) {
      recyclerView.invalidateItemDecorations()
    }
  }

  override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
    val position = parent.getChildAdapterPosition(view)

    when (position) {
      // In a one-item list only the left inset applies, because position 0 is checked first.
      0 -> outRect.set(firstItemInset, 0, 0, 0)
      else -> {
        val viewHolderPosition = parent.getChildAdapterPosition(view)
        // Without an adapter this is NO_POSITION, so no child passes the last-item test. With 5
        // items, position 4 gets lastItemInset.
        val childCount = parent.adapter?.itemCount ?: RecyclerView.NO_POSITION

        if (viewHolderPosition == childCount - 1) {
          outRect.set(0, 0, lastItemInset, 0)
        } else {
          outRect.set(0, 0, 0, 0)
        }
      }
    }
  }

}
