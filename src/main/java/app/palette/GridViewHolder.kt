/*
 * Holds one pager page and exposes its AdaptableGrid, failing at once if the layout lacks that id.
 */
package app.palette

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.renreria.bamboopapertab.R
import com.renreria.uicomponents.grid.AdaptableGrid

class GridViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val gridView: AdaptableGrid = itemView.findViewById(R.id.adaptable_grid)!!
}
