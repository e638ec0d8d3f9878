/*
 * On show, a bottom-sheet dialog is forced open at full height with its collapsed state disabled,
 * so dragging down from there hides the sheet. Any other dialog type, or a sheet without a
 * behavior, is left unchanged.
 */
package app.conflicts;

import android.content.DialogInterface;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class SheetExpandOnShowListener implements DialogInterface.OnShowListener {
    @Override
    public final void onShow(DialogInterface dialogInterface) {
        BottomSheetDialog sheetDialog;
        // A dialog of any other type becomes null and falls through every check below.
        if (dialogInterface instanceof BottomSheetDialog) {
            sheetDialog = (BottomSheetDialog) dialogInterface;
        } else {
            sheetDialog = null;
        }

        if (sheetDialog != null) {
            BottomSheetBehavior behavior = sheetDialog.getBehavior();
            if (behavior != null) {
                // Open fully expanded and skip the collapsed state.
                behavior.setState(3);
                behavior.setSkipCollapsed(true);
            }
        }

    }
}
