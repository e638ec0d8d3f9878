package com.renreria.bamboopapertab.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import app.torvelia.StyleManager;
import app.ink.Notebook;
import app.ink.NotebookFactory;
import app.ink.Page;
import app.storage.DataPersistence;
import app.storage.PageImageManager;
import app.storage.PathResolver;

import java.io.File;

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
        shadowOf(Looper.getMainLooper()).idle();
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
        boolean r = surface.dispatchTouchEvent(touch(time, time, MotionEvent.ACTION_DOWN, x, y, toolType));
        app.drawing.StrokeGestureHandler h = (app.drawing.StrokeGestureHandler) editor.creationModeController.gestureManager.getGestureHandlers().get(0);
        System.out.println("DBG down " + r + " active=" + h.touchStrokeActive + " touchId=" + h.touchPointerId + " stylus=" + h.stylusPointerId + " inInter=" + h.isInInteraction() + " filter=" + editor.creationModeController.gestureFilter.isHandlingAllowed(h, x, y, toolType));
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
        ShadowLog.stream = System.out;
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

        com.renreria.bamboopapertab.controller.CreationModeController c = editor.creationModeController;
        System.out.println("DBG handlers=" + c.gestureManager.getGestureHandlers() + " ready=" + ((app.render.surface.WillCanvas) c.documentSource.delegate).ready + " touch=" + c.touchEnabled);
        drawStroke(editor, 100, 100, MotionEvent.TOOL_TYPE_FINGER);
        System.out.println("DBG after ready=" + ((app.render.surface.WillCanvas) c.documentSource.delegate).ready + " strokes=" + ((app.render.surface.WillCanvas) c.documentSource.delegate).strokes.size());
        assertEquals(1, editor.creationModeController.documentSource.getStrokes().size());

        controller.pause().stop();
        awaitPages(editor);
        Context app = RuntimeEnvironment.getApplication();
        PathResolver paths = (PathResolver) app.getSystemService("pathResolver");
        Page stored = ((DataPersistence) app.getSystemService("dataPersistenceManager")).getPage(page.id, false);
        File vector = paths.toFile(stored.vectorGraphicsUri);
        System.out.println("DBG touched=" + page.lastTouchedTime + " viewed=" + page.lastViewedTime + " saved=" + page.lastSavedTime + " uri=" + page.vectorGraphicsUri + " stored=" + stored.vectorGraphicsUri + " files=" + java.util.Arrays.toString(vector.getParentFile().list()));
        assertTrue(vector.length() > 0);
        controller.destroy();

        CreationModeActivity again = openEditor(notebook.id).get();
        awaitPages(again);
        assertEquals(1, again.creationModeController.documentSource.getStrokes().size());
    }
}
