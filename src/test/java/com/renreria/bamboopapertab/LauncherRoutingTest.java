/*
 * Checks which activity the launcher starts for each kind of start Intent. route builds the
 * launcher with the Intent, and moves the main looper five seconds ahead so the delayed routing
 * runs. It then returns the Intent that Robolectric recorded, or null when nothing was started.
 * completeFirstRun writes the preference values that make a start count as a later run. Tests that
 * call it partway through check the routing on both sides of that state.
 */
package com.renreria.bamboopapertab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The launcher's routing: first run to the introduction, later runs to the library, an import to
 * the library with its data, a quick note to the editor, and a launcher-app start before the first
 * run is completed to nowhere.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRoutingTest {

    /**
     * commit, unlike apply, writes synchronously, so the next route already sees these values.
     */
    private static void completeFirstRun() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getPackageName() + ".pref", Context.MODE_PRIVATE).edit()
                .putBoolean("firstRun", false).putInt("lastRunAppVersion", 1).commit();
    }

    /** Starts the launcher with the intent, lets the splash delay pass and returns what it started. */
    private static Intent route(Intent intent) {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        // Five seconds is past the launcher's splash delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return shadowOf(launcher).getNextStartedActivity();
    }

    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void firstRunOpensTheIntroductionAndLaterRunsTheLibrary() {
        Intent first = route(launcherIntent());
        assertEquals(IntroductionActivity.class.getName(), first.getComponent().getClassName());
        // The default is true, so the extra must be present and false on a plain launch.
        assertFalse(first.getBooleanExtra("com.renreria.bamboopapertab.importRequested", true));

        completeFirstRun();
        Intent later = route(launcherIntent());
        assertEquals(LibraryActivity.class.getName(), later.getComponent().getClassName());
        // Later runs start the library single-top, so an instance already at the top of the task
        // is reused.
        assertTrue((later.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
    }

    @Test
    public void importGoesToTheLibraryWithItsData() {
        completeFirstRun();
        Uri book = Uri.parse("content://files/book.will");
        // An ACTION_SEND carrying data reaches the library as an ACTION_VIEW with the same Uri.
        Intent next = route(new Intent(Intent.ACTION_SEND).setDataAndType(book, "application/octet-stream"));
        assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(book, next.getData());
        assertEquals(Intent.ACTION_VIEW, next.getAction());
    }

    @Test
    public void importBeforeTheFirstRunIsKeptForTheIntroduction() {
        // Before the first run is completed, an import goes to the introduction and is marked with
        // importRequested instead.
        Intent next = route(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("content://files/book.will")));
        assertEquals(IntroductionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("com.renreria.bamboopapertab.importRequested", false));
    }

    @Test
    public void quickNoteOpensTheEditorAndALauncherAppStartNeedsTheFirstRun() {
        Intent launcherApp = launcherIntent().putExtra("com.renreria.bamboopapertab.fromLauncherApp", true);
        // Without a completed first run, a start marked as coming from the launcher app starts
        // nothing, so route returns null.
        assertNull(route(launcherApp));

        completeFirstRun();
        Intent note = route(launcherIntent().putExtra("com.renreria.bamboopapertab.quickNoteIntent", true));
        assertEquals(CreationModeActivity.class.getName(), note.getComponent().getClassName());
        // The quick note opens the editor as if it were opened from the library.
        assertTrue(note.getBooleanExtra("com.renreria.bamboopapertab.openFromLibrary", false));
    }
}
