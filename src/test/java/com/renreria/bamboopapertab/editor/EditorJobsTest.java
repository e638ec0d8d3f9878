/*
 * Opens the editor on notebooks stored the way the library stores them and checks its jobs end to
 * end. These are strokes kept and reloaded, clearing, undo and redo, page turns and the page
 * reopened, inserting, deleting, copying and pasting pages, tool, size and colour choice, the
 * eraser, pinch zoom, image import and fullscreen. The static helpers, also used by
 * EditorGesturesTest, build the editor with a faked drawing surface, synthesise touch events and
 * wait for work. idle drains the render thread's looper and the main looper in turns. awaitPages
 * also polls the page image manager's queues between real sleeps, and awaitSlide adds wall-clock
 * time for page slides. Results are read from the in-memory stroke list, the pixels of the
 * finished-stroke bitmap, and book and page records fetched from the persistence services.
 */
package com.renreria.bamboopapertab.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.InputDevice;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.renreria.bamboopapertab.CreationModeActivity;
import com.renreria.bamboopapertab.LauncherActivity;
import com.renreria.bamboopapertab.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

import app.obvilor.ColorPickerFragment;
import app.torvelia.StyleManager;
import app.ink.Notebook;
import app.ink.NotebookFactory;
import app.ink.Page;
import app.storage.DataPersistence;
import app.storage.LibraryStorageTest;
import app.storage.PageImageManager;
import app.storage.PathResolver;
import com.renreria.bamboopapertab.controller.ToolsController;
import com.renreria.uicomponents.colors.model.HsvColor;
import settings.SyncSettings;

import java.io.File;
import java.util.ArrayList;
import org.robolectric.shadows.ShadowDialog;
import androidx.appcompat.app.AlertDialog;
import app.listeners.BrowsePagesPresenter;
import android.widget.ListAdapter;
import android.view.ViewGroup;
import android.content.DialogInterface;
import java.time.Duration;

