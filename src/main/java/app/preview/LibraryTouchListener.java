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
     * scrolls it back there); expanded, the row scrolls under the finger to every style. The touch
     * it holds reaches no view below, so its lift ends a title's editing here, as the controller's
     * does for a touch outside the title.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean held = libraryView.floatActionMenu.modal && !libraryView.floatActionMenu.expanded;
        if (held && event.getAction() == MotionEvent.ACTION_UP) {
            libraryView.requestFocus();
        }
        return held;
    }
}
