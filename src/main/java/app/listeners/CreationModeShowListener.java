/*
 * When a dialog is shown, hides the book edit view's progress overlay and re-enables the tools
 * controller's view.
 */
package app.listeners;

import android.content.DialogInterface;

import com.renreria.bamboopapertab.controller.CreationModeController;

public final class CreationModeShowListener implements DialogInterface.OnShowListener {
    public final CreationModeController controller;

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Both steps work only on the shared controller and never read the dialog argument, so a
        // null dialog, such as the one DispatchingConsumer passes, works the same way.
        CreationModeController creationModeController = controller;
        creationModeController.bookEditView.getProgressOverlay().showProgress(false);
        creationModeController.toolsController.enableView();
    }

    public CreationModeShowListener(CreationModeController creationModeController) {
        this.controller = creationModeController;
    }
}
