package app.preview;

import android.view.MotionEvent;
import android.view.View;

/**
 * This touch listener consume all given touch events.
 */
public final class ConsumingTouchListener implements View.OnTouchListener {
    /**
     * Returning true means the view's own touch handling never runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
