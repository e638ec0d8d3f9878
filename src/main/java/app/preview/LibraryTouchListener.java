package app.preview;

import android.view.MotionEvent;
import android.view.View;

import com.renreria.bamboopapertab.view.LibraryView;

public final class LibraryTouchListener implements View.OnTouchListener {
    public final LibraryView libraryView;

    public LibraryTouchListener(LibraryView libraryView) {
        this.libraryView = libraryView;
    }

    /**
     * Consumes the touch unless the floating action menu is set to pass touches through.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return libraryView.floatActionMenu.modal;
    }
}
