/*
 * Forwards a view's hover events to the activity's hover manager and returns its answer, so the
 * view learns whether the event was consumed.
 */
package app.ui2;

import android.view.MotionEvent;
import android.view.View;

import com.renreria.bamboopapertab.CreationModeActivity;

public final class HoverListener implements View.OnHoverListener {
    public final CreationModeActivity activity;

    public HoverListener(CreationModeActivity creationModeActivity) {
        this.activity = creationModeActivity;
    }

    @Override
    public final boolean onHover(View view, MotionEvent motionEvent) {
        return this.activity.hoverManager.onHoverEvent(motionEvent);
    }
}
