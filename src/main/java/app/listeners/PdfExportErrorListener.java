package app.listeners;

import android.content.DialogInterface;

import app.ink.Notebook;

/**
 * Closes the error about an empty PDF file name by showing the PDF export dialog again.
 */
public final class PdfExportErrorListener implements DialogInterface.OnClickListener {
    public final PdfExportClickListener owner;
    public final Notebook item;

    public PdfExportErrorListener(PdfExportClickListener owner, Notebook item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.controller.showExportPdfDialog(item);
    }
}
