/*
 * Robolectric tests for the quick-note paths: a tap on the home-screen widget's icon, or an image
 * shared with ACTION_SEND, starts the launcher, which must hand on to the editor. The tests then
 * check the database rows, preferences, files and editor state that result. startTheProgram stores
 * a one-notebook library and marks the first run and the current version done, so later launches
 * reach the editor without the introduction. throughTheLauncher replays a started intent through
 * LauncherActivity and builds the editor that it starts. count queries the "books" database
 * directly. Work done on worker threads is awaited by loops that idle the main looper and sleep in
 * real time until a deadline.
 */
package com.renreria.bamboopapertab.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.renreria.bamboopapertab.BookActivity;
import com.renreria.bamboopapertab.CreationModeActivity;
import com.renreria.bamboopapertab.IntroductionActivity;
import com.renreria.bamboopapertab.LauncherActivity;
import com.renreria.bamboopapertab.LibraryActivity;
import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.widget.BambooPaperWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.ink.ImageItem;
import app.ink.Notebook;
import app.ink.NotebookList;
import app.storage.DataPersistence;
import app.storage.PathResolver;
import settings.PreferenceSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Quick notes: from the widget, and from a shared image, through the launcher to the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickNoteJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The first run measures the canvas; the introduction then stores the first notebook and marks it done. */
    @Before
    public void startTheProgram() {
        Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // idleFor advances the paused main looper's clock by five seconds, running delayed posts
        // that fall within it, such as first-run measuring.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        NotebookList library = new NotebookList();
        library.selectedNotebook = EditorJobsTest.newNotebook(1);
        library.notebooks.add(library.selectedNotebook);
        ((DataPersistence) app.getSystemService("dataPersistenceManager")).storeLibrarySync(library);
        PreferenceSettings prefs = (PreferenceSettings) app.getSystemService("IPrefsManager");
        prefs.markFirstRunDone();
        // Setting the stored version to the current whats_new_version makes the launcher see no
        // update; the update test lowers it by one.
        prefs.prefs().edit().putInt("lastRunAppVersion", app.getResources().getInteger(R.integer.whats_new_version)).commit();
    }

    /** Starts the launcher with the intent and opens the editor it hands on to. */
    private CreationModeActivity throughTheLauncher(Intent intent) {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // getNextStartedActivity returns the intent the launcher started; Robolectric does not
        // start that activity, so it is built by hand below.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(CreationModeActivity.class.getName(), next.getComponent().getClassName());
        CreationModeActivity editor = Robolectric.buildActivity(CreationModeActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    /**
     * The query is built as "SELECT COUNT(*) FROM " + select + "=?" with the id bound, so select
     * must end with the compared column; "book WHERE _id" and id 7 give SELECT COUNT(*) FROM book
     * WHERE _id=? with "7".
     */
    private int count(String select, long bookId) {
        try (Cursor cursor = app.openOrCreateDatabase("books", 0, null).rawQuery(
                "SELECT COUNT(*) FROM " + select + "=?", new String[] {Long.toString(bookId)})) {
            // COUNT(*) always yields exactly one row, so moving to the first row always succeeds.
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void widgetOpensANewQuickNoteAndClosingReturnsToTheLibrary() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = shadowOf(widgets).createWidget(BambooPaperWidgetProvider.class, R.layout.bamboo_paper_quick_note);
        // The widget's icon click starts an activity from the application, which is why the next
        // intent is read from the application below rather than from an activity.
        shadowOf(widgets).getViewFor(id).findViewById(R.id.appwidget_icon).performClick();

        CreationModeActivity editor = throughTheLauncher(shadowOf(app).getNextStartedActivity());
        Notebook book = editor.creationModeController.book;
        assertEquals(app.getString(R.string.quick_note_book_title), book.title);
        assertEquals(book.id, ((PreferenceSettings) app.getSystemService("IPrefsManager")).getQuickNoteBookId());
        // One book row, and as many page rows as the default page count, are written for the new
        // quick note.
        assertEquals(1, count("book WHERE _id", book.id));
        assertEquals(app.getResources().getInteger(R.integer.default_book_page_count), count("page WHERE book_id", book.id));
        // the notebook's cover is written in the background, as for a notebook opened from the library
        PathResolver paths = (PathResolver) app.getSystemService("pathResolver");
        File cover = paths.toFile(paths.getRootUri());
        // Polls every 20ms of real time for up to 10 seconds while the file is still empty,
        // because the cover is written on another thread.
        for (long end = System.currentTimeMillis() + 10000; cover.length() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertTrue(BitmapFactory.decodeFile(cover.getPath()) != null);

        assertTrue(editor.findViewById(R.id.toolbar_home).performClick());
        // the page is saved on a worker first: wait in real time too
        for (long end = System.currentTimeMillis() + 60000; !editor.isFinishing() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        assertTrue(editor.isFinishing());
        // After the quick note closes, the library is started next.
        assertEquals(LibraryActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void afterAnUpdateClosingTheWidgetsNoteShowsTheIntroduction() throws Exception {
        ((PreferenceSettings) app.getSystemService("IPrefsManager")).prefs().edit()
                .putInt("lastRunAppVersion", app.getResources().getInteger(R.integer.whats_new_version) - 1).commit();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = shadowOf(widgets).createWidget(BambooPaperWidgetProvider.class, R.layout.bamboo_paper_quick_note);
        shadowOf(widgets).getViewFor(id).findViewById(R.id.appwidget_icon).performClick();

        CreationModeActivity editor = throughTheLauncher(shadowOf(app).getNextStartedActivity());
        assertTrue(editor.findViewById(R.id.toolbar_home).performClick());
        for (long end = System.currentTimeMillis() + 60000; !editor.isFinishing() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        assertTrue(editor.isFinishing());
        // the launcher chained the introduction (not exported, of this package) to follow the note
        assertEquals(IntroductionActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSharedImageIsPlacedOnTheQuickNotesFirstPage() throws Exception {
        File shared = new File(app.getCacheDir(), "shared.png");
        try (FileOutputStream out = new FileOutputStream(shared)) {
            // Writes a 40×30 PNG into the cache so the shared uri points to a real file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.fromFile(shared);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri);
        // The uri is passed both as EXTRA_STREAM and as ClipData.
        send.setClipData(ClipData.newRawUri(null, uri));
        BookActivity sender = Robolectric.buildActivity(BookActivity.class, send).setup().get();

        // The sender's next started intent is replayed through the launcher, the same way the
        // widget's intent is.
        CreationModeActivity editor = throughTheLauncher(shadowOf(sender).getNextStartedActivity());
        Notebook book = editor.creationModeController.book;
        assertEquals(book.id, ((PreferenceSettings) app.getSystemService("IPrefsManager")).getQuickNoteBookId());
        // Page number 1, the first page, must be the one opened.
        assertEquals(1, book.lastViewedPage.number);
        EditorJobsTest.awaitPages(editor);
        // the image is on the opened page, and its row is written on the database's worker
        String imageRows = "page_image JOIN page ON page._id = page_id WHERE book_id";
        // Polls until the joined image row appears, advancing the looper by 100ms and sleeping
        // 20ms per round, for up to 60 seconds.
        for (long end = System.currentTimeMillis() + 60000; count(imageRows, book.id) == 0 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(1, book.lastViewedPage.images.size());
        ImageItem image = book.lastViewedPage.images.get(0);
        assertFalse(image.deleted);
        File placed = ((PathResolver) app.getSystemService("pathResolver")).toFile(image.imageUri);
        // The placed file must have the shared file's byte length, so the image was copied into
        // the app's storage.
        assertEquals(shared.length(), placed.length());
        // Exactly one row, so the image was recorded only once.
        assertEquals(1, count(imageRows, book.id));
        // the page shown hands its image, loaded, to the editor's image layer
        EditorJobsTest.awaitPages(editor);
        // The first layer must hold an ImageItem equal to the page's image, and its bitmap must by
        // then be loaded.
        assertEquals(image, editor.creationModeController.imageLayer.state.layers.get(0).image);
        assertTrue(image.bitmap != null);
    }
}
