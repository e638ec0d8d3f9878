/*
 * Handles the PDF export dialog's buttons. Negative clears focus from the name field and
 * dismisses. Positive exports the notebook under the typed name when it is not blank; otherwise it
 * shows an error dialog and leaves the export dialog open. Any other button code does nothing.
 */
package app.listeners;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.controller.BradaLixController;

import app.ink.Notebook;

public final class PdfExportClickListener implements DialogInterface.OnClickListener {
  public final BradaLixController controller;
  public final Notebook item;

  public PdfExportClickListener(BradaLixController bradaLixController, Notebook notebook) {
    this.controller = bradaLixController;
    this.item = notebook;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int i) {
    if (i != DialogInterface.BUTTON_NEGATIVE) {
      if (i == DialogInterface.BUTTON_POSITIVE) {
        EditText name;
        Dialog dialog = (Dialog) dialogInterface;
        name = dialog.findViewById(R.id.pdf_export_name);
        String chars = name.getText().toString();
        // A name made only of spaces, such as "   ", trims to length 0 and takes the error path.
        boolean exportName = (chars != null && TextUtils.getTrimmedLength(chars) > 0);
        if (exportName) {
          this.controller.exportBookPdf(this.item, chars);
          dialog.dismiss();
        } else {
          // The error listener gets this listener and the notebook, so the export can be tied back
          // to this dialog.
          this.controller.showErrorDialog(
                  dialog.getContext().getResources().getString(R.string.file_export_pdf_invalid_filename),
                  new PdfExportErrorListener(this, this.item));
        }
        return;
      }
    } else {
      EditText view = (EditText) ((Dialog) dialogInterface).findViewById(R.id.pdf_export_name);
      view.clearFocus();
      dialogInterface.dismiss();
    }
  }
}
