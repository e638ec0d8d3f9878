/*
 * Extends the sanitizing text watcher so that, after the base handling runs, the dialog's positive
 * button is enabled only while the field holds at least one character.
 */
package app.listeners;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import app.preview.SanitizingTextWatcher;

public final class ConfirmButtonTextWatcher extends SanitizingTextWatcher {
  public final View dialogView;

  public ConfirmButtonTextWatcher(EditText editText, View view) {
    super(editText);
    this.dialogView = view;
  }

  @Override
  public final void afterTextChanged(Editable editable) {
    super.afterTextChanged(editable);
    // button1 is the framework id that AlertDialog gives its positive button. The null check skips
    // dialog views that have no such button.
    View view = this.dialogView.findViewById(android.R.id.button1);
    if (view != null) {
      view.setEnabled(editable.length() != 0);
    }
  }
}
