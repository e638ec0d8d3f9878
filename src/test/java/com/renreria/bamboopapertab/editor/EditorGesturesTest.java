/*
 * Drives the editor with input events built by hand and checks what each changes: the tool
 * selection, the stroke list, the surface's scale and translation, the page browser panel and the
 * stored page numbers. The input covers stylus button taps, mixed stylus and finger pointers,
 * two-finger taps, mouse wheel scrolls, eraser hovers, the back key and keyboard shortcuts. Each
 * test opens a freshly stored notebook with the shared helpers of EditorJobsTest. Its events go
 * either straight to the drawing surface or through the window's decor view, so the topmost view
 * at that point receives them. After input, the tests drain the render and main loopers before
 * asserting, so work posted to those queues has run.
 */
package com.renreria.bamboopapertab.editor;

import static com.renreria.bamboopapertab.editor.EditorJobsTest.awaitPages;
import static com.renreria.bamboopapertab.editor.EditorJobsTest.drawStroke;
import static com.renreria.bamboopapertab.editor.EditorJobsTest.fingers;
import static com.renreria.bamboopapertab.editor.EditorJobsTest.idle;
import static com.renreria.bamboopapertab.editor.EditorJobsTest.newNotebook;
import static com.renreria.bamboopapertab.editor.EditorJobsTest.openEditor;
import static com.renreria.bamboopapertab.editor.EditorJobsTest.storedNumbers;
import static com.renreria.bamboopapertab.editor.EditorJobsTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.renreria.bamboopapertab.CreationModeActivity;
import com.renreria.bamboopapertab.LauncherActivity;
import com.renreria.bamboopapertab.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import app.ink.BrushSelection;
import app.ink.Notebook;
import app.listeners.BrowsePagesPresenter;
import app.pageanim.BrowsePagesController;

