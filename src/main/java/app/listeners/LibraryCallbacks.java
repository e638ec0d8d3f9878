/*
 * Routes two callbacks to a LibraryController: the end of an animation marks the preview
 * controller as initialized, and a granted permission starts export of the selected book.
 */
package app.listeners;

import app.preview.AnimationEndCallback;
import app.permission.SyncCallbacks;
import com.renreria.bamboopapertab.controller.BookPreviewController;
import com.renreria.bamboopapertab.controller.LibraryController;

public final class LibraryCallbacks implements AnimationEndCallback, SyncCallbacks {
    public final LibraryController controller;

    public LibraryCallbacks(LibraryController libraryController) {
        this.controller = libraryController;
    }

    @Override
    public final void onEnd() {
        BookPreviewController bookPreviewController = controller.preferencesFragment;
        if (bookPreviewController != null) {
            // The flag is written while holding a lock on the preview controller; when no preview
            // controller is set, the end of the animation changes nothing.
            synchronized (bookPreviewController) {
                bookPreviewController.initialized = true;
            }
        }
    }

    @Override
    public final void onPermissionGranted() {
        controller.exportSelectedBook();
    }
}
