/*
 * Enables or disables the export dialog's name field and its label whenever the checked radio
 * option changes, and moves focus into the field when it becomes editable.
 */
package app.listeners;

import android.view.View;
import android.widget.RadioGroup;

import com.renreria.bamboopapertab.R;

public final class ExportOptionCheckListener implements RadioGroup.OnCheckedChangeListener {
    public final View contentView;

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        View view = contentView;
        // The name field is only editable when the WILL option is not checked
        boolean z = i != R.id.library_export_book_dialog_option_will;
        View nameEditText = view.findViewById(R.id.library_export_book_dialog_name_edit_text);
        nameEditText.setFocusable(z);
        nameEditText.setFocusableInTouchMode(z);
        // Focusability is switched together with the enabled state, so a disabled field cannot
        // take focus from keys or touch.
        nameEditText.setEnabled(z);
        view.findViewById(R.id.library_export_book_dialog_name_label).setEnabled(z);
        if (z) {
            // Both focus calls are made so the field gets focus in touch mode as well as in key
            // mode.
            nameEditText.requestFocus();
            nameEditText.requestFocusFromTouch();
        }
    }

    public ExportOptionCheckListener(View view) {
        this.contentView = view;
    }
}
