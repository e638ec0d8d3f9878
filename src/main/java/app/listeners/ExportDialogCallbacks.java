/*
 * Serves two library callbacks. When an animation ends it marks the preview controller as
 * initialized. When a permission is granted it builds and shows the export-notebook dialog,
 * prefilled with the selected notebook's title. An ExportOptionCheckListener watches the radio
 * group and a ConfirmButtonTextWatcher watches the name field. Cancel goes to
 * DismissClickListener(1) and confirm to LibraryDialogClickListener in mode 1.
 */
package app.listeners;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.dialog.DialogUtils;
import app.ink.Notebook;
import app.preview.AnimationEndCallback;
import app.permission.SyncCallbacks;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.controller.BookPreviewController;
import com.renreria.bamboopapertab.controller.LibraryController;

public final class ExportDialogCallbacks implements AnimationEndCallback, SyncCallbacks {
    public final LibraryController controller;

    public ExportDialogCallbacks(LibraryController controller) {
        this.controller = controller;
    }

    @Override
    public void onEnd() {
        BookPreviewController previewController = controller.preferencesFragment;
        // Nothing is marked when the controller has no preview controller set.
        if (previewController != null) {
            // The flag is set under the preview controller's monitor, so code that synchronizes on
            // the same object sees it consistently.
            synchronized (previewController) {
                previewController.initialized = true;
            }
        }
    }

    @Override
    public void onPermissionGranted() {
        LibraryController prefController = controller;

        // Inflating with the builder's context applies the dialog theme to the custom layout.
        AlertDialog.Builder builder = DialogUtils.newBuilder(prefController.getActivityContext());
        View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.library_export_book_dialog, null, false);

        ((RadioGroup) view.findViewById(R.id.library_export_book_dialog_radio_group)).setOnCheckedChangeListener(new ExportOptionCheckListener(view));

        // The selected item must be a Notebook, because its title fills the name field below.
        Notebook item = (Notebook) prefController.libraryView.getSelectedItem();

        EditText nameEditText = (EditText) view.findViewById(R.id.library_export_book_dialog_name_edit_text);
        nameEditText.setText(item.title);
        // Puts the cursor after the prefilled title.
        nameEditText.setSelection(nameEditText.getText().length());
        nameEditText.addTextChangedListener(new ConfirmButtonTextWatcher(nameEditText, view));

        // The name field cannot take focus when the dialog opens, so the prefilled title stays as
        // set. The hint shows only when the text is empty.
        nameEditText.setFocusable(false);
        nameEditText.setFocusableInTouchMode(false);
        nameEditText.setHint(R.string.pdf_file_name_hint);

        String title = prefController.getActivityContext().getString(R.string.library_dialog_title_export_notebook);
        String message = prefController.getActivityContext().getString(R.string.library_dialog_message_export_notebook);

        ((TextView) view.findViewById(R.id.dialog_title))
                .setText(title);

        ((TextView) view.findViewById(R.id.alert_dialog_message))
                .setText(message);

        builder.setView(view);
        builder.setNegativeButton(R.string.alert_dialog_cancel, new DismissClickListener(1));
        builder.setPositiveButton(R.string.export_intent_chooser_title, new LibraryDialogClickListener(prefController, 1));
        builder.create().show();
    }
}
