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
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        intro.presenter.view.setCurrentPage(intro.presenter.pagerAdapter.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(intro.findViewById(R.id.ink_space_sign_in_not_now_button).performClick());

        // The notebook is stored off the main thread; the library follows its stored callback.
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            next = shadowOf(intro).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("show_menu", false));

        Context app = RuntimeEnvironment.getApplication();
        assertFalse(app.getSharedPreferences(app.getPackageName() + ".pref", Context.MODE_PRIVATE).getBoolean("firstRun", true));
        DataPersistence books = (DataPersistence) app.getSystemService("dataPersistenceManager");
        assertEquals(1, books.loadSortedBooks(true).notebooks.size());
    }
}
