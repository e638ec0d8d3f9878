/*
 * Watches the library view's layout. While a fragment tagged pro_pack_unlocked_fragment exists,
 * each change schedules a relayout 100 ms later. Otherwise, once the view has nonzero width and
 * height, the listener removes itself and posts ActionRunnable code 3.
 */
package app.listeners;

import android.view.View;

import app.ui2.ActionRunnable;

import com.renreria.bamboopapertab.controller.LibraryController;
import com.renreria.bamboopapertab.view.LibraryView;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final LibraryController controller;

    public LayoutChangeListener(LibraryController controller) {
        this.controller = controller;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        boolean proPackUnlocked = controller.fragmentManager.findFragmentByTag("pro_pack_unlocked_fragment") != null;
        if (proPackUnlocked) {
            LibraryView libraryView = controller.libraryView;
            libraryView.postDelayed(new LibraryViewTask(libraryView, 0),
                    100L);
        } else if ((right - left > 0) && (bottom - top > 0)) {
            // Removing the listener before posting makes sure the action is queued only once.
            controller.libraryView.removeOnLayoutChangeListener(this);
            controller.libraryView.post(new ActionRunnable(this, 3));
        }
    }
}
