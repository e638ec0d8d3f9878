package app.preview;

import com.renreria.bamboopapertab.view.ExtendedListView;

/**
 * Posted so the scroll starts after pending layout. The list's fling end listener takes the
 * selection once the scroll ends.
 */
public final class ListScrollRunnable implements Runnable {

    public final ExtendedListView listView;
    public final int position;
    public final FlingEndListener callback;

    @Override
    public final void run() {
        this.listView.flingRunnable.scrollToPosition(this.position, this.callback);
    }

    public ListScrollRunnable(ExtendedListView listView, int position) {
        this.listView = listView;
        this.position = position;
        this.callback = listView.flingEndListener;
    }
}
