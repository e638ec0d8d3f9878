/*
 * One row of the conflict list. bind fills the title and a "last modified" line, and hooks the
 * three choice buttons to the adapter's callbacks, each carrying this row's item. The buttons stay
 * enabled only while resolutionState is 1; states 2 and 3 leave them disabled.
 */
package app.conflicts

import android.text.format.DateFormat
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renreria.bamboopapertab.R
import java.util.Date

/**
 * One row of the conflict list: the book's title and date, and its three choices.
 */
class ConflictViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Looked up once per holder; the !! makes a layout without one of these ids fail when the
     * holder is built, not on a later click.
     */
    private val title: TextView = view.findViewById<TextView>(R.id.conflict_title)!!
    private val details: TextView = view.findViewById<TextView>(R.id.conflict_details)!!
    private val keepLocal: View = view.findViewById<View>(R.id.conflict_keep_local)!!
    private val keepServer: View = view.findViewById<View>(R.id.conflict_keep_server)!!
    private val keepBoth: View = view.findViewById<View>(R.id.conflict_keep_both)!!

    fun bind(item: BookConflictItem, onKeepLocal: (BookConflictItem) -> Unit,
             onKeepServer: (BookConflictItem) -> Unit, onKeepBoth: (BookConflictItem) -> Unit) {
        title.text = item.title
        // lastModified is read as epoch milliseconds and shown in the device's medium date format
        // and time zone.
        val date = DateFormat.getMediumDateFormat(itemView.context).format(Date(item.lastModified))
        details.text = itemView.context.getString(R.string.conflicts_last_modified_template, date)
        // New listeners on every bind, so a recycled row never calls back with the book it showed
        // before.
        keepLocal.setOnClickListener(OnKeepLocalClickListener(this, onKeepLocal, item))
        keepServer.setOnClickListener(OnKeepServerClickListener(this, onKeepServer, item))
        keepBoth.setOnClickListener(OnKeepBothClickListener(this, onKeepBoth, item))
        // choices are open only while the book waits for one
        setActionsEnabled(item.resolutionState == 1)
    }

    /**
     * Public, so a row can also be locked or opened again without a full rebind.
     */
    fun setActionsEnabled(enabled: Boolean) {
        keepLocal.isEnabled = enabled
        keepServer.isEnabled = enabled
        keepBoth.isEnabled = enabled
    }
}
