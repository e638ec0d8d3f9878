package app.pageanim;

import android.view.MotionEvent;
import android.view.View;

import app.ui.ProPackUnlockedFragment;

/**
 * Touch listener that consumes all touch events.
 */
public final class TouchConsumer implements View.OnTouchListener {

    /**
     * Mode in which the consumer operates.
     */
    public final int mode;

    /**
     * Constructor for a {@link TouchConsumer} which should operate in the given mode.
     *
     * @param mode mode in which the consumer operates
     */
    public TouchConsumer(int mode) {
        this.mode = mode;
    }

    /**
     * Every mode returns true, so the event is always consumed and never reaches views underneath.
     * ProgressOverlayController uses mode 0x00.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (mode) {
            case 0x00: // Touch is not passed through
                return true;
            default: { // Touch is not passed through either
                final int value = ProPackUnlockedFragment.initialValue;
                return true;
            }
        }
    }

}
