package app.listeners;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.ui.AboutFragment;
import app.ui.InkInfoFragment;
import app.ui.SparkInfoFragment;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.ViewIds;
import com.renreria.bamboopapertab.controller.LibraryController;
import com.renreria.bamboopapertab.view.FloatingActionsMenu;
import com.renreria.bamboopapertab.view.LibraryView;

import java.util.HashMap;

/**
 * Opens the screen picked in the navigation drawer and fades the library out
 * when a preferences fragment is shown.
 */
public final class DrawerNavigationTask implements Runnable {
    /**
     * Builds the picked screen on demand; value is stored under the screen's tag.
     */
    public final LibraryController controller;
    public final int itemId;
    public final int value;

    public DrawerNavigationTask(LibraryController controller, int itemId, int value) {
        this.controller = controller;
        this.itemId = itemId;
        this.value = value;
    }

    @Override
    public void run() {
        String tag = null;
        Fragment fragment;
        // Library and store act at once and leave fragment null, as do unknown ids, so nothing
        // below runs for them.
        switch (itemId) {
            case ViewIds.drawer_item_info:
                fragment = new AboutFragment();
                tag = "info_fragment";
                break;
            case ViewIds.drawer_item_library:
                controller.openLibrary();
                fragment = null;
                break;
            case ViewIds.drawer_item_spark:
                fragment = new SparkInfoFragment();
                tag = "spark_fragment";
                break;
            case ViewIds.drawer_item_store:
                controller.openStore(null);
                fragment = null;
                break;
            case ViewIds.drawer_item_will:
                fragment = new InkInfoFragment();
                tag = "will_fragment";
                break;
            default:
                fragment = null;
                break;
        }
        if (controller.fragmentValues == null) {
            (controller.fragmentValues = new HashMap<>()).put(tag, value);
        }
        // Every case that makes a fragment also sets its tag, so tag is non-null here; picking the
        // screen already shown does nothing.
        if (fragment != null && !tag.equals(controller.currentFragmentTag)) {
            FragmentManager fragmentManager = controller.fragmentManager;
            androidx.fragment.app.a_2 transaction = androidx.appcompat.widget.c_2.b(fragmentManager, fragmentManager);
            transaction.g(R.anim.fragment_fade_in_anim, R.anim.fragment_fade_out_anim, R.anim.fragment_fade_in_anim,
                    R.anim.fragment_fade_out_anim);
            transaction.f(ViewIds.preferance_fragment_container, fragment, tag);
            transaction.c(tag);
            transaction.d();
            LibraryView libraryView = controller.libraryView;
            controller.getActivityContext().getResources().getInteger(R.integer.library_to_preferences_animation_duration);
            // The library takes no input while the preferences screen covers it.
            libraryView.setEnabled(false);
            Animator animator = AnimatorInflater.loadAnimator(libraryView.getContext(), R.animator.preferences_fade_out_anim);
            animator.setTarget(libraryView.bookList);
            animator.start();
            View menuView = libraryView.floatingActionsMenu;
            // The menu view may be absent; an expanded menu is collapsed so it is not left open
            // while hidden.
            if (menuView != null) {
                menuView.setVisibility(View.GONE);
                FloatingActionsMenu menu = libraryView.floatingActionsMenu;
                if (menu.expanded) {
                    menu.collapse();
                }
            }
            libraryView.controlsContainer.setVisibility(View.GONE);
            libraryView.getCloudButton().setVisibility(View.GONE);
            // Recorded so that the tag check above skips a repeat pick of the same screen.
            controller.preferencesShown = true;
            controller.currentFragmentTag = tag;
        }
    }
}
