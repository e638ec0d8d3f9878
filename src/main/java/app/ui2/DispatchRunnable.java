/*
 * Runnable that carries out one of three deferred actions chosen by kind. Kind 0 relaunches, kind
 * 1 sets the navigation orientation, and any other kind delivers a database result. target and
 * argument are cast to the types each action expects, so a mismatch throws ClassCastException when
 * run.
 */
package app.ui2;

import android.content.Intent;

import com.renreria.bamboopapertab.LauncherActivity;
import com.renreria.bamboopapertab.controller.PageNavigator;

import listeners.ScreenConfiguration;
import app.storage.BookDatabase;
import app.storage.ResultCallback;
import app.device.ValueHolder;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public DispatchRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        ResultCallback callback;
        Object result;
        switch (this.kind) {
            case 0: {
                LauncherActivity activity = (LauncherActivity) this.target;
                Intent intent = (Intent) this.argument;
                int i = LauncherActivity.DEFAULT_STATE;
                activity.getClass();
                // 65536 is FLAG_ACTIVITY_NO_ANIMATION; together with overridePendingTransition(0,
                // 0) it removes the transition. finish then closes the launcher activity.
                intent.addFlags(65536);
                activity.startActivity(intent);
                activity.overridePendingTransition(0, 0);
                activity.finish();
                return;
            }
            case 1: {
                PageNavigator navigator = (PageNavigator) this.target;
                ScreenConfiguration config = (ScreenConfiguration) this.argument;
                navigator.navigationView.setOrientation(config.orientation);
                return;
            }
            default: {
                BookDatabase.DbTask task = (BookDatabase.DbTask) this.target;
                ValueHolder valueHolder = (ValueHolder) this.argument;
                callback = task.callback;
                // Reads the value under the holder's monitor. The callback is called after the
                // lock is released, with the task's success flag.
                synchronized (valueHolder) {
                    result = valueHolder.value;
                }
                callback.onResult(result, task.success);
                return;
            }
        }
    }
}