/** The editor's stylus, two-finger and keyboard input, from a notebook opened as the library opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorGesturesTest {

    @Before
    public void startTheProgram() {
        // The launcher is taken to its resumed state and its main-looper work is drained, so
        // whatever its start sets up exists before a test opens the editor.
        Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap of the stylus with its side button held, as a device reports it. */
    static void stylusButtonTap(View surface) {
        // A single stylus pointer, id 0, at (200, 200) with half pressure; the same arrays serve
        // both the down and the up event.
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        properties[0].id = 0;
        properties[0].toolType = MotionEvent.TOOL_TYPE_STYLUS;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = 200;
        coords[0].y = 200;
        coords[0].pressure = 0.5f;
        long time = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // ACTION_DOWN is 0 and ACTION_UP is 1, so the down lands at time and the up at time +
            // 50. Both share one down time and carry BUTTON_STYLUS_PRIMARY as the held button,
            // with SOURCE_STYLUS as the source.
            surface.dispatchTouchEvent(MotionEvent.obtain(time, time + action * 50, action, 1, properties, coords,
                    0, MotionEvent.BUTTON_STYLUS_PRIMARY, 1f, 1f, 0, 0, InputDevice.SOURCE_STYLUS, 0));
        }
    }

    @Test
    public void theStylusButtonSwitchesBetweenEraserAndPen() {
        CreationModeActivity editor = openEditor(newNotebook(1).id).get();
        View surface = editor.findViewById(R.id.drawing_surface_view);
        BrushSelection tools = editor.creationModeController.toolsController.brushSelection;
        assertFalse(tools.isDefaultSelected());
        stylusButtonTap(surface);
        idle(editor);
        assertTrue(tools.isDefaultSelected());
        assertTrue(editor.findViewById(R.id.toolbar_eraser_option).isSelected());
        stylusButtonTap(surface);
        idle(editor);
        assertFalse(tools.isDefaultSelected());
        // The taps only switched tools: they left no ink.
        assertEquals(0, editor.creationModeController.documentSource.getStrokes().size());
    }

    @Test
    public void aFingerMovedAfterAStylusButtonTapSwitchesToolsOnlyOnce() {
        CreationModeActivity editor = openEditor(newNotebook(1).id).get();
        View surface = editor.findViewById(R.id.drawing_surface_view);
        // Pointer 0 is the stylus at (200, 200) and pointer 1 a finger at (400, 400); slices of
        // these arrays give each event its pointers.
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[0].id = 0;
        properties[0].toolType = MotionEvent.TOOL_TYPE_STYLUS;
        properties[1].id = 1;
        properties[1].toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 200;
        coords[0].y = 200;
        coords[1].x = 400;
        coords[1].y = 400;
        long time = SystemClock.uptimeMillis();
        // the stylus taps with its button held while a finger rests; the finger then moves and lifts
        // (each event: its action and its first pointer, 0 the stylus or 1 the finger)
        int[][] events = {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0},
                {MotionEvent.ACTION_POINTER_UP, 0}, {MotionEvent.ACTION_MOVE, 1}, {MotionEvent.ACTION_UP, 1}};
        // There are five events: the stylus goes down, the finger goes down as pointer index 1
        // (the index is shifted into the action), and the stylus goes up as pointer index 0. Then
        // the finger moves and lifts on its own.
        for (int i = 0; i < events.length; i++) {
            int first = events[i][1];
            // The first event holds only the stylus. After it, an event starting at pointer 0
            // holds both pointers and one starting at pointer 1 holds only the finger, hence 2 -
            // first.
            int count = i == 0 ? 1 : 2 - first;
            // Only the finger-only events move the finger, 20 px down each: y goes from 400 to 420
            // at the move and to 440 at the lift.
            coords[1].y += 20 * first;
            // Events are 50 ms apart. The stylus button is reported only while the stylus is the
            // first pointer, and the source ORs stylus and touchscreen.
            surface.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 50, events[i][0], count,
                    Arrays.copyOfRange(properties, first, first + count), Arrays.copyOfRange(coords, first, first + count),
                    0, first == 0 ? MotionEvent.BUTTON_STYLUS_PRIMARY : 0, 1f, 1f, 0, 0, InputDevice.SOURCE_STYLUS | InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
        idle(editor);
        // isDefaultSelected true means exactly one switch to the eraser happened; a second switch
        // set off by the finger would have turned it back to false.
        assertTrue(editor.creationModeController.toolsController.brushSelection.isDefaultSelected());
    }

    @Test
    public void aTwoFingerDoubleTapUndoesTheLastStroke() {
        CreationModeActivity editor = openEditor(newNotebook(1).id).get();
        drawStroke(editor, 100, 100, MotionEvent.TOOL_TYPE_FINGER);
        assertEquals(1, editor.creationModeController.documentSource.getStrokes().size());
        View surface = editor.findViewById(R.id.drawing_surface_view);
        long time = SystemClock.uptimeMillis();
        // Two taps 100 ms apart: tap takes the values time and time + 100, and the loop stops at
        // time + 200.
        for (long tap = time; tap < time + 200; tap += 100) {
            // Each tap sends finger 0 down, then finger 1 down 10 ms later as pointer index 1,
            // then finger 1 up at 50 ms and finger 0 up at 60 ms. Spread 0 puts the fingers at
            // (250, 250) and (350, 350).
            surface.dispatchTouchEvent(fingers(tap, tap, MotionEvent.ACTION_DOWN, 1, 0));
            surface.dispatchTouchEvent(fingers(tap, tap + 10, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, 0));
            surface.dispatchTouchEvent(fingers(tap, tap + 50, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, 0));
            surface.dispatchTouchEvent(fingers(tap, tap + 60, MotionEvent.ACTION_UP, 1, 0));
        }
        idle(editor);
        assertEquals(0, editor.creationModeController.documentSource.getStrokes().size());
        // the taps left no dot behind: redo brings back the stroke alone
        assertTrue(editor.findViewById(R.id.toolbar_redo).performClick());
        idle(editor);
        assertEquals(1, editor.creationModeController.documentSource.getStrokes().size());
        // One redo leaves nothing more to redo, so the double tap undid a single step.
        assertFalse(editor.findViewById(R.id.toolbar_redo).isEnabled());
    }

    @Test
    public void aMouseWheelPansTheZoomedPage() {
        CreationModeActivity editor = openEditor(newNotebook(1).id).get();
        // The page is zoomed first with Ctrl+=, sent as a shortcut key-down that must be reported
        // handled.
        assertTrue(shortcut(editor, KeyEvent.META_CTRL_ON, KeyEvent.KEYCODE_EQUALS));
        View surface = editor.findViewById(R.id.drawing_surface_view);
        // The vertical translation before the scroll is the reference for the pan.
        float top = surface.getTranslationY();
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        properties[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = 300;
        coords[0].y = 300;
        // An AXIS_VSCROLL of -1 is one wheel notch. It travels as a mouse-sourced ACTION_SCROLL
        // through dispatchGenericMotionEvent, not as a touch.
        coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, -1f);
        long time = SystemClock.uptimeMillis();
        // one notch of the wheel towards the user scrolls down the page
        assertTrue(surface.dispatchGenericMotionEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_SCROLL, 1, properties,
                coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0)));
        // A smaller translationY means the surface moved up, and the wheel event must add no
        // stroke.
        assertTrue(surface.getTranslationY() < top);
        assertEquals(0, editor.creationModeController.documentSource.getStrokes().size());
    }

    @Test
    public void oneBackAfterDrawingClosesTheNotebook() {
        CreationModeActivity editor = openEditor(newNotebook(1).id).get();
        drawStroke(editor, 100, 100, MotionEvent.TOOL_TYPE_FINGER);
        long time = SystemClock.uptimeMillis();
        // Back is pressed and released through the decor view as a hardware key arrives, with both
        // events sharing one timestamp and a repeat count of 0.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            editor.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(time, time, action, KeyEvent.KEYCODE_BACK, 0));
        }
        // This allows up to 20 simulated seconds of main-looper time, one per round, and ends
        // early once the activity is finishing.
        for (int i = 0; i < 20 && !editor.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aFingerWhereTheEraserHoverEndedDrawsNothing() {
        CreationModeActivity editor = openEditor(newNotebook(1).id).get();
        View surface = editor.findViewById(R.id.drawing_surface_view);
        long time = SystemClock.uptimeMillis();
        // The eraser end enters, moves and leaves hover at (100, 100) as generic motion with
        // TOOL_TYPE_ERASER. The touch helper gives it a touchscreen source, since it picks the
        // stylus source only for the stylus.
        for (int action : new int[] {MotionEvent.ACTION_HOVER_ENTER, MotionEvent.ACTION_HOVER_MOVE, MotionEvent.ACTION_HOVER_EXIT}) {
            surface.dispatchGenericMotionEvent(touch(time, time, action, 100, 100, MotionEvent.TOOL_TYPE_ERASER));
        }
        // A finger stroke starting where the hover ended must leave no stroke.
        drawStroke(editor, 100, 100, MotionEvent.TOOL_TYPE_FINGER);
        assertEquals(0, editor.creationModeController.documentSource.getStrokes().size());
        // Started elsewhere, at (300, 300), the finger draws again, so only the first stroke was
        // dropped.
        drawStroke(editor, 300, 300, MotionEvent.TOOL_TYPE_FINGER);
        assertEquals(1, editor.creationModeController.documentSource.getStrokes().size());
    }

    /** A finger put down at (x, y) and lifted dy lower, sent through the window; dy 0 is a tap. */
    static void finger(CreationModeActivity editor, float x, float y, float dy) {
        // The events go to the decor view so they reach whichever view lies on top at that point,
        // such as the page browser or a toolbar button, not only the surface.
        View window = editor.getWindow().getDecorView();
        long time = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(touch(time, time, MotionEvent.ACTION_DOWN, x, y, MotionEvent.TOOL_TYPE_FINGER));
        // Ten moves 16 ms apart cover dy in tenths: dy 300 gives y + 30, y + 60, up to y + 300,
        // and dy 0 keeps the finger still.
        for (int i = 1; i <= 10; i++) {
            window.dispatchTouchEvent(touch(time, time + i * 16, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, MotionEvent.TOOL_TYPE_FINGER));
        }
        // The lift comes 200 ms after the down, at the final y + dy.
        window.dispatchTouchEvent(touch(time, time + 200, MotionEvent.ACTION_UP, x, y + dy, MotionEvent.TOOL_TYPE_FINGER));
        // A simulated second lets timed main-looper work, such as a panel sliding, run out before
        // both loopers are drained.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle(editor);
    }

    @Test
    public void theOpenPageBrowserClosesOnATapOutsideItOrADragDownFromItsStrip() {
        CreationModeActivity editor = openEditor(newNotebook(2).id).get();
        BrowsePagesController panel = editor.creationModeController.browsePagesPresenter.gestureHandler;
        Rect pages = new Rect();
        // The paging button's global bounds give window coordinates for a tap on its centre.
        editor.findViewById(R.id.button_browser).getGlobalVisibleRect(pages);
        finger(editor, pages.exactCenterX(), pages.exactCenterY(), 0);
        assertTrue(panel.isPanelVisible());
        // A finger tap at (300, 300) must close the open panel.
        finger(editor, 300, 300, 0);
        assertFalse(panel.isPanelVisible());

        finger(editor, pages.exactCenterX(), pages.exactCenterY(), 0);
        assertTrue(panel.isPanelVisible());
        // The stroke count is taken before the drag, so the check after it shows the drag added
        // none.
        int strokes = editor.creationModeController.documentSource.getStrokes().size();
        Rect strip = new Rect();
        editor.findViewById(R.id.page_paging_container).getGlobalVisibleRect(strip);
        // x is halfway from the window's left edge to the strip's left edge, at the strip's middle
        // height; a dy of 300 drags down.
        finger(editor, strip.left / 2f, strip.exactCenterY(), 300);
        assertFalse(panel.isPanelVisible());
        // the drag moved the panel and left no ink
        assertEquals(strokes, editor.creationModeController.documentSource.getStrokes().size());
    }

    @Test
    public void aDragUpFromTheClosedStripOpensThePageBrowser() {
        CreationModeActivity editor = openEditor(newNotebook(2).id).get();
        BrowsePagesController panel = editor.creationModeController.browsePagesPresenter.gestureHandler;
        assertFalse(panel.isPanelVisible());
        Rect strip = new Rect();
        editor.findViewById(R.id.page_paging_container).getGlobalVisibleRect(strip);
        // This uses the same start point as the closing drag, but a dy of -300 drags up.
        finger(editor, strip.left / 2f, strip.exactCenterY(), -300);
        assertTrue(panel.isPanelVisible());
    }

    static boolean shortcut(CreationModeActivity editor, int meta, int keyCode) {
        long time = SystemClock.uptimeMillis();
        // With no meta state, the key goes through dispatchKeyEvent as a key-up. With meta, it
        // goes through dispatchKeyShortcutEvent as a key-down carrying the meta flags. The result
        // is whether the activity handled the key.
        return meta == 0
                ? editor.dispatchKeyEvent(new KeyEvent(time, time, KeyEvent.ACTION_UP, keyCode, 0, 0))
                : editor.dispatchKeyShortcutEvent(new KeyEvent(time, time, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
    }

    @Test
    public void keyboardShortcutsUndoZoomPanAndCopyPasteDeletePages() throws InterruptedException {
        Notebook notebook = newNotebook(2);
        ActivityController<CreationModeActivity> controller = openEditor(notebook.id);
        CreationModeActivity editor = controller.get();
        drawStroke(editor, 100, 100, MotionEvent.TOOL_TYPE_FINGER);
        // Ctrl+Z undoes and Ctrl+Y redoes the one stroke, each checked after the render and main
        // loopers drain.
        assertTrue(shortcut(editor, KeyEvent.META_CTRL_ON, KeyEvent.KEYCODE_Z));
        idle(editor);
        assertEquals(0, editor.creationModeController.documentSource.getStrokes().size());
        assertTrue(shortcut(editor, KeyEvent.META_CTRL_ON, KeyEvent.KEYCODE_Y));
        idle(editor);
        assertEquals(1, editor.creationModeController.documentSource.getStrokes().size());
        View surface = editor.findViewById(R.id.drawing_surface_view);
        assertTrue(shortcut(editor, KeyEvent.META_CTRL_ON, KeyEvent.KEYCODE_EQUALS));
        // The horizontal translation after zooming is the reference for the arrow-key pan.
        float zoomed = surface.getTranslationX();
        // Focus on the container is asserted, so the arrow key dispatched next has a focused
        // target.
        assertTrue(editor.findViewById(R.id.creation_mode_container).requestFocus());
        long time = SystemClock.uptimeMillis();
        // A right-arrow key-down must be handled and move the surface left, to a smaller
        // translationX.
        assertTrue(editor.dispatchKeyEvent(new KeyEvent(time, time, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0)));
        assertTrue(surface.getTranslationX() < zoomed);
        // Pausing and waiting for the page files stores the stroke before the page is copied;
        // resuming brings the editor back for the shortcuts.
        controller.pause();
        awaitPages(editor);
        controller.resume();

        BrowsePagesPresenter browser = editor.creationModeController.browsePagesPresenter;
        assertTrue(shortcut(editor, KeyEvent.META_CTRL_ON, KeyEvent.KEYCODE_C));
        // Copy and paste run as page actions flagged by browser.actions.busy; each loop waits
        // while the flag is set, for at most 100 rounds.
        for (int i = 0; i < 100 && browser.actions.busy; i++) {
            awaitPages(editor);
        }
        assertTrue(shortcut(editor, KeyEvent.META_CTRL_ON, KeyEvent.KEYCODE_V));
        for (int i = 0; i < 100 && browser.actions.busy; i++) {
            awaitPages(editor);
        }
        // The two pages plus the pasted one are numbered 1 to 3.
        assertEquals("123", storedNumbers(editor, notebook.id));

        // Forward delete is a plain key (meta 0), so it goes as a key-up and opens a confirmation
        // dialog.
        assertTrue(shortcut(editor, 0, KeyEvent.KEYCODE_FORWARD_DEL));
        idle(editor);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button deleted the current page, and the rest were renumbered.
        assertEquals("12", storedNumbers(editor, notebook.id));
    }
}
