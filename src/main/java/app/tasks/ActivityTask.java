package app.tasks;

import android.view.View;

import com.renreria.bamboopapertab.cloud.migration.MigrationActivity;
import com.renreria.bamboopapertab.cloud.migration.NimbusMigrationService;

/**
 * A deferred action on an activity, run on its UI thread. Its one kind, 4, is posted by the
 * migration screen once the sign-in it asked for succeeds or a migration message is dismissed:
 * the progress shows again and the bound migration service resumes the move.
 */
public final class ActivityTask implements Runnable {
    public final Object target;
    public final int kind;

    public ActivityTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        MigrationActivity activity = (MigrationActivity) target;
        activity.progress.setVisibility(View.VISIBLE);
        activity.progressTextView.setVisibility(View.VISIBLE);
        NimbusMigrationService service = activity.service;
        // Without a bound service the next connection resumes the move instead.
        if (service != null) {
            service.resumeMigration();
        }
    }
}
