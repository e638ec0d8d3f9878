package app.listeners;

import android.view.View;

import com.renreria.bamboopapertab.view.LibraryView;

/**
 * Mode 0 requests a layout of the view, any other mode scrolls
 * the floating options to their right end.
 */
public final class LibraryViewTask implements Runnable {
    public final LibraryView view;
    public final int mode;

    @Override
    public void run() {
        // Any mode but 0, negative ones included, takes the scroll branch.
        switch (mode) {
            case 0:
                view.requestLayout();
                break;
            default:
                view.scrollView.fullScroll(View.FOCUS_RIGHT);
                break;
        }
    }

    /**
     * The mode is only read when the task runs, not here.
     */
    public LibraryViewTask(LibraryView view, int mode) {
        this.mode = mode;
        this.view = view;
    }
}