/** The editor's jobs, each from a notebook made and opened the way the library does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorJobsTest {

    /** A notebook stored as the library's "new notebook" stores it. */
    static Notebook newNotebook(int pages) {
        Context app = RuntimeEnvironment.getApplication();
        // The notebook is made with the default style and the device's scale, then saved
        // synchronously, so the record exists before the editor looks it up by id.
        Notebook notebook = NotebookFactory.createNotebook(StyleManager.getInstance(app).defaultStyle, pages,
                NotebookFactory.getScaleForDevice(app));
        ((DataPersistence) app.getSystemService("dataPersistenceManager")).saveBookSync(notebook);
        return notebook;
    }

    /** The editor started with the extras of LibraryController.openSelectedBook. */
    public static ActivityController<CreationModeActivity> openEditor(long bookId) {
        // The notebook is picked by the bookId extra; the float extras are fixed values, 100 for
        // both positions and 1 for the last one.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreationModeActivity.class)
                .putExtra("com.renreria.bamboopapertab.bookId", bookId)
                .putExtra("com.renreria.bamboopapertab.openFromLibrary", true)
                .putExtra("com.renreria.bamboopapertab.bookPositionLeft", 100f)
                .putExtra("com.renreria.bamboopapertab.bookPositionTop", 100f)
                .putExtra("icom.renreria.bamboopapertab.libraryActivityRotation", 1f);
        // setup() takes the activity through create, start and resume, so its views and controller
        // exist before the surface callbacks run.
        ActivityController<CreationModeActivity> editor = Robolectric.buildActivity(CreationModeActivity.class, intent).setup();
        // The device's part: the window system hands the drawing surface to its callbacks.
        SurfaceView view = editor.get().findViewById(R.id.drawing_surface_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        DisplayMetrics metrics = editor.get().getResources().getDisplayMetrics();
        // Each callback the editor registered on the fake holder gets surfaceCreated, then
        // surfaceChanged sized to the full display in pixels, in that order.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, metrics.widthPixels, metrics.heightPixels);
        }
        // This drains the work the surface callbacks posted before the editor is returned.
        idle(editor.get());
        return editor;
    }

    /** Lets the render thread and the main thread run what they were given. */
    static void idle(CreationModeActivity editor) {
        // Three rounds, each the render looper and then the main looper, let work posted from one
        // looper to the other run up to three hand-offs deep.
        for (int i = 0; i < 3; i++) {
            shadowOf(editor.creationModeController.documentSource.renderThread2.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** One pointer of the given tool (MotionEvent.TOOL_TYPE_*) as a touch screen reports it. */
    static MotionEvent touch(long downTime, long time, int action, float x, float y, int toolType) {
        // The pointer id is always 0, so every event of one gesture built here refers to the same
        // pointer; pressure is 0.5 and size 1.
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = 0;
        properties.toolType = toolType;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.pressure = 0.5f;
        coords.size = 1f;
        // Stylus events get SOURCE_STYLUS, and every other tool, eraser included, gets
        // SOURCE_TOUCHSCREEN; meta, button state and edge flags are 0 and precision is 1.
        return MotionEvent.obtain(downTime, time, action, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f, 1f, 0, 0,
                toolType == MotionEvent.TOOL_TYPE_STYLUS ? InputDevice.SOURCE_STYLUS : InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** A stroke of the tool from (x, y) to the right and down, sent to the drawing surface. */
    public static void drawStroke(CreationModeActivity editor, float x, float y, int toolType) {
        View surface = editor.findViewById(R.id.drawing_surface_view);
        long time = SystemClock.uptimeMillis();
        // The down, ten moves and the up share one down time, so they form one gesture.
        surface.dispatchTouchEvent(touch(time, time, MotionEvent.ACTION_DOWN, x, y, toolType));
        for (int i = 1; i <= 10; i++) {
            // Each move adds 15 px right and 10 px down, 16 ms apart: from (100, 100) the stroke
            // runs to (250, 200).
            surface.dispatchTouchEvent(touch(time, time + i * 16, MotionEvent.ACTION_MOVE, x + i * 15, y + i * 10, toolType));
        }
        // The up lands on the last move's point 200 ms after the down, then both loopers drain so
        // the stroke is in the list.
        surface.dispatchTouchEvent(touch(time, time + 200, MotionEvent.ACTION_UP, x + 150, y + 100, toolType));
        idle(editor);
    }

    /** Waits until the page files are written and read (both queues run off the main thread). */
    public static void awaitPages(CreationModeActivity editor) throws InterruptedException {
        // The manager's two lists and its paused and dirty flags are read here while other threads
        // change them.
        PageImageManager pages = editor.creationModeController.pageNavigator.pagePersistence;
        // Up to 100 rounds each drain the loopers and sleep 50 ms, about five seconds of wall
        // time. After the last round it returns without failing, leaving the callers' asserts to
        // catch unfinished work.
        for (int i = 0; i < 100; i++) {
            idle(editor);
            boolean saved;
            // Each list is read while holding its own monitor; saved is true only with no waiting
            // loads and the manager not paused.
            synchronized (pages.waitingLoads) {
                saved = pages.waitingLoads.isEmpty() && !pages.paused;
            }
            synchronized (pages.pendingLoads) {
                // It returns only when both lists are empty and nothing is marked dirty, after the
                // loopers have drained in the same round.
                if (saved && pages.pendingLoads.isEmpty() && !pages.dirty) {
                    return;
                }
            }
            // The real sleep gives the off-main-thread file work time to progress.
            Thread.sleep(50);
        }
    }

    /** The program's start: the launcher's first run measures the canvas that pages are drawn on. */
    @Before
    public void startTheProgram() {
        // Each test starts the launcher and drains the main looper first, so its start-up work is
        // done before a notebook is made.
        Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aStrokeIsKeptWithThePage() throws InterruptedException {
        Notebook notebook = newNotebook(3);
        ActivityController<CreationModeActivity> controller = openEditor(notebook.id);
        CreationModeActivity editor = controller.get();
        // A new notebook opens on page 1; this page's id is used later to fetch its stored record.
        Page page = editor.creationModeController.book.lastViewedPage;
        assertEquals(1, page.number);

        drawStroke(editor, 100, 100, MotionEvent.TOOL_TYPE_FINGER);
        assertEquals(1, editor.creationModeController.documentSource.getStrokes().size());

        // Pausing and stopping sends the page to be saved, and awaitPages waits until it is
        // written before the file is checked.
        controller.pause().stop();
        awaitPages(editor);
        Context app = RuntimeEnvironment.getApplication();
        PathResolver paths = (PathResolver) app.getSystemService("pathResolver");
        Page stored = ((DataPersistence) app.getSystemService("dataPersistenceManager")).getPage(page.id, false);
        // The stored page's vector file, resolved to a file, must be non-empty.
        File vector = paths.toFile(stored.vectorGraphicsUri);
        assertTrue(vector.length() > 0);
        // It is destroyed before reopening, so the second editor is a separate instance that loads
        // the page from storage.
        controller.destroy();

        CreationModeActivity again = openEditor(notebook.id).get();
        // The reopened editor loads the page files off the main thread; both the stroke list and
        // the drawn pixels must come back.
        awaitPages(again);
        assertEquals(1, again.creationModeController.documentSource.getStrokes().size());
        assertTrue(inkedPixels(again) > 0);
    }

    @Test
    public void clearPageFromTheEraserMenuLeavesThePageEmptyAfterReopening() throws InterruptedException {
        Notebook notebook = newNotebook(1);
        ActivityController<CreationModeActivity> controller = openEditor(notebook.id);
        CreationModeActivity editor = controller.get();
        drawStroke(editor, 100, 100, MotionEvent.TOOL_TYPE_FINGER);
        // the stroke is saved before the page is cleared
        controller.pause();
        awaitPages(editor);
        controller.resume();
        // the first tap takes the eraser, the second opens its menu
        LibraryStorageTest.tap(editor, editor.findViewById(R.id.toolbar_eraser_option));
        LibraryStorageTest.tap(editor, editor.findViewById(R.id.toolbar_eraser_option));
        // The clear entry is found by its text in the menu dialog, and afterwards the stroke layer
        // must have no inked pixel.
        tapMenuItem(editor, R.string.tool_eraser_clear_page);
        idle(editor);
        assertEquals(0, inkedPixels(editor));
        // Closing the editor all the way saves the cleared page before the reopened editor checks
        // storage.
        controller.pause().stop().destroy();
        awaitPages(editor);

        CreationModeActivity again = openEditor(notebook.id).get();
        awaitPages(again);
        assertEquals(0, again.creationModeController.documentSource.getStrokes().size());
        assertEquals(0, inkedPixels(again));
    }

    @Test
    public void insertImageFromTheMoreMenuStartsTheImageChooser() {
        CreationModeActivity editor = openEditor(newNotebook(1).id).get();
        // The overflow menu opens as a dialog, and the import entry is tapped there by its text.
        LibraryStorageTest.tap(editor, editor.findViewById(R.id.toolbar_overflow_menu));
        tapMenuItem(editor, R.string.editor_overflow_import_image);
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser;
        do { // after the launcher's start of the introduction
            chooser = shadowOf(editor).getNextStartedActivityForResult();
        } while (chooser.requestCode != 1000);
        // The started intent wraps the request in EXTRA_INTENT, and the wrapped intent must be
        // ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void undoAndRedoTheLastStroke() {
        CreationModeActivity editor = openEditor(newNotebook(1).id).get();
        View undo = editor.findViewById(R.id.toolbar_undo);
        View redo = editor.findViewById(R.id.toolbar_redo);
        // A fresh page has nothing to undo or redo.
        assertFalse(undo.isEnabled());
        assertFalse(redo.isEnabled());
        // The disabled undo button's picture is kept to compare with its look once enabled.
        Bitmap disabled = PhoneEditorTest.picture(undo);
        drawStroke(editor, 100, 100, MotionEvent.TOOL_TYPE_FINGER);
        assertTrue(undo.isEnabled());
        assertFalse(PhoneEditorTest.picture(undo).sameAs(disabled));
        // Undo empties the stroke list, and redo then restores the one stroke.
        LibraryStorageTest.tap(editor, undo);
        idle(editor);
        assertEquals(0, editor.creationModeController.documentSource.getStrokes().size());
        LibraryStorageTest.tap(editor, redo);
        idle(editor);
        assertEquals(1, editor.creationModeController.documentSource.getStrokes().size());
    }

    /** Lets the page slide run its frames (timed by the wall clock) until the navigator is done. */
    static void awaitSlide(CreationModeActivity editor) throws InterruptedException {
        // Each round sleeps 50 ms of wall time and advances the main looper 50 ms of simulated
        // time. Up to 40 rounds, about two seconds, stop as soon as slideState reads 1.
        for (int i = 0; i < 40 && editor.creationModeController.pageNavigator.slideState != 1; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            idle(editor);
        }
        // After the slide, the page files are awaited as well.
        awaitPages(editor);
    }

    @Test
    public void turnsToTheNextPageAndBack() throws InterruptedException {
        Notebook notebook = newNotebook(3);
        CreationModeActivity editor = openEditor(notebook.id).get();
        drawStroke(editor, 100, 100, MotionEvent.TOOL_TYPE_FINGER);
        int inked = inkedPixels(editor);
        // From page 1, the previous arrow must leave the page and its ink as they were.
        assertTrue(editor.findViewById(R.id.page_navigation_previous).performClick());
        awaitSlide(editor);
        assertEquals(inked, inkedPixels(editor));
        // The page shown now is page 1, whose stored record is checked once it has been left.
        Page first = editor.creationModeController.book.lastViewedPage;
        assertTrue(editor.findViewById(R.id.page_navigation_next).performClick());
        awaitSlide(editor);
        // The next arrow slides to page 2, which holds no stroke.
        assertEquals(2, editor.creationModeController.book.lastViewedPage.number);
        // the empty page shows none of the page left
        assertEquals(0, editor.creationModeController.documentSource.getStrokes().size());
        assertEquals(0, inkedPixels(editor));
        // the page left is saved with its stroke
        Page stored = ((DataPersistence) editor.getSystemService("dataPersistenceManager")).getPage(first.id, false);
        // Loading the stored vector file at scale 1 within a 1000 by 1000 area must give a result
        // whose pages list holds one entry.
        assertEquals(1, ((app.storage.ImageStore) editor.getSystemService("filePersistenceManager"))
                .loadImage(stored.vectorGraphicsUri, 1f, new android.graphics.RectF(0, 0, 1000, 1000)).pages.size());
        // Back on page 1, its stroke is in the stroke list again.
        assertTrue(editor.findViewById(R.id.page_navigation_previous).performClick());
        awaitSlide(editor);
        assertEquals(1, editor.creationModeController.book.lastViewedPage.number);
        assertEquals(1, editor.creationModeController.documentSource.getStrokes().size());
    }

    @Test
    public void reopensOnThePageLastTurnedTo() throws InterruptedException {
        Notebook notebook = newNotebook(3);
        ActivityController<CreationModeActivity> controller = openEditor(notebook.id);
        // The turn to page 2 is stored once the editor is destroyed and its files are written, so
        // a fresh editor opens on page 2.
        assertTrue(controller.get().findViewById(R.id.page_navigation_next).performClick());
        awaitSlide(controller.get());
        controller.pause().stop().destroy();
        awaitPages(controller.get());
        assertEquals(2, openEditor(notebook.id).get().creationModeController.book.lastViewedPage.number);
    }

    @Test
    public void opensANotebookStoredWithoutALastViewedPageOnItsFirstPage() {
        Context app = RuntimeEnvironment.getApplication();
        Notebook notebook = NotebookFactory.createNotebook(StyleManager.getInstance(app).defaultStyle, 2,
                NotebookFactory.getScaleForDevice(app));
        // Stored with no last viewed page, the notebook must still open on page 1 and take ink.
        notebook.lastViewedPage = null;
        ((DataPersistence) app.getSystemService("dataPersistenceManager")).saveBookSync(notebook);
        CreationModeActivity editor = openEditor(notebook.id).get();
        assertEquals(1, editor.creationModeController.book.lastViewedPage.number);
        drawStroke(editor, 100, 100, MotionEvent.TOOL_TYPE_FINGER);
        assertEquals(1, editor.creationModeController.documentSource.getStrokes().size());
    }

    @Test
    public void homeClosesTheNotebookBackToTheLibrary() throws InterruptedException {
        CreationModeActivity editor = openEditor(newNotebook(1).id).get();
        // Opened from the library, the editor only finishes once the cover is back: the library lies below it.
        assertTrue(editor.findViewById(R.id.toolbar_home).performClick());
        // Up to 20 simulated seconds, one per round, end as soon as the activity is finishing.
        for (int i = 0; i < 20 && !editor.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(editor.isFinishing());
    }

    @Test
    public void penOnlyLetsOnlyTheStylusDraw() {
        CreationModeActivity editor = openEditor(newNotebook(1).id).get();
        // Pen-only mode is switched on from the toolbar: the finger stroke is ignored, and the
        // stylus stroke, started at (100, 300), is kept.
        assertTrue(editor.findViewById(R.id.toolbar_stylus_only).performClick());
        drawStroke(editor, 100, 100, MotionEvent.TOOL_TYPE_FINGER);
        assertEquals(0, editor.creationModeController.documentSource.getStrokes().size());
        drawStroke(editor, 100, 300, MotionEvent.TOOL_TYPE_STYLUS);
        assertEquals(1, editor.creationModeController.documentSource.getStrokes().size());
    }

    /** The book as stored, once the database's queue and the callbacks it posts have run. */
    static Notebook storedBook(CreationModeActivity editor, long bookId) {
        DataPersistence data = (DataPersistence) editor.getSystemService("dataPersistenceManager");
        for (int i = 0; i < 3; i++) {
            // Three rounds each make a lookup of page id -1, with the result ignored, and then
            // drain the loopers; the book and its pages are read only after them.
            data.getPage(-1, false);
            idle(editor);
        }
        return data.getBookWithPages(bookId);
    }

    /** The stored page numbers, in the book's order. */
    static String storedNumbers(CreationModeActivity editor, long bookId) {
        // Numbers are joined with no separator, so pages 1, 2 and 3 give "123" and ten pages give
        // "12345678910", and tests compare the whole order as one string.
        StringBuilder numbers = new StringBuilder();
        for (Page page : storedBook(editor, bookId).pages) {
            numbers.append(page.number);
        }
        return numbers.toString();
    }

    /** The paging view's button opens the page browser. */
    static BrowsePagesPresenter openBrowser(CreationModeActivity editor) {
        // The click is followed by a simulated second for the panel to open, then both loopers
        // drain; the presenter is returned for its views and actions.
        assertTrue(editor.findViewById(R.id.button_browser).performClick());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle(editor);
        return editor.creationModeController.browsePagesPresenter;
    }

    /**
     * This test runs on a 1280 by 800 dp landscape configuration.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void browsesThumbnailsAndOpensTheChosenPage() throws InterruptedException {
        Notebook notebook = newNotebook(3);
        CreationModeActivity editor = openEditor(notebook.id).get();
        BrowsePagesPresenter browser = openBrowser(editor);
        assertTrue(browser.gestureHandler.isPanelVisible());
        ListAdapter thumbnails = browser.listView.getAdapter();
        assertEquals(3, thumbnails.getCount());
        // Position 2 and id 2 pick the third thumbnail, with getView supplying a view for the
        // click; the editor must then show page 3 and store it as the last viewed page.
        assertTrue(browser.listView.performItemClick(thumbnails.getView(2, null, browser.listView), 2, 2));
        awaitPages(editor);
        assertEquals(3, editor.creationModeController.book.lastViewedPage.number);
        assertEquals(editor.creationModeController.book.lastViewedPage.id, storedBook(editor, notebook.id).lastViewedPageId);
    }

    @Test
    public void insertsAPageAfterTheCurrentOne() {
        Notebook notebook = newNotebook(2);
        CreationModeActivity editor = openEditor(notebook.id).get();
        // On page 1 of two, insert adds a page after it: the stored numbers become "123", and the
        // new page, second in the book, is the one shown.
        assertTrue(openBrowser(editor).browsePagesContainer.findViewById(R.id.browse_pages_action_insert_page).performClick());
        assertEquals("123", storedNumbers(editor, notebook.id));
        Page inserted = editor.creationModeController.book.lastViewedPage;
        assertEquals(2, inserted.number);
        assertEquals(inserted.id, storedBook(editor, notebook.id).pages.get(1).id);
    }

    @Test
    public void insertsTappedFasterThanTheyAreSavedKeepEveryPage() {
        Notebook notebook = newNotebook(1);
        CreationModeActivity editor = openEditor(notebook.id).get();
        View insert = openBrowser(editor).browsePagesContainer.findViewById(R.id.browse_pages_action_insert_page);
        // 150 clicks in a row, with no idling between them, must all be stored: 1 + 150 = 151
        // pages.
        for (int i = 0; i < 150; i++) {
            assertTrue(insert.performClick());
        }
        assertEquals(151, storedBook(editor, notebook.id).pages.size());
    }

    @Test
    public void deletesTheCurrentPageAndRenumbers() {
        Notebook notebook = newNotebook(3);
        CreationModeActivity editor = openEditor(notebook.id).get();
        long firstId = editor.creationModeController.book.lastViewedPage.id;
        // Delete asks for confirmation, and the dialog's positive button confirms it.
        assertTrue(openBrowser(editor).browsePagesContainer.findViewById(R.id.browse_pages_action_delete).performClick());
        idle(editor);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Page 1 of three is gone, and the remaining two are renumbered 1 and 2.
        assertEquals("12", storedNumbers(editor, notebook.id));
        assertTrue(storedBook(editor, notebook.id).pages.stream().noneMatch(page -> page.id == firstId));
    }

    @Test
    public void deletingTheOnlyPageLeavesAFreshPageOne() {
        Notebook notebook = newNotebook(1);
        CreationModeActivity editor = openEditor(notebook.id).get();
        long onlyId = editor.creationModeController.book.lastViewedPage.id;
        assertTrue(openBrowser(editor).browsePagesContainer.findViewById(R.id.browse_pages_action_delete).performClick());
        idle(editor);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the only page leaves one page numbered 1 with a new id, and the editor shows
        // that page.
        assertEquals("1", storedNumbers(editor, notebook.id));
        assertTrue(storedBook(editor, notebook.id).pages.get(0).id != onlyId);
        assertEquals(storedBook(editor, notebook.id).pages.get(0).id, editor.creationModeController.book.lastViewedPage.id);
    }

    @Test
    public void copiesAndPastesThePageAfterTheCurrentOne() throws InterruptedException {
        Notebook notebook = newNotebook(8);
        CreationModeActivity editor = openEditor(notebook.id).get();
        // A tap on the paging button opens the browser panel.
        LibraryStorageTest.tap(editor, editor.findViewById(R.id.button_browser));
        BrowsePagesPresenter browser = editor.creationModeController.browsePagesPresenter;
        // on page 4 (its thumbnail tapped) two new pages, the one shown deleted, then back to page 1 by
        // the arrows: the strip follows the page shown
        LibraryStorageTest.tap(editor, browser.listView.getViewAt(3));
        View insert = browser.browsePagesContainer.findViewById(R.id.browse_pages_action_insert_page);
        // Each insert adds a page after the current one: eight pages become ten, and the delete
        // that follows brings them back to nine.
        LibraryStorageTest.tap(editor, insert);
        LibraryStorageTest.tap(editor, insert);
        LibraryStorageTest.tap(editor, browser.browsePagesContainer.findViewById(R.id.browse_pages_action_delete));
        LibraryStorageTest.tap(editor, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // Previous arrows are tapped, at most nine with a slide wait after each, until the page
        // shown is page 1.
        for (int i = 0; i < 9 && editor.creationModeController.book.lastViewedPage.number > 1; i++) {
            LibraryStorageTest.tap(editor, editor.findViewById(R.id.page_navigation_previous));
            awaitSlide(editor);
        }
        // drawn just before the copy: nothing has saved the page yet
        drawStroke(editor, 100, 100, MotionEvent.TOOL_TYPE_FINGER);
        // The browser's overflow menu holds copy and paste, and each runs while
        // browser.actions.busy is set, awaited for up to 100 rounds.
        View overflow = browser.browsePagesContainer.findViewById(R.id.browse_pages_action_overflow);
        LibraryStorageTest.tap(editor, overflow);
        tapMenuItem(editor, R.string.browse_pages_copy);
        for (int i = 0; i < 100 && browser.actions.busy; i++) {
            awaitPages(editor);
        }
        LibraryStorageTest.tap(editor, overflow);
        tapMenuItem(editor, R.string.browse_pages_paste);
        for (int i = 0; i < 100 && browser.actions.busy; i++) {
            awaitPages(editor);
        }
        // Nine pages plus the paste after page 1 give ten, numbered 1 to 10.
        assertEquals("12345678910", storedNumbers(editor, notebook.id));
        // The pasted page is second in the book and is the page shown, and its vector file holds
        // the stroke drawn before the copy.
        Page pasted = storedBook(editor, notebook.id).pages.get(1);
        assertEquals(pasted.id, editor.creationModeController.book.lastViewedPage.id);
        assertEquals(1, ((app.storage.ImageStore) editor.getSystemService("filePersistenceManager"))
                .loadImage(pasted.vectorGraphicsUri, 1f, new android.graphics.RectF(0, 0, 1000, 1000)).pages.size());
        // the editor answers touches again: Pages closes the panel, Library the notebook
        LibraryStorageTest.tap(editor, editor.findViewById(R.id.button_browser));
        assertFalse(browser.gestureHandler.isPanelVisible());
        LibraryStorageTest.tap(editor, editor.findViewById(R.id.toolbar_home));
        for (int i = 0; i < 20 && !editor.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(editor.isFinishing());
    }

    /** Taps the entry of the quick action menu shown last. */
    static void tapMenuItem(CreationModeActivity editor, int title) {
        // The entry is found by its visible text in the latest dialog's window; with no match,
        // found.get(0) throws IndexOutOfBoundsException and fails the test.
        String text = RuntimeEnvironment.getApplication().getString(title);
        ViewGroup menu = (ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        menu.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        LibraryStorageTest.tap(editor, found.get(0));
    }

    @Test
    public void choosesAToolAndSizeFromTheToolsMenu() {
        ActivityController<CreationModeActivity> controller = openEditor(newNotebook(1).id);
        CreationModeActivity editor = controller.get();
        ToolsController tools = editor.creationModeController.toolsController;
        // The tool option opens the quick action dialogs, and the dialog at index 1 is searched
        // from its root view for both grids.
        assertTrue(editor.findViewById(R.id.toolbar_tool_option).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        View menu = tools.quickActions.dialogs.get(1).findViewById(R.id.tools_menu_toolgrid).getRootView();
        android.view.ViewGroup toolGrid = menu.findViewById(R.id.tools_menu_toolgrid);
        // The marker's group (the last, the fountain pen's, is sold in the store).
        int group = 1;
        assertTrue(toolGrid.getChildAt(group).performClick());
        android.view.ViewGroup sizeGrid = menu.findViewById(R.id.tools_menu_sizegrid);
        // After group 1 is clicked, the last entry of the size grid is clicked, and the current
        // option must carry both indices.
        assertTrue(sizeGrid.getChildAt(sizeGrid.getChildCount() - 1).performClick());
        app.brush.config.ToolSet.ToolDefinition chosen = tools.brushSelection.currentOption;
        assertEquals(group, chosen.groupIndex);
        assertEquals(sizeGrid.getChildCount() - 1, chosen.index);

        controller.pause().stop();
        SyncSettings settings = (SyncSettings) editor.getSystemService("IPrefsManager");
        // After stop, the choice is stored as one key, with the size index shifted up eight bits
        // and the group in the low bits: index 3 in group 1 gives 3 << 8 | 1 = 769.
        assertEquals(chosen.index << 8 | chosen.groupIndex, settings.getSelectedToolKey());
    }

    @Test
    public void eachToolGroupOffersSizesAndTheSizeChosenSetsTheStrokeWidth() {
        CreationModeActivity editor = openEditor(newNotebook(1).id).get();
        ToolsController tools = editor.creationModeController.toolsController;
        for (app.brush.config.ToolSet.ToolGroup group : tools.brushSelection.style.groups) {
            // Every group of the style must offer more than one size, and the group's name is the
            // failure message.
            assertTrue(group.name, group.definitions.size() > 1);
        }
        assertTrue(editor.findViewById(R.id.toolbar_tool_option).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        View menu = tools.quickActions.dialogs.get(1).findViewById(R.id.tools_menu_toolgrid).getRootView();
        ViewGroup sizeGrid = menu.findViewById(R.id.tools_menu_sizegrid);
        // In each free group a stroke with the smallest size, undone, then one with the largest.
        for (int group = 0; group < 2; group++) {
            assertTrue(((ViewGroup) menu.findViewById(R.id.tools_menu_toolgrid)).getChildAt(group).performClick());
            int[] inked = new int[2];
            for (int i = 0; i < 2; i++) {
                // i * (count - 1) picks child 0 and then the last child; with 5 sizes, these are
                // children 0 and 4.
                assertTrue(sizeGrid.getChildAt(i * (sizeGrid.getChildCount() - 1)).performClick());
                drawStroke(editor, 100, 100, MotionEvent.TOOL_TYPE_FINGER);
                inked[i] = inkedPixels(editor);
                // Each stroke is undone, so the next one is counted on an empty layer.
                assertTrue(editor.findViewById(R.id.toolbar_undo).performClick());
                idle(editor);
            }
            // The last size must ink more than one and a half times the first in integer math:
            // 1000 pixels for the first needs more than 1500 for the last.
            assertTrue(inked[0] + " then " + inked[1], inked[1] > inked[0] * 3 / 2);
        }
    }

    @Test
    public void picksAColourForTheBrush() {
        ActivityController<CreationModeActivity> controller = openEditor(newNotebook(1).id);
        CreationModeActivity editor = controller.get();
        assertTrue(editor.findViewById(R.id.toolbar_color_option).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        ToolsController tools = editor.creationModeController.toolsController;
        // The colour option shows the first quick action dialog.
        assertTrue(tools.quickActions.dialogs.get(0).isShowing());
        ColorPickerFragment picker = tools.colorPickerFragment;
        // A picker page reports the colour the user touched.
        picker.controller.onColorChanged(new HsvColor(240f, 1f, 1f));
        idle(editor);
        drawStroke(editor, 100, 100, MotionEvent.TOOL_TYPE_FINGER);
        // Hue 240 at full saturation and value is pure blue. The stroke's alpha is forced to FF,
        // so only RGB is compared with 0xFF0000FF.
        assertEquals(0xFF0000FF, editor.creationModeController.documentSource.getStrokes().get(0).color | 0xFF000000);

        controller.pause().stop();
        // Once stopped, the editor must have stored the hue in the "ObviLorPrefs" preferences; the
        // -1 default is what a missing key would read.
        android.content.SharedPreferences prefs = editor.getSharedPreferences("ObviLorPrefs", Context.MODE_PRIVATE);
        assertEquals(240f, prefs.getFloat("curColorHue", -1f), 0f);
    }

    @Test
    public void theEraserRemovesInkFromThePage() {
        CreationModeActivity editor = openEditor(newNotebook(1).id).get();
        drawStroke(editor, 100, 100, MotionEvent.TOOL_TYPE_FINGER);
        int inked = inkedPixels(editor);
        assertTrue(inked > 0);
        // Taking the eraser makes the default brush selected, and the same stroke path then rubs
        // over the ink.
        assertTrue(editor.findViewById(R.id.toolbar_eraser_option).performClick());
        assertTrue(editor.creationModeController.toolsController.brushSelection.isDefaultSelected());
        drawStroke(editor, 100, 100, MotionEvent.TOOL_TYPE_FINGER);
        int left = inkedPixels(editor);
        // Less than half of the ink may remain, and both counts are shown in the message on
        // failure.
        assertTrue(inked + " inked pixels, " + left + " left", left < inked / 2);
    }

    @Test
    public void theEraserShowsItsReachWhileErasing() throws InterruptedException {
        CreationModeActivity editor = openEditor(newNotebook(1).id).get();
        assertTrue(editor.findViewById(R.id.toolbar_eraser_option).performClick());
        View surface = editor.findViewById(R.id.drawing_surface_view);
        long time = SystemClock.uptimeMillis();
        // The eraser is pressed at (300, 300) and dragged right in 15 px steps with no lift. The
        // test sleeps and idles after each step, so the erasing is still in progress when the page
        // is drawn.
        surface.dispatchTouchEvent(touch(time, time, MotionEvent.ACTION_DOWN, 300, 300, MotionEvent.TOOL_TYPE_FINGER));
        for (int i = 1; i <= 10; i++) {
            surface.dispatchTouchEvent(touch(time, time + i * 16, MotionEvent.ACTION_MOVE, 300 + i * 15, 300, MotionEvent.TOOL_TYPE_FINGER));
            Thread.sleep(20);
            idle(editor);
        }
        View page = editor.creationModeController.bookEditView;
        // The page view is drawn into an ARGB bitmap of its own size.
        Bitmap shown = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new android.graphics.Canvas(shown));
        // The overlay indicator's bounds, taken as pixel coordinates of that bitmap, bound the
        // area that is checked.
        android.graphics.Rect reach = editor.creationModeController.bookEditView.getPageOverlay().indicatorDrawable.getBounds();
        int dark = 0;
        for (int y = reach.top; y < reach.bottom; y++) {
            for (int x = reach.left; x < reach.right; x++) {
                // With alpha masked off, a pixel counts as dark when its RGB value is below
                // 0x404040: black 0x000000 counts, while mid grey 0x808080 does not.
                dark += (shown.getPixel(x, y) & 0xFFFFFF) < 0x404040 ? 1 : 0;
            }
        }
        assertTrue(reach + " has " + dark + " dark pixels", dark > 0);
    }

    @Test
    public void aPinchZoomsThePage() {
        CreationModeActivity editor = openEditor(newNotebook(1).id).get();
        View surface = editor.findViewById(R.id.drawing_surface_view);
        float scale = surface.getScaleX();
        long time = SystemClock.uptimeMillis();
        // Finger 0 goes down, and finger 1 follows 10 ms later as pointer index 1; then ten moves
        // spread each finger 15 px further out along the diagonal.
        surface.dispatchTouchEvent(fingers(time, time, MotionEvent.ACTION_DOWN, 1, 0));
        surface.dispatchTouchEvent(fingers(time, time + 10, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, 0));
        for (int i = 1; i <= 10; i++) {
            surface.dispatchTouchEvent(fingers(time, time + 10 + i * 16, MotionEvent.ACTION_MOVE, 2, i * 15));
        }
        // Both lifts use the final spread of 150, with finger 1 first.
        surface.dispatchTouchEvent(fingers(time, time + 200, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, 150));
        surface.dispatchTouchEvent(fingers(time, time + 210, MotionEvent.ACTION_UP, 1, 150));
        idle(editor);
        // A larger scaleX means the pinch zoomed in, and the pinch must leave no stroke.
        assertTrue(surface.getScaleX() > scale);
        assertEquals(0, editor.creationModeController.documentSource.getStrokes().size());
    }

    @Test
    public void anImageFromTheChooserIsPutOnThePage() throws Exception {
        CreationModeActivity editor = openEditor(newNotebook(1).id).get();
        // The toolbar's import button must start an activity for a result with request code 1000.
        assertTrue(editor.findViewById(R.id.toolbar_image_import).performClick());
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(1000, chooser.requestCode);
        // the camera's target: a new JPEG in the pictures folder
        assertEquals(android.os.Environment.DIRECTORY_PICTURES, editor.creationModeController.tempImageFile.getParentFile().getName());
        // A blank 40 by 30 PNG is written to the cache folder to be returned as the chosen file.
        File picked = new File(editor.getCacheDir(), "picked.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picked)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result goes back with RESULT_OK and the file's URI as data.
        shadowOf(editor).receiveResult(chooser.intent, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(picked)));
        idle(editor);
        Context app = RuntimeEnvironment.getApplication();
        // The current page's stored record must hold one image whose stored file has exactly the
        // length of the picked file.
        Page page = ((DataPersistence) app.getSystemService("dataPersistenceManager"))
                .getPage(editor.creationModeController.book.lastViewedPage.id, false);
        assertEquals(1, page.images.size());
        PathResolver paths = (PathResolver) app.getSystemService("pathResolver");
        assertEquals(picked.length(), paths.toFile(page.images.get(0).imageUri).length());
        // the editor's image layer draws it: its bitmap is uploaded as the layer's texture
        app.render.gl.LoadedImage drawn = editor.creationModeController.imageLayer.state.layers.get(0);
        assertEquals(page.images.get(0).imageUri, drawn.image.imageUri);
        // A texture id above 0 shows the bitmap was uploaded for the layer.
        assertTrue(drawn.textureId > 0);
    }

    /** Two fingers about (300, 300), each moved apart by spread. */
    static MotionEvent fingers(long downTime, long time, int action, int count, float spread) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits at (250 - spread, 250 - spread) and pointer 1 at (350 + spread, 350 +
            // spread), so their midpoint stays at (300, 300). A spread of 150 gives (100, 100) and
            // (500, 500), and a count of 1 holds only pointer 0.
            coords[i].x = i == 0 ? 250 - spread : 350 + spread;
            coords[i].y = i == 0 ? 250 - spread : 350 + spread;
            coords[i].pressure = 0.5f;
            coords[i].size = 1f;
        }
        // Meta, button state and edge flags are 0, precision is 1, and the source is the
        // touchscreen.
        return MotionEvent.obtain(downTime, time, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** The pixels with ink on the page's layer of finished strokes. */
    static int inkedPixels(CreationModeActivity editor) {
        // The document source's delegate is cast to WillCanvas to reach its bitmap of finished
        // strokes.
        return inkedPixels(((app.render.surface.WillCanvas) editor.creationModeController.documentSource.delegate)
                .strokeLayer.getBitmap());
    }

    /** The pixels with ink on the bitmap. */
    static int inkedPixels(android.graphics.Bitmap page) {
        int inked = 0;
        for (int y = 0; y < page.getHeight(); y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                // A pixel counts when its alpha byte is non-zero. The unsigned shift >>> turns
                // 0x80000000 into 0x80 rather than a negative number.
                inked += page.getPixel(x, y) >>> 24 != 0 ? 1 : 0;
            }
        }
        return inked;
    }

    @Test
    public void fullscreenHidesTheToolbarsUntilTappedAgain() {
        CreationModeActivity editor = openEditor(newNotebook(1).id).get();
        View fullscreen = editor.findViewById(R.id.toolbar_fullscreen);
        assertTrue(fullscreen.performClick());
        // In fullscreen the undo button is INVISIBLE and the page navigation GONE, while the
        // fullscreen button itself stays shown so it can switch back.
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.toolbar_undo).getVisibility());
        assertEquals(View.GONE, editor.creationModeController.bookEditView.getPageNavigationView().getVisibility());
        assertTrue(fullscreen.isShown());
        // A second click shows the toolbar and page navigation again.
        assertTrue(fullscreen.performClick());
        assertTrue(editor.findViewById(R.id.toolbar_undo).isShown());
        assertTrue(editor.creationModeController.bookEditView.getPageNavigationView().isShown());
    }
}
