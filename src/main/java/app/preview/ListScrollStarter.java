/*
 * Starts the extended list's fling runnable toward the given position when run. Any pending fling
 * callback is removed first. A nonzero position resets the target, installs the captured end
 * listener if there is one, and starts the fling state from 0 to position over the list's default
 * scroll time. The runnable is then scheduled for the next animation frame, while position 0
 * finishes at once.
 */
package app.preview;

import com.renreria.bamboopapertab.view.ExtendedListView;

public final class ListScrollStarter implements Runnable {

    public final ExtendedListView listView;
    public final int position;
    public final FlingEndListener callback;

    @Override
    public final void run() {
        ListFlingRunnable flingRunnable = this.listView.flingRunnable;
        int position = this.position;
        int offset = this.listView.defaultScrollToPositionTime;
        FlingEndListener listener = this.callback;
        flingRunnable.positionTracker.listView.removeCallbacks(flingRunnable);
        if (position != 0) {
            flingRunnable.targetPosition = 0;
            if (listener != null) {
                flingRunnable.endListener = listener;
            }
            flingRunnable.flingState.start(0, position, offset, flingRunnable.interpolator);
            flingRunnable.scrollState = 0;
            flingRunnable.positionTracker.listView.postOnAnimation(flingRunnable);
        } else {
            flingRunnable.finish();
        }
    }


    public ListScrollStarter(ExtendedListView listView, int position) {
        this.listView = listView;
        this.position = position;
        this.callback = listView.flingEndListener;
    }
}
