/*
 * Lists the books in conflict and turns each row's three buttons into a strategy sent to the cloud
 * service for that book: keep local, keep the server's, or keep both. updateConflicts replaces the
 * list whole, and the adapter keeps no other state.
 */
package app.conflicts

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.cloud.nimbus.ConflictStrategy
import app.cloud.nimbus.NimbusCloudService
import com.renreria.bamboopapertab.R

/**
 * The books in conflict; a choice in a row goes to the cloud service for that book alone.
 */
class ConflictAdapter(private val cloudService: NimbusCloudService) : RecyclerView.Adapter<ConflictViewHolder>() {
    private var items: List<BookConflictItem> = emptyList()

    /**
     * The list is stored as given and every row is rebound, since no diff is computed.
     */
    fun updateConflicts(conflicts: List<BookConflictItem>) {
        items = conflicts
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ConflictViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_conflict, parent, false))

    override fun onBindViewHolder(holder: ConflictViewHolder, position: Int) {
        // Each lambda receives the bound row's item and sends only its bookId, so a click changes
        // that one book.
        holder.bind(items[position],
            { cloudService.updateOperationStrategy(it.bookId, ConflictStrategy.USE_LOCAL) },
            { cloudService.updateOperationStrategy(it.bookId, ConflictStrategy.USE_SERVER) },
            { cloudService.updateOperationStrategy(it.bookId, ConflictStrategy.USE_BOTH) })
    }

    override fun getItemCount() = items.size
}
