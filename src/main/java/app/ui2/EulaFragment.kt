/*
 * Shows one legal document in a WebView. newInstance stores the chosen EulaType in the arguments
 * bundle. Once the view is inflated, the fragment reads the type back and loads either the
 * privacy-policy path or the terms-of-use path from string resources. If the type is absent or is
 * not an EulaType, nothing is loaded.
 */
package app.ui2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.renreria.bamboopapertab.R

class EulaFragment : Fragment() {

    companion object {
        const val TAG = 0

        fun newInstance(eulaType: EulaType): EulaFragment {
            val eulaFragment = EulaFragment()
            val args = Bundle()
            // The key "EulaType" must match the key read back in onViewCreated.
            args.putSerializable("EulaType", eulaType)
            eulaFragment.arguments = args
            return eulaFragment
        }
    }

    enum class EulaType {
        PRIVACY_POLICY, TERMS_OF_USE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.eula_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Looked up nullably, so if the inflated layout lacks this id, both loads below are
        // skipped.
        val termsOfUseWebView= view.findViewById<WebView>(R.id.termsOfUseWebView)
        val eulaType = arguments?.getSerializable("EulaType") as? EulaType
        eulaType?.let {
            when (eulaType) {
                EulaType.PRIVACY_POLICY -> termsOfUseWebView?.loadUrl(requireContext().getString(R.string.privacy_policy_html_path))
                EulaType.TERMS_OF_USE -> termsOfUseWebView?.loadUrl(requireContext().getString(R.string.eula_html_path))
            }
        }
    }

}
