/*
 * Hosts the sign-in and sign-up screens inside a navigation host, and picks the graph from intent
 * extras. onCreate inflates the layout by hand, builds the binding, locks orientation on phones,
 * and wires the close icon to a confirmation dialog. That dialog reports back through the
 * AlertDialogFragment.Listener callbacks. Cancelling the dialog and pressing back both finish with
 * RESULT_CANCELED.
 */
package com.renreria.nimbus.authentication

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentContainerView
import androidx.navigation.fragment.NavHostFragment
import app.host.HostActivity
import com.renreria.bamboopapertab.R
import databinding.LoginBinding
import dialogs.AlertDialogFragment

class LoginActivity: HostActivity(), AlertDialogFragment.Listener {

    private lateinit var binding : LoginBinding

    companion object {
        /**
         * Alias of RESULT_CANCELED so callers can compare results without referring to Activity.
         */
        const val resultCanceled = RESULT_CANCELED
    }

    /**
     * Called by the skip dialog; it reports cancellation and then closes the activity.
     */
    override fun onCancel() {
        setResult(resultCanceled)
        finish()
    }

    /**
     * The result has to be set before super, which finishes the activity.
     */
    override fun onBackPressed() {
        setResult(resultCanceled)
        super.onBackPressed()
    }

    override fun onConfirm() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflated with a null parent, so the root carries no parent layout params. The binding is
        // then assembled by hand from the looked-up views.
        val view = layoutInflater.inflate(R.layout.renreria_id_activity_login, null, false)
        // Thrown when the inflated layout lacks one of the required views
        fun missingView(id: Int) =
            NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        val closeIv = view.findViewById<ImageView>(R.id.renreriaIdCloseIv)
            ?: throw missingView(R.id.renreriaIdCloseIv)
        val logoImage = view.findViewById<ImageView>(R.id.renreriaIdLogoImage)
            ?: throw missingView(R.id.renreriaIdLogoImage)
        val navHostView = view.findViewById<FragmentContainerView>(R.id.renreriaIdNavHostFragment)
            ?: throw missingView(R.id.renreriaIdNavHostFragment)
        // The layout root must be a ConstraintLayout, otherwise this cast throws
        // ClassCastException.
        binding = LoginBinding(view as ConstraintLayout, closeIv, logoImage, navHostView)

        binding.run {
            setContentView(root)

            // Tablets follow the sensor in every direction, while phones stay in portrait.
            requestedOrientation = if (resources.getBoolean(R.bool.isTablet)) {
                ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

            // If no NavHostFragment is found, no graph is set and the screen shows no flow.
            val navHostFragment = supportFragmentManager.findFragmentById(R.id.renreriaIdNavHostFragment) as NavHostFragment?
            navHostFragment?.run {
                // Only an explicit true selects sign-up. A missing extra or missing extras both
                // fall through to login.
                if (intent.extras?.getBoolean("isSignUpFlow") == true) {
                    intent.extras?.remove("isSignUpFlow")
                    navController.setGraph(R.navigation.renreria_id_sign_up_nav_graph)
                } else {
                    // presetEmail can be null. presetEmailFixed is null when the intent has no
                    // extras, and false when the key is absent.
                    val loginNavGraphArguments = bundleOf(
                        "presetEmail" to intent.extras?.getString("presetEmail"),
                        "presetEmailFixed" to intent.extras?.getBoolean("presetEmailFixed", false)
                    )
                    navController.setGraph(R.navigation.renreria_id_login_nav_graph, loginNavGraphArguments)
                }
            }

            // The close icon is hidden only when this extra is true. Otherwise tapping it asks
            // whether to skip signing in.
            if (intent.extras?.getBoolean("closeButtonHidden") == true) {
                renreriaIdCloseIv.visibility = View.GONE
            } else {
                renreriaIdCloseIv.setOnClickListener {
                    val title = getString(R.string.authentication_skip_renreria_id_title)
                    val message = getString(R.string.authentication_skip_renreria_id_message)
                    val leftAction = getString(R.string.authentication_skip_button)
                    val rightAction = getString(R.string.authentication_cancel_button)
                    val dialog = AlertDialogFragment()
                    dialog.title = title
                    dialog.message = message
                    dialog.leftAction = leftAction
                    dialog.rightAction = rightAction
                    dialog.show(supportFragmentManager, "AlertDialogFragment")
                }
            }

        }


    }
}
