/*
 * Hosts the login form: inflates a screen with a header, a sign-up prompt and a container, then
 * adds LoginFormFragment to that container. The presetEmail and presetEmailFixed arguments are
 * passed through to the form. A fixed email hides the sign-up prompt; otherwise, tapping its link
 * navigates to sign-up.
 */
package com.renreria.nimbus.authentication.ui.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import app.password.LinkAction
import bindings.LoginBinding
import com.renreria.bamboopapertab.R
import com.renreria.nimbus.authentication.ui.views.RenreriaIdHeaderView
import androidx.navigation.fragment.findNavController
import tooltip.TooltipUtils

/**
 * Displays the main login screen.
 */
class LoginFragment : Fragment() {

    lateinit var binding: LoginBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Same pattern as the form: missingId tracks the lookup in progress so the exception names
        // the first absent view.
        val view = inflater.inflate(R.layout.renreria_id_fragment_login, null, false)
        // Id of the view currently looked up, reported if it is missing.
        var missingId = R.id.signInDontHaveAccountTv
        val dontHaveAccountTv = view.findViewById<TextView>(R.id.signInDontHaveAccountTv)
        if (dontHaveAccountTv != null) {
            missingId = R.id.signInHeaderLayout
            val headerLayout = view.findViewById<RenreriaIdHeaderView>(R.id.signInHeaderLayout)
            if (headerLayout != null) {
                missingId = R.id.signInLoginFormContainer
                val loginFormContainer = view.findViewById<FragmentContainerView>(R.id.signInLoginFormContainer)
                if (loginFormContainer != null) {
                    // Assumes the layout root is a ConstraintLayout; another root throws
                    // ClassCastException.
                    val root = view as ConstraintLayout
                    binding = LoginBinding(root, dontHaveAccountTv, headerLayout, loginFormContainer)
                    return root
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After recreation the child fragment manager restores the form under its tag, so this
        // check prevents adding a second copy.
        if (childFragmentManager.findFragmentByTag("loginFormFragment") == null) {
            val presetEmail = arguments?.getString("presetEmail")
            // A missing presetEmailFixed argument counts as false.
            val presetEmailFixed = arguments?.getBoolean("presetEmailFixed") ?: false
            val loginFormFragment = LoginFormFragment().apply {
                arguments = bundleOf("presetEmail" to presetEmail, "presetEmailFixed" to presetEmailFixed)
            }
            // commitAllowingStateLoss commits even after state has been saved; in that case this
            // add may not survive a restore.
            childFragmentManager.beginTransaction()
                .add(R.id.signInLoginFormContainer, loginFormFragment, "loginFormFragment")
                .commitAllowingStateLoss()
        }

        // With a fixed email, the sign-up prompt is removed from the layout entirely.
        if (arguments?.getBoolean("presetEmailFixed") == true) {
            binding.dontHaveAccountTv.visibility = View.GONE
        } else {
            // Only the sign-up label part of the prompt is clickable, and tapping it follows the
            // login-to-sign-up navigation action with no arguments.
            TooltipUtils.setClickableText(
                binding.dontHaveAccountTv,
                getString(R.string.authentication_dont_have_account_label),
                LinkAction(getString(R.string.authentication_sign_up_label)) {
                    this@LoginFragment.findNavController()
                        .navigate(R.id.action_login_to_signUp, null)
                }
            )
        }
    }
}
