/*
 * Handles a dialog click for one of two library dialogs, chosen by mode. Mode 0 asks a
 * BaseActivity context to show its logout dialog and then sets the cloud error session to 3. Any
 * other mode reads the export dialog's name field and radio group. If the name is blank it shows
 * an invalid-filename message. Otherwise it exports the selected book or opens a book file with
 * that name, then dismisses the dialog.
 */
package app.listeners;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import app.dialog.DialogUtils;
import app.ui2.BaseActivity;
import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.controller.LibraryController;

import androidx.appcompat.app.AlertDialog;

public final class LibraryDialogClickListener implements DialogInterface.OnClickListener {
    public final LibraryController controller;
    public final int mode;

    public LibraryDialogClickListener(LibraryController libraryController, int i7) {
        this.mode = i7;
        this.controller = libraryController;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i7) {
        int i10 = this.mode;
        int i11 = 1;
        LibraryController libraryController = this.controller;
        switch (i10) {
            case 0:
                Context activityContext = libraryController.getActivityContext();
                // Only a BaseActivity can show the logout dialog; any other context just logs a
                // warning. The cloud error session is set in both cases.
                if (activityContext instanceof BaseActivity) {
                    ((BaseActivity) activityContext).showLogoutDialog(true);
                } else {
                    Log.w("LibraryController", "Could not perform logout - no suitable context!");
                }
                libraryController.prefsManager.setCloudErrorSession(3);
                return;
            default:
                AlertDialog exportDialog = (AlertDialog) dialogInterface;
                EditText editText = (EditText) exportDialog.findViewById(R.id.library_export_book_dialog_name_edit_text);
                String obj = editText.getText().toString();
                // i11 stays 1 only when the name has at least one non-whitespace character. A name
                // such as "   " counts as blank, so the dialog stays open and shows the
                // invalid-filename message.
                if (obj == null || TextUtils.getTrimmedLength(obj) <= 0) {
                    i11 = 0;
                }
                if (i11 != 0) {
                    int checkedRadioButtonId = ((RadioGroup) exportDialog.findViewById(R.id.library_export_book_dialog_radio_group)).getCheckedRadioButtonId();
                    // The "will" option exports the selected book and ignores the typed name. Any
                    // other checked id, including -1 when no button is checked, opens a book file
                    // with the typed name.
                    if (checkedRadioButtonId == R.id.library_export_book_dialog_option_will) {
                        libraryController.exportSelectedBook();
                    } else {
                        String editableText = ((EditText) exportDialog.findViewById(R.id.library_export_book_dialog_name_edit_text)).getEditableText().toString();
                        if (editableText != null && TextUtils.getTrimmedLength(editableText) > 0) {
                            libraryController.openBookFile(editableText);
                        }
                    }
                    // The dialog is dismissed only on the valid-name path, after the export or
                    // open call returns.
                    dialogInterface.dismiss();
                    return;
                }
                DialogUtils.showMessage(R.string.file_export_pdf_invalid_filename, libraryController.getActivityContext());
                return;
        }
    }
}
