package app.listeners;

import android.view.View;

import com.renreria.bamboopapertab.controller.LibraryController;

/**
 * After a rotation, reopens the quick menu that was open before it, once the library has been
 * laid out again. It removes itself, so it runs once.
 */
public final class RotationLayoutListener implements View.OnLayoutChangeListener {
    public final LibraryController controller;
    public final int menuType;

    public RotationLayoutListener(LibraryController controller, int menuType) {
        this.controller = controller;
        this.menuType = menuType;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        v.removeOnLayoutChangeListener(this);
        controller.showQuickMenu(menuType, null);
    }
}
