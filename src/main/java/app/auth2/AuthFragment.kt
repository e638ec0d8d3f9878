/*
 * Base fragment for authentication screens that fetches a view model of the subclass's chosen
 * class in onCreate and observes it in onViewCreated, tied to the view lifecycle so observers stop
 * with the view. Dialog events become a one-button alert. Loading and input-validity changes are
 * merged into updateState. The error list drives both the optional error label and the subclass's
 * showErrors.
 */
package app.auth2

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.password.NoOpClickListener
import com.renreria.bamboopapertab.R

abstract class AuthFragment<VM : AuthViewModel> : Fragment() {

    lateinit var viewModel: VM

    abstract val viewModelClass: Class<VM>

    abstract fun showErrors(errors: List<AuthError>)

    protected open val errorView: TextView? get() = null

    protected open fun updateState(loading: Boolean, hasValidInput: Boolean) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(viewModelClass)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.dialogEvent.observe(viewLifecycleOwner) { (title, message) ->
            AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.authentication_dialog_button_ok, NoOpClickListener)
                .create()
                .show()
        }
        viewModel.loading.observe(viewLifecycleOwner) {
            // Either flag may not have emitted yet, so a missing value falls back to false; each
            // change passes both current values together.
            updateState(it, viewModel.hasValidInput.value ?: false)
        }
        viewModel.hasValidInput.observe(viewLifecycleOwner) {
            updateState(viewModel.loading.value ?: false, it)
        }
        viewModel.firstErrorRes.observe(viewLifecycleOwner) { messageRes ->
            if (messageRes != 0) {
                errorView?.visibility = View.VISIBLE
                errorView?.text = getString(messageRes)
            } else {
                errorView?.visibility = View.GONE
            }
        }

        viewModel.errors.observe(viewLifecycleOwner) {
            // Null entries are dropped, so subclasses only ever receive real errors.
            showErrors(it.filterNotNull())
        }
    }


}
