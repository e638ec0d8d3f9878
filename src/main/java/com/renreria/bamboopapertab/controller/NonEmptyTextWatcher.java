/*
 * Runs SanitizingTextWatcher's handling on each edit, then enables the dialog's positive button
 * only for non-empty text; the dialog must already be shown, since AlertDialog.getButton returns
 * null until then.
 */
package com.renreria.bamboopapertab.controller;

import android.content.DialogInterface;
import android.text.Editable;
import android.widget.EditText;

import app.preview.SanitizingTextWatcher;

public final class NonEmptyTextWatcher extends SanitizingTextWatcher {
    public final androidx.appcompat.app.AlertDialog dialog;

    public NonEmptyTextWatcher(EditText editText, androidx.appcompat.app.AlertDialog dialog) {
        super(editText);
        this.dialog = dialog;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        super.afterTextChanged(s);

        // the dialog button is only enabled while a name is entered
        boolean hasText = s.toString().length() > 0;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(hasText);
    }
}
