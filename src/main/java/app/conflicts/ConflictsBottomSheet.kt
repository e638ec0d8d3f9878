package app.conflicts

import android.app.Dialog
import android.os.Bundle
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * The conflict list as a bottom sheet, on phones; it opens fully expanded.
 */
class ConflictsBottomSheet : ConflictDialogBase() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        BottomSheetDialog(requireContext(), theme).also { it.setOnShowListener(SheetExpandOnShowListener()) }
}
