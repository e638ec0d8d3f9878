/*
 * The shared base of the conflict dialog and the conflict bottom sheet. It builds the conflict
 * list and the three keep-all buttons, then follows the view model's conflict list and completion
 * events. The view model comes from the activity, so the dialog and the screen that asked for it
 * share one state. The adapter's per-book choices go straight to that view model's cloud service.
 * Cancelling applies DO_NOT_USE to every book, and any dismissal clears dismissPending.
 */
package app.conflicts

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.cloud.nimbus.ConflictStrategy
import app.ui2.ActionClickListener
import app.ui2.NavigationClickListener
import app.ui2.ResultObserver
import app.ui2.ScreenStateObserver
import com.renreria.bamboopapertab.R

/**
 * The list of books in conflict, each with its own choices, and the choices for all of them at
 * once. Cancelling skips the books still waiting for a choice.
 */
abstract class ConflictDialogBase : AppCompatDialogFragment() {
    /**
     * Set only in onCreateView, which is why onDismiss checks isInitialized before using it.
     */
    lateinit var viewModel: ConflictResolutionViewModel

    @JvmField
    val dialogProvider: DialogFragment = this
    @JvmField
    var adapter: ConflictAdapter? = null
    @JvmField
    var recyclerView: RecyclerView? = null
    @JvmField
    var keepAllLocalButton: View? = null
    @JvmField
    var keepAllServerButton: View? = null
    @JvmField
    var keepAllBothButton: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Scoped to the activity, so the instance outlives this dialog and is the same one the
        // activity reads.
        viewModel = ViewModelProvider(requireActivity()).get(ConflictResolutionViewModel::class.java)
        val view = inflater.inflate(R.layout.dialog_conflicts, container, false)
        adapter = ConflictAdapter(viewModel.cloudService)
        recyclerView = view.findViewById<RecyclerView>(R.id.conflicts_list)!!.also {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }
        keepAllLocalButton = view.findViewById<View>(R.id.conflicts_keep_all_local)!!.also { it.setOnClickListener(ActionClickListener(this, 2)) }
        keepAllServerButton = view.findViewById<View>(R.id.conflicts_keep_all_server)!!.also { it.setOnClickListener(NavigationClickListener(this, 2)) }
        keepAllBothButton = view.findViewById<View>(R.id.conflicts_keep_all_both)!!.also { it.setOnClickListener(SheetActionClickListener(this, 0)) }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Tied to viewLifecycleOwner, so the observers stop when the view is destroyed and are not
        // added twice when the view is built again.
        viewModel.conflicts.observe(viewLifecycleOwner, ResultObserver(this, 5))
        viewModel.itemEvents.observe(viewLifecycleOwner, ScreenStateObserver(this, 5))
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Runs on back or a touch outside, not on a dismiss from code. DO_NOT_USE is the strategy
        // the view model's stateMap marks with 1, so every book left counts as done.
        viewModel.cloudService.applyStrategyToAll(ConflictStrategy.DO_NOT_USE)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Guards a dismissal that comes before the view, and so the view model, was ever created.
        if (::viewModel.isInitialized) {
            viewModel.dismissPending = false
        }
    }
}
