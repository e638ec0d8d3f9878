package app.tasks;

import com.renreria.bamboopapertab.controller.PageNavigator;

/**
 * On the main thread: the slide animation has ended. A page turn that was asked for (state 2) or
 * let go far enough (state 3) makes the slid-in page the one shown; the navigator then waits for
 * the next slide (state 1).
 */
public final class FlipFinishedTask implements Runnable {
    public final PageNavigator.TileCallbackImpl callback;

    public FlipFinishedTask(PageNavigator.TileCallbackImpl callback, boolean layerReleased) {
        this.callback = callback;
    }

    @Override
    public void run() {
        PageNavigator navigator = callback.navigator;
        int state = navigator.slideState;
        navigator.stop();
        navigator.slideState = 1;
        if ((state == 2 || state == 3) && navigator.slidePage != null
                && navigator.slidePage != navigator.document.lastViewedPage) {
            navigator.document.setLastViewedPage(navigator.slidePage);
            navigator.dataPersistence.saveBookState(navigator.document, null);
        }
        navigator.slidePage = null;
    }
}
