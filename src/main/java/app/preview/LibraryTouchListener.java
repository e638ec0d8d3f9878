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
     * A modal menu consumes the touch while collapsed, so the row stays at its add button (collapse
     * scrolls it back there); expanded, the row scrolls under the finger to every style.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return libraryView.floatActionMenu.modal && !libraryView.floatActionMenu.expanded;
    }
}
