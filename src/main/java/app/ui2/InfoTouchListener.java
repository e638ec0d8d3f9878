/*
 * Starts a delayed message on InfoActivity's handler when a finger first goes down on the view.
 * The listener returns false, so the touch still goes on to the view's normal handling.
 */
package app.ui2;

import android.view.MotionEvent;
import android.view.View;

import com.renreria.bamboopapertab.InfoActivity;

public final class InfoTouchListener implements View.OnTouchListener {
    public final InfoActivity activity;

    public InfoTouchListener(InfoActivity infoActivity) {
        this.activity = infoActivity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        InfoActivity infoActivity = this.activity;
        int i = InfoActivity.DEFAULT_TAB_INDEX;
        infoActivity.getClass();
        // Action 0 is MotionEvent.ACTION_DOWN. Only the initial press schedules the message, one
        // second (1000 ms) later; move and up events do nothing here.
        if (motionEvent.getAction() == 0) {
            infoActivity.handler.sendEmptyMessageDelayed(101, 1000L);
        }
        return false;
    }
}
