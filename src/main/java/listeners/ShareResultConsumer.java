/*
 * An RxJava consumer that starts each intent it receives from the activity held by activityHolder.
 */
package listeners;

import android.app.Activity;
import android.content.Intent;

import app.ui2.ActivityHolder;

import io.reactivex.functions.Consumer;

/**
 * Starts the share chooser intent from the holding activity.
 */
public final class ShareResultConsumer implements Consumer<Intent> {
    private final ActivityHolder activityHolder;

    public ShareResultConsumer(ActivityHolder activityHolder) {
        this.activityHolder = activityHolder;
    }

    /**
     * The holder is cast to Activity, so a holder that is not an Activity fails with a
     * ClassCastException.
     */
    @Override
    public void accept(Intent intent) {
        ((Activity) activityHolder).startActivity(intent);
    }
}
