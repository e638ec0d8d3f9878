/*
 * Built with a drawer item id and a value. run maps the id to a fragment and tag, records value
 * under that tag in the controller's fragmentIndexMap, and, for a tag that differs from the
 * current one, commits a fade-animated replace into the preferences container with a back-stack
 * entry. It then disables and fades the library list, hides the floating menu, toolbar and cloud
 * button, and records that preferences are shown along with the new tag. The library and store
 * items call the controller directly and open no fragment.
 */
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
import com.renreria.bamboopapertab.controller.LibraryController;
import com.renreria.bamboopapertab.view.FloatingActionsMenu;
import com.renreria.bamboopapertab.view.LibraryView;

import java.util.HashMap;

/**
 * Opens the screen picked in the navigation drawer and fades the library out
 * when a preferences fragment is shown.
 */
public final class DrawerNavigationTask implements Runnable {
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
        // tag stays null for the library item, the store item and unknown ids.
        String tag = null;
        Fragment fragment;
        switch (itemId) {
            case R.id.drawer_item_info:
                fragment = new AboutFragment();
                tag = "info_fragment";
                break;
            case R.id.drawer_item_library:
                controller.popPreferences();
                fragment = null;
                break;
            case R.id.drawer_item_spark:
                fragment = new SparkInfoFragment();
                tag = "spark_fragment";
                break;
            case R.id.drawer_item_store:
                controller.openStore(null);
                fragment = null;
                break;
            case R.id.drawer_item_will:
                fragment = new InkInfoFragment();
                tag = "will_fragment";
                break;
            default:
                fragment = null;
                break;
        }
        // The map is held by the controller and created lazily, so entries build up across tasks.
        if (controller.fragmentIndexMap == null) {
            controller.fragmentIndexMap = new HashMap<>();
        }
        // Runs for every item, including those that open no fragment; their key is null, which a
        // HashMap accepts.
        controller.fragmentIndexMap.put(tag, value);
        // Because the fragment check comes first, tag.equals is reached only when tag is set.
        // Picking the fragment already shown changes nothing but the map.
        if (fragment != null && !tag.equals(controller.currentFragmentTag)) {
            FragmentManager fragmentManager = controller.fragmentManager;
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The four animations are enter, exit, pop enter and pop exit, so going back also
            // fades.
            transaction.setCustomAnimations(R.anim.fragment_fade_in_anim, R.anim.fragment_fade_out_anim, R.anim.fragment_fade_in_anim,
                    R.anim.fragment_fade_out_anim);
            transaction.replace(R.id.preferance_fragment_container, fragment, tag);
            // Naming the back-stack entry by tag lets back navigation pop this fragment.
            transaction.addToBackStack(tag);
            transaction.commit();
            LibraryView libraryView = controller.libraryView;
            controller.getActivityContext().getResources().getInteger(R.integer.library_to_preferences_animation_duration);
            // Disables the library while the preferences fragment covers it.
            libraryView.setEnabled(false);
            Animator animator = AnimatorInflater.loadAnimator(libraryView.getContext(), R.animator.preferences_fade_out_anim);
            animator.setTarget(libraryView.bookList);
            animator.start();
            View menuView = libraryView.floatActionMenu;
            if (menuView != null) {
                menuView.setVisibility(View.GONE);
                FloatingActionsMenu menu = libraryView.floatActionMenu;
                // Collapses an expanded menu so it does not stay open while hidden.
                if (menu.expanded) {
                    menu.collapse();
                }
            }
            libraryView.toolbar.setVisibility(View.GONE);
            libraryView.getCloudButton().setVisibility(View.GONE);
            // These two fields feed the tag check above, so a later run with the same tag adds no
            // second fragment.
            controller.preferencesShown = true;
            controller.currentFragmentTag = tag;
        }
    }
}
