package tasks;

import android.content.Intent;

import com.renreria.bamboopapertab.controller.LibraryController;

/**
 * Imports the book file of an intent (VIEW or SEND) into the library once the library runs it.
 */
public final class IntentImportAction implements Runnable {
    private final LibraryController controller;
    private final Intent intent;

    public IntentImportAction(LibraryController controller, Intent intent) {
        this.controller = controller;
        this.intent = intent;
    }

    @Override
    public void run() {
        controller.bradaLix.importFile(intent);
    }
}
