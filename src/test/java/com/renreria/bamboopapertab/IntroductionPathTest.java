/*
 * Drives the introduction activity through Robolectric. One test pages through every page,
 * accepting the terms where a page has them, and presses not now. It then polls for the started
 * Intent and for the library's collection, because the notebook is stored off the main thread.
 * Finally it checks the stored first-run flag and the notebook count. The other test sets up an
 * update run and checks the single what's-new page, then checks that the next launch skips it.
 * Both tests use the same .pref preferences file that the launcher reads to pick its route.
 */
package com.renreria.bamboopapertab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.storage.DataPersistence;

/**
 * The first run's introduction: its last page's "not now" creates the first notebook, marks the
 * first run done and opens the library with its menu.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroductionPathTest {

    @Test
    public void notNowCreatesTheFirstNotebookAndOpensTheLibrary() throws InterruptedException {
        // A plain ACTION_MAIN Intent without the update extra gives the full multi-page
        // introduction.
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        // Next through the pages; the terms page lets on only once its terms are accepted.
        for (int page = 0; page < intro.presenter.pagerAdapter.getCount() - 1; page++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Pages are found by a tag equal to their position; the idle before this lets the
            // pager create that page's view.
            android.view.View shown = intro.presenter.view.pager.findViewWithTag(page);
            android.widget.CheckBox terms = shown.findViewById(R.id.termsCheckBox);
            if (terms != null) {
                // The next button must start disabled on the terms page; it is checked before the
                // box is ticked.
                assertFalse(shown.findViewById(R.id.btn_go_next).isEnabled());
                terms.setChecked(true);
            }
            assertTrue(shown.findViewById(R.id.btn_go_next).performClick());
            // Each press must move the pager forward exactly one page.
            assertEquals(page + 1, intro.presenter.view.getCurrentPagePosition());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(intro.findViewById(R.id.ink_space_sign_in_not_now_button).performClick());

        // The notebook is stored off the main thread; the library follows its stored callback.
        Intent next = null;
        // Up to 50 rounds of a 100 ms sleep plus a one-second looper advance, ending as soon as an
        // activity has been started.
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            next = shadowOf(intro).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
        // The first run opens the library with its menu; the default of false makes a missing
        // extra fail.
        assertTrue(next.getBooleanExtra("show_menu", false));

        Context app = RuntimeEnvironment.getApplication();
        // The default here is true, so only a stored false passes.
        assertFalse(app.getSharedPreferences(app.getPackageName() + ".pref", Context.MODE_PRIVATE).getBoolean("firstRun", true));
        DataPersistence books = (DataPersistence) app.getSystemService("dataPersistenceManager");
        // Exactly one notebook is stored after the introduction.
        assertEquals(1, books.loadSortedBooks(true).notebooks.size());

        // The library opens on the first notebook.
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, next).setup().get();
        // bookCollection is null until the library's load finishes; it is polled up to 50 times,
        // 20 ms apart.
        for (int i = 0; i < 50 && library.libraryController.bookCollection == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, library.libraryController.bookCollection.notebooks.size());
    }

    @Test
    public void anUpdateShowsWhatsNewOnceAndThenTheLibrary() {
        Context app = RuntimeEnvironment.getApplication();
        // A completed first run with a last-run version of 0 sends the launcher to the
        // introduction with the update extra, as asserted below.
        app.getSharedPreferences(app.getPackageName() + ".pref", Context.MODE_PRIVATE).edit()
                .putBoolean("firstRun", false).putInt("lastRunAppVersion", 0).commit();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent whatsNew = shadowOf(launcher).getNextStartedActivity();
        assertEquals(IntroductionActivity.class.getName(), whatsNew.getComponent().getClassName());
        assertTrue(whatsNew.getBooleanExtra("application_update", false));

        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class, whatsNew).setup().get();
        // In update mode the introduction has a single page.
        assertEquals(1, intro.presenter.pagerAdapter.getCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(intro.findViewById(R.id.btn_go_next).performClick());
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
        // The default is true, so only an explicit false passes: the update path opens the library
        // without its menu.
        assertFalse(next.getBooleanExtra("show_menu", true));

        // A second launch with the same preferences goes straight to the library, so what's-new is
        // not shown again.
        LauncherActivity later = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(LibraryActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }
}
