package app.tasks;

import com.renreria.bamboopapertab.controller.PageNavigator;

/**
 * On the main thread: a dragged page was let go. When it went far enough the page turns (slide
 * state 3), otherwise it slides back (state 4); FlipFinishedTask ends either.
 */
public final class FlipResultTask implements Runnable {
    public final PageNavigator.TileCallbackImpl callback;
    public final boolean flipped;

    public FlipResultTask(PageNavigator.TileCallbackImpl callback, boolean flipped) {
        this.callback = callback;
        this.flipped = flipped;
    }

    @Override
    public void run() {
        callback.navigator.slideState = flipped ? 3 : 4;
    }
}
