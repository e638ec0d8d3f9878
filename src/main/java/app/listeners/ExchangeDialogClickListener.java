/*
 * Handles the buttons of an import dialog for one incoming file, whose Uri, title, repository
 * path, name and size it holds. which follows the DialogInterface button constants. Positive (-1)
 * imports under name with the known size, neutral (-3) imports under title with size -1, and
 * negative (-2) sends a local import-abort broadcast, closes the library dialog and re-enables
 * controls.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.broadcast.LocalBroadcasts;

import com.renreria.bamboopapertab.controller.BradaLixController;

public final class ExchangeDialogClickListener implements DialogInterface.OnClickListener {
    public final BradaLixController controller;
    public final Uri uri;
    public final String title;
    public final String path;
    public final String name;
    public final long fileSize;

    public ExchangeDialogClickListener(BradaLixController controller, Uri uri, String title, String path, String name, long fileSize) {
        this.controller = controller;
        this.uri = uri;
        this.title = title;
        this.path = path;
        this.name = name;
        this.fileSize = fileSize;
    }

    @Override
    public void onClick(DialogInterface dialog, final int which) {
        BradaLixController outerInstance = controller;
        final Uri localUri = uri;
        final String localTitle = title;

        final String repositoryPath = path;
        final String localName = name;
        final long localSize = fileSize;

        switch (which) {
            case -1:
                outerInstance.startImport(localUri, localName, localSize, repositoryPath);
                break;
            case -3:
                outerInstance.startImport(localUri, localTitle, -1L, repositoryPath);
                break;
            case -2:
                LocalBroadcasts.getInstance(outerInstance.getContext()).sendBroadcast(new Intent("com.renreria.bamboopapaertab.ExchangeServiceMonitor.IMPORT_ABORT"));
                outerInstance.libraryView.dismissDialog();
                outerInstance.libraryView.setControlsEnabled(true);
                break;
        }
        // The dialog is dismissed for every which value, including values no case matches.
        dialog.dismiss();
    }
}
