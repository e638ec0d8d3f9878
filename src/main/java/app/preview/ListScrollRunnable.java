package app.preview;

import com.renreria.bamboopapertab.view.ExtendedListView;

/**
 * Posted so the scroll starts after pending layout. The callback is always null here.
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
        this.callback = null;
    }
}
