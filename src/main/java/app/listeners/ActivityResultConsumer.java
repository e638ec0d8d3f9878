/*
 * Takes an Intent from an RxJava stream, first calls the stored show listener with a null dialog,
 * then starts the Intent for a result from the tools controller's activity with request code 1001.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;

import app.ui2.BaseActivity;
import com.renreria.bamboopapertab.controller.ToolsController;

import io.reactivex.functions.Consumer;

public final class ActivityResultConsumer implements Consumer {
    public final ToolsController controller;
    public final DialogInterface.OnShowListener showListener;

    public ActivityResultConsumer(ToolsController toolsController, CreationModeShowListener creationModeShowListener) {
        this.controller = toolsController;
        this.showListener = creationModeShowListener;
    }

    @Override
    public final void accept(Object obj) {
        ToolsController toolsController = this.controller;
        DialogInterface.OnShowListener onShowListener = this.showListener;
        // Each emitted item must be an Intent, and the controller's activity must be a
        // BaseActivity, or the casts throw ClassCastException.
        Intent intent = (Intent) obj;
        onShowListener.onShow(null);
        ((BaseActivity) toolsController.activity).startActivityForResult(intent, 1001);
    }
}
