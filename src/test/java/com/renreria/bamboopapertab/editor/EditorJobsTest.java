package com.renreria.bamboopapertab.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

import app.torvelia.StyleManager;
import app.ink.Notebook;
import app.ink.NotebookFactory;
import app.ink.Page;
import app.storage.DataPersistence;
import app.storage.PageImageManager;
import app.storage.PathResolver;

import java.io.File;
import java.time.Duration;

/** The editor's jobs, each from a notebook made and opened the way the library does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorJobsTest {

    /** A notebook stored as the library's "new notebook" stores it. */
    static Notebook newNotebook(int pages) {
        Context app = RuntimeEnvironment.getApplication();
        Notebook notebook = NotebookFactory.createNotebook(StyleManager.getInstance(app).defaultStyle, pages,
                NotebookFactory.getScaleForDevice(app));
        ((DataPersistence) app.getSystemService("dataPersistenceManager")).saveBookSync(notebook);
        return notebook;
    }

    /** The editor started with the extras of LibraryController.openSelectedBook. */
    static ActivityController<CreationModeActivity> openEditor(long bookId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreationModeActivity.class)
                .putExtra("com.renreria.bamboopapertab.bookId", bookId)
                .putExtra("com.renreria.bamboopapertab.openFromLibrary", true)
                .putExtra("com.renreria.bamboopapertab.bookPositionLeft", 100f)
                .putExtra("com.renreria.bamboopapertab.bookPositionTop", 100f)
                .putExtra("icom.renreria.bamboopapertab.libraryActivityRotation", 1f);
        ActivityController<CreationModeActivity> editor = Robolectric.buildActivity(CreationModeActivity.class, intent).setup();
        // The device's part: the window system hands the drawing surface to its callbacks.
        SurfaceView view = editor.get().findViewById(R.id.drawing_surface_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        DisplayMetrics metrics = editor.get().getResources().getDisplayMetrics();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, metrics.widthPixels, metrics.heightPixels);
        }
        idle(editor.get());
        return editor;
    }

    /** Lets the render thread and the main thread run what they were given. */
    static void idle(CreationModeActivity editor) {
        for (int i = 0; i < 3; i++) {
            shadowOf(editor.creationModeController.documentSource.renderThread2.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** One pointer of the given tool (MotionEvent.TOOL_TYPE_*) as a touch screen reports it. */
    static MotionEvent touch(long downTime, long time, int action, float x, float y, int toolType) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = 0;
        properties.toolType = toolType;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.pressure = 0.5f;
        coords.size = 1f;
        return MotionEvent.obtain(downTime, time, action, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f, 1f, 0, 0,
                toolType == MotionEvent.TOOL_TYPE_STYLUS ? InputDevice.SOURCE_STYLUS : InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** A stroke of the tool from (x, y) to the right and down, sent to the drawing surface. */
    static void drawStroke(CreationModeActivity editor, float x, float y, int toolType) {
        View surface = editor.findViewById(R.id.drawing_surface_view);
        long time = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(touch(time, time, MotionEvent.ACTION_DOWN, x, y, toolType));
        for (int i = 1; i <= 10; i++) {
            surface.dispatchTouchEvent(touch(time, time + i * 16, MotionEvent.ACTION_MOVE, x + i * 15, y + i * 10, toolType));
        }
        surface.dispatchTouchEvent(touch(time, time + 200, MotionEvent.ACTION_UP, x + 150, y + 100, toolType));
        idle(editor);
    }

    /** Waits until the page files are written and read (both queues run off the main thread). */
    static void awaitPages(CreationModeActivity editor) throws InterruptedException {
        PageImageManager pages = editor.creationModeController.pageNavigator.pagePersistence;
        for (int i = 0; i < 100; i++) {
            idle(editor);
            boolean saved;
            synchronized (pages.waitingLoads) {
                saved = pages.waitingLoads.isEmpty() && !pages.paused;
            }
            synchronized (pages.pendingLoads) {
                if (saved && pages.pendingLoads.isEmpty() && !pages.dirty) {
                    return;
                }
            }
            Thread.sleep(50);
        }
    }

    /** The program's start: the launcher's first run measures the canvas that pages are drawn on. */
    @Before
    public void startTheProgram() {
        Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aStrokeIsKeptWithThePage() throws InterruptedException {
        Notebook notebook = newNotebook(3);
        ActivityController<CreationModeActivity> controller = openEditor(notebook.id);
        CreationModeActivity editor = controller.get();
        Page page = editor.creationModeController.book.lastViewedPage;
        assertEquals(1, page.number);

        drawStroke(editor, 100, 100, MotionEvent.TOOL_TYPE_FINGER);
        assertEquals(1, editor.creationModeController.documentSource.getStrokes().size());

        controller.pause().stop();
        awaitPages(editor);
        Context app = RuntimeEnvironment.getApplication();
        PathResolver paths = (PathResolver) app.getSystemService("pathResolver");
        Page stored = ((DataPersistence) app.getSystemService("dataPersistenceManager")).getPage(page.id, false);
        File vector = paths.toFile(stored.vectorGraphicsUri);
        assertTrue(vector.length() > 0);
        controller.destroy();

        CreationModeActivity again = openEditor(notebook.id).get();
        awaitPages(again);
        assertEquals(1, again.creationModeController.documentSource.getStrokes().size());
    }

    @Test
    public void undoAndRedoTheLastStroke() {
        CreationModeActivity editor = openEditor(newNotebook(1).id).get();
        drawStroke(editor, 100, 100, MotionEvent.TOOL_TYPE_FINGER);
        assertTrue(editor.findViewById(R.id.toolbar_undo).performClick());
        idle(editor);
        assertEquals(0, editor.creationModeController.documentSource.getStrokes().size());
        assertTrue(editor.findViewById(R.id.toolbar_redo).performClick());
        idle(editor);
        assertEquals(1, editor.creationModeController.documentSource.getStrokes().size());
    }

    /** Lets the page slide run its frames (timed by the wall clock) until the navigator is done. */
    static void awaitSlide(CreationModeActivity editor) throws InterruptedException {
        for (int i = 0; i < 40 && editor.creationModeController.pageNavigator.slideState != 1; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            idle(editor);
        }
        awaitPages(editor);
    }

    @Test
    public void turnsToTheNextPageAndBack() throws InterruptedException {
        Notebook notebook = newNotebook(3);
        CreationModeActivity editor = openEditor(notebook.id).get();
        assertTrue(editor.findViewById(R.id.page_navigation_next).performClick());
        awaitSlide(editor);
        assertEquals(2, editor.creationModeController.book.lastViewedPage.number);
        assertTrue(editor.findViewById(R.id.page_navigation_previous).performClick());
        awaitSlide(editor);
        assertEquals(1, editor.creationModeController.book.lastViewedPage.number);
    }

    @Test
    public void homeClosesTheNotebookBackToTheLibrary() throws InterruptedException {
        CreationModeActivity editor = openEditor(newNotebook(1).id).get();
        // Opened from the library, the editor only finishes once the cover is back: the library lies below it.
        assertTrue(editor.findViewById(R.id.toolbar_home).performClick());
        for (int i = 0; i < 20 && !editor.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(editor.isFinishing());
    }

    @Test
    public void penOnlyLetsOnlyTheStylusDraw() {
        CreationModeActivity editor = openEditor(newNotebook(1).id).get();
        assertTrue(editor.findViewById(R.id.toolbar_stylus_only).performClick());
        drawStroke(editor, 100, 100, MotionEvent.TOOL_TYPE_FINGER);
        assertEquals(0, editor.creationModeController.documentSource.getStrokes().size());
        drawStroke(editor, 100, 300, MotionEvent.TOOL_TYPE_STYLUS);
        assertEquals(1, editor.creationModeController.documentSource.getStrokes().size());
    }
}
