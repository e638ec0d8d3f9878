/*
 * Shows the email-verification screen and makes one text view open an external web page when
 * tapped. onCreateView inflates the layout and checks, in a fixed order, that six views exist,
 * throwing with the resource name of the first one that is absent. Only the ScrollView root and
 * the resend text view are passed to ScrollTextBinding. onViewCreated then attaches the click
 * handler, which depends on that binding having been set.
 */
package com.renreria.nimbus.authentication.ui.signup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import app.colorpicker.UrlOpener
import app.ui.forms.ScrollTextBinding
import com.renreria.bamboopapertab.R
import com.renreria.nimbus.authentication.ui.views.RenreriaIdHeaderView

class EmailVerificationFragment : Fragment() {

    lateinit var binding: ScrollTextBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.renreria_id_fragment_email_verification, null, false)
        // missingId always names the view being checked; the order is divider, header, form
        // container, no-email text, resend text, then sign-in text, and the first absent view is
        // the one reported.
        var missingId = R.id.signInDivider
        if (rootView.findViewById<View>(R.id.signInDivider) != null) {
            missingId = R.id.signInHeaderLayout
            if (rootView.findViewById<RenreriaIdHeaderView>(R.id.signInHeaderLayout) != null) {
                missingId = R.id.signInLoginFormContainer
                if (rootView.findViewById<FragmentContainerView>(R.id.signInLoginFormContainer) != null) {
                    missingId = R.id.signInNoEmailTv
                    if (rootView.findViewById<TextView>(R.id.signInNoEmailTv) != null) {
                        missingId = R.id.signInResendTv
                        val resendText: TextView? = rootView.findViewById(R.id.signInResendTv)
                        if (resendText != null) {
                            missingId = R.id.signInToRenreriaIdTv
                            if (rootView.findViewById<TextView>(R.id.signInToRenreriaIdTv) != null) {
                                // The layout's root must be a ScrollView for this cast to succeed.
                                val scrollView = rootView as ScrollView
                                binding = ScrollTextBinding(
                                        scrollView,
                                        resendText
                                )
                                return scrollView
                            }
                        }
                    }
                }
            }
        }
        // Reached only when one of the six lookups returned null.
        throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(missingId))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each tap passes this fragment and the fixed page address to UrlOpener; nothing else on
        // the screen reacts to input.
        binding.activationText.setOnClickListener {
            UrlOpener.openUrl(this, "https://www.tablet-maker.example/")
        }
    }
}
