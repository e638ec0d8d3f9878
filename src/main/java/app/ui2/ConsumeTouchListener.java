/*
 * A touch listener that consumes every touch it receives, whatever touchMode holds. Returning true
 * tells the view system the event is handled, so the view's own touch handling does not see it.
 */
package app.ui2;

import android.view.MotionEvent;
import android.view.View;

import com.renreria.bamboopapertab.StoreListActivity;

import app.ui.SparkInfoFragment;

public final class ConsumeTouchListener implements View.OnTouchListener {
    public final int touchMode;

    public ConsumeTouchListener(int i) {
        this.touchMode = i;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Both branches return true; touchMode only changes which constant is read before
        // returning.
        switch (this.touchMode) {
            case 0:
                int i = StoreListActivity.NO_RESULT;
                return true;
            default:
                int i2 = SparkInfoFragment.DEFAULT_FLAGS;
                return true;
        }
    }
}
