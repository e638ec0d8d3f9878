/*
 * Holds a list item whose root view must itself be an ImageView.
 */
package app.style.preview

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

class PreviewViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val image: ImageView = view as ImageView
}
