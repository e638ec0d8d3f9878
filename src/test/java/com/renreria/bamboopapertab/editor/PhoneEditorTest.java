/*
 * Robolectric tests drive the editor on a 360×640dp screen, and in two tests on an 800×1280dp one,
 * checking layout through screen rectangles and looks through drawn pixels. Before each test the
 * launcher is started. Most tests then open a new notebook through EditorJobsTest, act with
 * performClick or tap, and idle the main looper so posted work runs before asserting. The palette
 * tests share openPalette and collectSwatches, which gather the swatches of the latest dialog by
 * their colour tag. picture and middle draw a view into a bitmap so that two looks can be
 * compared.
 */
package com.renreria.bamboopapertab.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renreria.bamboopapertab.CreationModeActivity;
import com.renreria.bamboopapertab.LauncherActivity;
import com.renreria.bamboopapertab.R;
import com.renreria.uicomponents.colors.model.HsvColor;
import com.renreria.uicomponents.widget.ViewPager2Scrollbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.listeners.BrowsePagesPresenter;
import app.storage.LibraryStorageTest;

/** The editor on a phone's screen: the toolbar, the palette and the page browser; the last two also on a tablet's. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PhoneEditorTest {

    @Before
    public void startTheProgram() {
        // setup drives the launcher through create, start and resume; idling the main looper then
        // runs what it posted, so the first-run steps are settled before a test opens the editor.
        Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Rect onScreen(View view) {
        // The rectangle spans from the view's on-screen top-left corner by its width and height,
        // with right and bottom exclusive; a 30×40 view at (10, 20) gives Rect(10, 20, 40, 60).
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    @Test
    public void everyToolbarButtonLiesOnTheScreenAndFullscreenCanBeLeft() {
        CreationModeActivity editor = EditorJobsTest.openEditor(EditorJobsTest.newNotebook(1).id).get();
        // The decor view's rectangle stands for the screen, so contains fails for any button that
        // is wholly or partly clipped off it.
        Rect screen = onScreen(editor.getWindow().getDecorView());
        ViewGroup toolbar = editor.findViewById(R.id.page_toolbar_container);
        // Exactly 11 buttons are expected, so adding or removing a toolbar button means changing
        // this count.
        assertEquals(11, toolbar.getChildCount());
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View button = toolbar.getChildAt(i);
            // isShown needs the button and every ancestor to be visible and attached, not just the
            // button itself.
            assertTrue(button.isShown());
            assertTrue(screen.contains(onScreen(button)));
        }

        View fullscreen = editor.findViewById(R.id.toolbar_fullscreen);
        // performClick returns true only when a click listener ran.
        assertTrue(fullscreen.performClick());
        shadowOf(Looper.getMainLooper()).idle();
        // Even in fullscreen the same button must stay visible and on the screen, otherwise
        // fullscreen could not be left; the second click below leaves it.
        assertTrue(fullscreen.isShown() && screen.contains(onScreen(fullscreen)));
        assertTrue(fullscreen.performClick());
    }

    @Test
    public void penOnlyLooksOtherwiseWhenOn() {
        CreationModeActivity editor = EditorJobsTest.openEditor(EditorJobsTest.newNotebook(1).id).get();
        View penOnly = editor.findViewById(R.id.toolbar_stylus_only);
        // The switch is drawn before the tap, and the pixels drawn after the tap must differ;
        // sameAs compares size, config and every pixel.
        Bitmap off = picture(penOnly);
        LibraryStorageTest.tap(editor, penOnly);
        assertFalse(picture(penOnly).sameAs(off));
    }

    static Bitmap picture(View view) {
        // The view must already be laid out, since createBitmap throws IllegalArgumentException
        // for a width or height of zero.
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        return picture;
    }

    private static int middle(View view) {
        // Samples only the centre pixel, for example (24, 24) of a 48×48 view, which is where the
        // selection mark is compared.
        return picture(view).getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    @Test
    public void theSwatchesShowTheirColours() {
        CreationModeActivity editor = EditorJobsTest.openEditor(EditorJobsTest.newNotebook(1).id).get();
        List<ImageView> swatches = openPalette(editor);

        assertFalse(swatches.isEmpty());
        for (ImageView swatch : swatches) {
            HsvColor colour = (HsvColor) swatch.getTag(R.id.tool_color_tag);
            assertNotNull(swatch.getBackground());
            if (colour != null) {
                // The tint's default colour must equal the tagged HSV colour as converted by
                // toColor.
                assertEquals(colour.toColor(), swatch.getBackgroundTintList().getDefaultColor());
            }
        }
    }

    @Test
    public void onAFreshInstallTheGreenSwatchColoursTheNextStroke() {
        CreationModeActivity editor = EditorJobsTest.openEditor(EditorJobsTest.newNotebook(1).id).get();
        List<ImageView> swatches = openPalette(editor);
        int green = 0xFF388E3C;
        // findFirst().get() throws NoSuchElementException if no swatch has exactly this colour, so
        // the default palette must contain it.
        ImageView greenSwatch = swatches.stream().filter(swatch -> ((HsvColor) swatch.getTag(R.id.tool_color_tag)).toColor() == green)
                .findFirst().get();
        assertTrue(greenSwatch.performClick());
        shadowOf(Looper.getMainLooper()).idle();
        // the palette stays, for another colour; a second tap on the chosen colour opens the picker
        assertTrue(greenSwatch.isShown());
        assertTrue(greenSwatch.performClick());
        shadowOf(Looper.getMainLooper()).idle();
        // After the second tap the swatch is no longer shown, because the picker has taken the
        // palette's place.
        assertFalse(greenSwatch.isShown());
        // A finger stroke at (100, 200) must be stored with the chosen green as its colour.
        EditorJobsTest.drawStroke(editor, 100, 200, android.view.MotionEvent.TOOL_TYPE_FINGER);
        assertEquals(green, editor.creationModeController.documentSource.getStrokes().get(0).color);
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void onATabletThePaletteIsAGridAndTheCaptionsShowWhole() {
        // Three pages, so the page browser opened below has thumbnails to lay out.
        CreationModeActivity editor = EditorJobsTest.openEditor(EditorJobsTest.newNotebook(3).id).get();
        assertTrue(editor.findViewById(R.id.toolbar_color_option).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        View popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<ImageView> swatches = new ArrayList<>();
        collectSwatches(popup, swatches);
        // the columns of the page that the popup shows
        Set<Integer> columns = new HashSet<>();
        for (ImageView swatch : swatches) {
            int[] at = new int[2];
            swatch.getLocationInWindow(at);
            // Only swatches lying wholly inside the popup's width are counted, which leaves out
            // pages of the pager scrolled off to either side. Distinct left edges give the column
            // count, so a grid with swatches at x 0, 60, 120 and 180 counts 4 whatever its number
            // of rows.
            if (at[0] >= 0 && at[0] + swatch.getWidth() <= popup.getWidth()) {
                columns.add(at[0]);
            }
        }
        // The visible column count must match the resource that sets the columns per page group.
        assertEquals(editor.getResources().getInteger(R.integer.toolbar_color_pager_cols_per_group), columns.size());

        BrowsePagesPresenter browser = EditorJobsTest.openBrowser(editor);
        View thumbnail = browser.listView.getChildAt(0);
        // The date caption of the first thumbnail must lie wholly inside the list's rectangle,
        // that is, not be cut off.
        assertTrue(onScreen(browser.listView).contains(onScreen(thumbnail.findViewById(R.id.browse_pages_thumbnail_text_view_date))));
    }

    @Test
    public void afterAnotherColourATapOnTheMarkedSwatchOpensThePicker() {
        CreationModeActivity editor = EditorJobsTest.openEditor(EditorJobsTest.newNotebook(1).id).get();
        int orange = 0xFFF57C00;
        List<ImageView> swatches = openPalette(editor);
        // the mark looks the same on the first colour, blue, as on orange, and unlike every unmarked swatch
        int mark = middle(swatches.stream().filter(View::isSelected).findFirst().get());
        LibraryStorageTest.tap(editor, swatches.stream()
                .filter(swatch -> ((HsvColor) swatch.getTag(R.id.tool_color_tag)).toColor() == orange).findFirst().get());
        // Cancelling closes the palette, so that reopening it below shows whether the choice of
        // orange was kept.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        swatches = openPalette(editor);
        ImageView marked = swatches.stream().filter(View::isSelected).findFirst().get();
        assertEquals(orange, ((HsvColor) marked.getTag(R.id.tool_color_tag)).toColor());
        // The mark's centre pixel moves with the selection, so it must look the same on orange as
        // it did on blue.
        assertEquals(mark, middle(marked));
        for (ImageView swatch : swatches) {
            // Every other swatch's centre must differ from the mark, so an unmarked swatch cannot
            // look selected.
            assertTrue(swatch == marked || middle(swatch) != mark);
        }
        LibraryStorageTest.tap(editor, marked);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.changePickerButton).isShown());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void onATabletThePickerOpenedFromThePaletteShowsItsSwitchInsideThePopup() {
        CreationModeActivity editor = EditorJobsTest.openEditor(EditorJobsTest.newNotebook(1).id).get();
        // Tapping the already selected swatch opens the picker straight away, with no other colour
        // chosen first.
        LibraryStorageTest.tap(editor, openPalette(editor).stream().filter(View::isSelected).findFirst().get());
        View popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View change = popup.findViewById(R.id.changePickerButton);
        assertTrue(change.isShown());
        // The switch button must lie wholly inside the picker's popup window.
        assertTrue(onScreen(popup).contains(onScreen(change)));
    }

    /** Opens the phone's palette from the toolbar and gives its swatches. */
    private static List<ImageView> openPalette(CreationModeActivity editor) {
        // The click must be handled, and idling lets the palette dialog show before its views are
        // collected.
        assertTrue(editor.findViewById(R.id.toolbar_color_option).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        List<ImageView> swatches = new ArrayList<>();
        collectSwatches(ShadowDialog.getLatestDialog().getWindow().getDecorView(), swatches);
        return swatches;
    }

    /**
     * Depth-first in child order, so the list follows layout order and findFirst picks the
     * earliest match. An ImageView without the colour tag is skipped, and only ViewGroups are
     * descended into.
     */
    private static void collectSwatches(View view, List<ImageView> swatches) {
        if (view instanceof ImageView && view.getTag(R.id.tool_color_tag) != null) {
            swatches.add((ImageView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectSwatches(((ViewGroup) view).getChildAt(i), swatches);
            }
        }
    }

    @Test
    public void aPaletteScrollbarWithItsOwnThumbKeepsTheTrack() {
        // The attribute set overrides only the thumb, so the track has to come from the widget's
        // own default.
        android.util.AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.scrollbarThumb, "@android:color/black").build();
        ViewPager2Scrollbar scrollbar = new ViewPager2Scrollbar(Robolectric.setupActivity(android.app.Activity.class), attrs);
        // The track must still be a GradientDrawable (otherwise the cast throws
        // ClassCastException) whose colour is 0xFFE0E0E0.
        assertEquals(0xFFE0E0E0, ((android.graphics.drawable.GradientDrawable) scrollbar.getTrack()).getColor().getDefaultColor());
    }

    @Test
    public void theThumbnailCaptionsStayApart() {
        CreationModeActivity editor = EditorJobsTest.openEditor(EditorJobsTest.newNotebook(3).id).get();
        BrowsePagesPresenter browser = EditorJobsTest.openBrowser(editor);
        // The number and the date of two neighbouring thumbnails.
        List<Rect> captions = new ArrayList<>();
        // The number and date captions of the first two children of the list give four rectangles.
        for (int i = 0; i < 2; i++) {
            View thumbnail = browser.listView.getChildAt(i);
            captions.add(onScreen(thumbnail.findViewById(R.id.browse_pages_thumbnail_text_view_number)));
            captions.add(onScreen(thumbnail.findViewById(R.id.browse_pages_thumbnail_text_view_date)));
        }
        // Checks each of the six pairs of rectangles. A horizontal gap must be strict, but a
        // vertical touch is allowed: (0,0,50,20) and (0,20,50,40) pass because 20 <= 20.
        for (int a = 0; a < captions.size(); a++) {
            for (int b = a + 1; b < captions.size(); b++) {
                Rect one = captions.get(a);
                Rect other = captions.get(b);
                // apart: a gap between them, or one above the other
                assertTrue(one + " " + other, one.right < other.left || other.right < one.left
                        || one.bottom <= other.top || other.bottom <= one.top);
            }
        }
    }
}
