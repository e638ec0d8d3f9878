/*
 * Each received object is cast to an Intent and started for a result with request code 1838 on the
 * held activity, so the result returns to that activity.
 */
package app.listeners;

import android.content.Intent;

import io.reactivex.functions.Consumer;
import app.ui2.ActivityHolder;
import app.ui2.BaseActivity;

/**
 * Accepts an Intent and launches it for a result.
 */
public final class ActivityResultForwarder implements Consumer {
    public final ActivityHolder activity;

    public ActivityResultForwarder(ActivityHolder activity) {
        this.activity = activity;
    }

    /**
     * A ClassCastException is thrown if the object is not an Intent or the holder is not a
     * BaseActivity.
     */
    @Override
    public void accept(Object object) {
        ((BaseActivity) activity).startActivityForResult((Intent) object, 1838);
    }
}
