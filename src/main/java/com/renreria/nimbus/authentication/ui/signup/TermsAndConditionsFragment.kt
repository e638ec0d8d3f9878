/*
 * Shows the terms step of sign-up: onCreateView inflates the layout, checks that each required
 * view exists and builds a CheckBoxFormBinding. onViewCreated turns two labels into text with
 * links that open the privacy policy and terms URLs. It also keeps the continue button in step
 * with two of the check boxes. Continue forwards the SignUpRequest received under "signUpRequest"
 * to the profile-creation screen, copied with marketingConsent taken from the remaining check box.
 */
package com.renreria.nimbus.authentication.ui.signup

import app.colorpicker.UrlOpener
import app.ui.forms.CheckBoxFormBinding
import app.password.LinkAction
import tooltip.TooltipUtils
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.renreria.bamboopapertab.R
import com.renreria.nimbus.authentication.models.requests.SignUpRequest
import com.renreria.nimbus.authentication.ui.views.RenreriaIdHeaderView

class TermsAndConditionsFragment() : Fragment() {

    /**
     * Assigned only in onCreateView; the other members read it afterwards.
     */
    lateinit var binding: CheckBoxFormBinding

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // The container is not used as parent, so the root's layout_* attributes are not resolved
        // against it.
        val view = inflater.inflate(R.layout.renreria_id_fragment_terms_and_conditions, null, false)
        // Each required view is looked up in turn; the first one missing is reported below
        var missingId = R.id.signUpContinueBtn
        val submitButton = view.findViewById<Button>(R.id.signUpContinueBtn)
        if (submitButton != null) {
            missingId = R.id.signUpEmailNoticeCheckbox
            val emailNoticeCheckBox = view.findViewById<CheckBox>(R.id.signUpEmailNoticeCheckbox)
            if (emailNoticeCheckBox != null) {
                missingId = R.id.signUpEmailNoticeTv
                // The notice text view is only checked for presence; it is not kept in the
                // binding.
                if (view.findViewById<TextView>(R.id.signUpEmailNoticeTv) != null) {
                    missingId = R.id.signUpHeaderLayout
                    if (view.findViewById<RenreriaIdHeaderView>(R.id.signUpHeaderLayout) != null) {
                        missingId = R.id.signUpPrivacyPolicyCheckbox
                        val privacyPolicyCheckBox = view.findViewById<CheckBox>(R.id.signUpPrivacyPolicyCheckbox)
                        if (privacyPolicyCheckBox != null) {
                            missingId = R.id.signUpPrivacyPolicyTv
                            val privacyPolicyLabel = view.findViewById<TextView>(R.id.signUpPrivacyPolicyTv)
                            if (privacyPolicyLabel != null) {
                                missingId = R.id.signUpTermCheckbox
                                val termCheckBox = view.findViewById<CheckBox>(R.id.signUpTermCheckbox)
                                if (termCheckBox != null) {
                                    missingId = R.id.signUpTermTv
                                    val termLabel = view.findViewById<TextView>(R.id.signUpTermTv)
                                    if (termLabel != null) {
                                        // Throws ClassCastException if the layout's root is not a
                                        // ConstraintLayout.
                                        val root = view as ConstraintLayout
                                        binding = CheckBoxFormBinding(root, submitButton, emailNoticeCheckBox,
                                                privacyPolicyCheckBox, privacyPolicyLabel, termCheckBox, termLabel)
                                        return root
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null; missingId was set just before that lookup, so
        // the message names the first view that is absent.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.apply {
            // Clicking the linked label text opens the URL from the privacy_policy_url string
            // resource.
            val privacyPolicyAction =
                    LinkAction(getString(R.string.authentication_privacy_policy_label)) { UrlOpener.openUrl(this@TermsAndConditionsFragment, getString(R.string.privacy_policy_url)) }
            TooltipUtils.setClickableFormattedText(firstLabel, getString(R.string.authentication_terms_check_box_format), privacyPolicyAction)

            val termAction = LinkAction(getString(R.string.authentication_terms_label)) {
                UrlOpener.openUrl(this@TermsAndConditionsFragment, getString(R.string.terms_of_use_url))
            }
            // Both labels use the same format string; only the link text and the URL opened
            // differ.
            TooltipUtils.setClickableFormattedText(secondLabel, getString(R.string.authentication_terms_check_box_format), termAction)

            // Either of these two boxes changing re-evaluates the button; firstCheckBox has no
            // listener and never gates it.
            thirdCheckBox.setOnCheckedChangeListener { _, _ ->
                updateContinueButton()
            }

            secondCheckBox.setOnCheckedChangeListener { _, _ ->
                updateContinueButton()
            }

            // Sets the button state once at view creation, before any box has been toggled.
            updateContinueButton()

            submitButton.setOnClickListener {
                val nav = this@TermsAndConditionsFragment.findNavController()
                val args = Bundle()
                // Reads the request that SignUpFragment put under "signUpRequest". If the
                // arguments or the entry are missing, null is forwarded.
                val signUpRequest = arguments?.getParcelable<SignUpRequest>("signUpRequest")
                // copy leaves the received request unchanged and forwards a new one with
                // marketingConsent set from firstCheckBox.
                args.putParcelable("signUpRequest", signUpRequest?.copy(marketingConsent = firstCheckBox.isChecked))
                nav.navigate(R.id.action_terms_to_profileCreation, args)
            }
        }
    }

    fun updateContinueButton() {
        // Both boxes are required. Example: secondCheckBox checked and thirdCheckBox unchecked
        // gives a disabled button; checking thirdCheckBox enables it.
        binding.submitButton.isEnabled = binding.thirdCheckBox.isChecked && binding.secondCheckBox.isChecked
    }
}
