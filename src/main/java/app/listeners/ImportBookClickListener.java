/*
 * Handles the import-conflict dialog for one intent and file name. The positive button (-1) asks
 * the controller to resolve the conflict using a fixed import-book action string. Any other button
 * only closes the library dialog.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;

import com.renreria.bamboopapertab.controller.BradaLixController;

public final class ImportBookClickListener implements DialogInterface.OnClickListener {
    public final BradaLixController controller;
    public final Intent intent;
    public final String fileName;
    public final String importAction;

    public ImportBookClickListener(BradaLixController controller, Intent intent, String fileName) {
        this.controller = controller;
        this.intent = intent;
        this.fileName = fileName;
        // Set in the constructor, so every instance passes the same action.
        this.importAction = "com.renreria.bamboopapertab.BradaLixService.IMPORT_BOOK_BAMBOOPAPER";
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BradaLixController outerInstance = controller;
        final Intent localIntent = intent;
        final String localFileName = fileName;
        String localImportAction = importAction;

        if (which == -1)
            outerInstance.resolveImportConflict(localIntent, localFileName, localImportAction);
        else
            outerInstance.libraryView.dismissDialog();
    }
}
