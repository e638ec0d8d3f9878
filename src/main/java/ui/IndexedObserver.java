package ui;

import android.app.Activity;

import androidx.lifecycle.Observer;

import app.forceupdate.ForceUpdateManager;

/**
 * Observer whose reaction is chosen by a case id given with its target.
 */
public final class IndexedObserver implements Observer {
    public final Object target;
    public final int kind;

    public IndexedObserver(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onChanged(Object value) {
        switch (kind) {
            case 6: {
                // An app update is required: the dialog shows on the resumed activity, or on the
                // next one to resume.
                if (!Boolean.TRUE.equals(value)) {
                    return;
                }
                ForceUpdateManager manager = (ForceUpdateManager) target;
                Activity activity = manager.getResumedActivity() == null ? null : manager.getResumedActivity().get();
                if (activity != null) {
                    manager.showUpdateDialog(activity);
                } else {
                    manager.setPendingCheck(true);
                }
                return;
            }
            default:
                throw new IllegalArgumentException("Unknown observer kind " + kind);
        }
    }
}
