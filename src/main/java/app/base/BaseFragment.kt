package app.base

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A bottom sheet fragment that keeps the screen's system UI flags (full screen) on its dialog.
 */
abstract class BaseFragment : BottomSheetDialogFragment() {
    var visibilityFlags: Int = 0

    override fun onStart() {
        super.onStart()
        dialog?.window?.decorView?.let { decor ->
            decor.systemUiVisibility = decor.systemUiVisibility or visibilityFlags
        }
    }
}
