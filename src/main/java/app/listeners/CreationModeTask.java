/*
 * Runnable that does one of two controller jobs, chosen by kind: kind 0 starts an image import and
 * keeps the temp file it returns, and any other kind clears the book edit view's background.
 */
package app.listeners;

import android.util.Log;

import com.renreria.bamboopapertab.controller.CreationModeController;

import java.io.IOException;

public final class CreationModeTask implements Runnable {
    public final int kind;
    public final CreationModeController controller;

    public CreationModeTask(CreationModeController controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                CreationModeController creationModeController = controller;
                try {
                    // On success the returned file is stored in the controller's tempImageFile. On
                    // IOException that field is left unchanged, the error is logged, and the tools
                    // view is re-enabled.
                    creationModeController.tempImageFile = creationModeController.toolsController.startImageImport();
                    return;
                } catch (IOException e) {
                    Log.e("CreationModeController", "Failed to create temp import file!", e);
                    creationModeController.toolsController.enableView();
                    return;
                }
            }
            default:
                CreationModeController modeController = controller;
                // Passing null removes any background drawable.
                modeController.bookEditView.setBackground(null);
                return;
        }
    }
}
