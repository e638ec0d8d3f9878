/*
 * Stores one activity result (request code, result code and data intent) so it can run later as a
 * Runnable, and then forwards it to handleActivityResult2 on the controller that the
 * ActivityResultHandler holds.
 */
package app.listeners;

import android.content.Intent;

import com.renreria.bamboopapertab.controller.CreationModeController;

public final class CreationModeIntentTask implements Runnable {
    public final CreationModeController.ActivityResultHandler requestInfo;
    public final int requestCode;
    public final int resultCode;
    public final Intent data;

    @Override
    public final void run() {
        CreationModeController.ActivityResultHandler handler = requestInfo;
        int code = requestCode;
        int result = resultCode;
        Intent intent = data;
        CreationModeController creationModeController = handler.controller;
        creationModeController.handleActivityResult2(code, result, intent);
    }

    /**
     * Arguments i and i2 are the request code and the result code, in that order.
     */
    public CreationModeIntentTask(CreationModeController.ActivityResultHandler handler, int i, int i2, Intent intent) {
        this.requestInfo = handler;
        this.requestCode = i;
        this.resultCode = i2;
        this.data = intent;
    }
}
