/*
 * Runnable that applies one of two fixed updates to a BookEditView, chosen by the kind given at
 * construction: kind 0 resets the drawing surface transform, and any other kind shows the page
 * navigation and the page browser.
 */
package app.listeners;

import com.renreria.bamboopapertab.view.BookEditView;

public final class BookEditViewTask implements Runnable {
    public final int kind;
    public final BookEditView view;

    public BookEditViewTask(BookEditView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        // Kind 0 sets scale back to 1 and translation back to 0 on both axes, which undoes any
        // zoom or pan.
        switch (kind) {
            case 0: {
                BookEditView bookEditView = view;
                bookEditView.getDrawingSurface().setScaleX(1.0f);
                bookEditView.getDrawingSurface().setScaleY(1.0f);
                bookEditView.getDrawingSurface().setTranslationX(0.0f);
                bookEditView.getDrawingSurface().setTranslationY(0.0f);
                return;
            }
            default:
                BookEditView editView = view;
                // 0 is View.VISIBLE, so both panels become visible.
                editView.getPageNavigationView().setVisibility(0);
                editView.getBrowsePagesContainer().setVisibility(0);
                return;
        }
    }
}
