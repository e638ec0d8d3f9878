/*
 * Exercises the editor's page exchange and the library's notebook preparation and PDF export under
 * Robolectric. A shadow of PrintManager stands in for the device's print service by capturing the
 * print job. Each test starts from the launcher, and the After hook clears the shared exchange
 * results and the captured adapter. A static await method drives the main looper while background
 * work runs. The editor tests draw a stroke, ask for the page, and follow the started intent into
 * a share chooser, the gallery export or printing, where each result must be an image of the
 * page's size with the stroke in it. The library tests store a notebook, sometimes stripped of its
 * page images as a download leaves it, then open it or export it as PDF through the content
 * generation and export services, which the test runs by hand.
 */
package com.renreria.bamboopapertab.editor;

import static com.renreria.bamboopapertab.editor.EditorJobsTest.awaitPages;
import static com.renreria.bamboopapertab.editor.EditorJobsTest.drawStroke;
import static com.renreria.bamboopapertab.editor.EditorJobsTest.idle;
import static com.renreria.bamboopapertab.editor.EditorJobsTest.newNotebook;
import static com.renreria.bamboopapertab.editor.EditorJobsTest.openEditor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.os.Process;
import android.os.storage.StorageManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.renreria.bamboopapertab.CreationModeActivity;
import com.renreria.bamboopapertab.BookExchangeTest;
import com.renreria.bamboopapertab.LauncherActivity;
import com.renreria.bamboopapertab.LibraryActivity;
import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.bradalix.BradaLixService;
import com.renreria.bamboopapertab.cloud.BookContentGenerationService;
import com.renreria.bamboopapertab.intent.export.ExportToGalleryActivity;
import com.renreria.bamboopapertab.intent.export.PrintActivity;

import androidx.appcompat.app.AlertDialog;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import app.ink.Notebook;
import app.ink.NotebookList;
import app.ink.Page;
import app.storage.DataPersistence;
import app.storage.PathResolver;

/** The page shown in the editor shared as an image, saved to the gallery and printed; a notebook from the cloud prepared. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PageExchangeTest.PrintService.class)
public class PageExchangeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by pageWithAStroke, or directly by a test, before assertIsThePageImage reads its screen
     * size.
     */
    private CreationModeActivity editor;

    /** The device's print service: it takes the job that the app hands to the print manager. */
    @Implements(PrintManager.class)
    public static class PrintService {
        /**
         * Static because Robolectric makes the shadow instance itself, and the test reads the
         * captured values after PrintActivity has called print.
         */
        static String jobName;
        static PrintDocumentAdapter document;

        /**
         * Replaces PrintManager.print: it records the job name and adapter and returns null
         * instead of a job, so the test drives the adapter's layout and finish by hand.
         */
        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobName = name;
            document = adapter;
            return null;
        }
    }

    /**
     * Launching the launcher once gives each test's fresh application the program's started state.
     */
    @Before
    public void startTheProgram() {
        Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void forgetTheSharedFolders() throws Exception {
        // the file provider's folders, the exchange results: the next test's application has its own
        BookExchangeTest.forgetExchangeResults();
        // The captured adapter is static and would otherwise carry over into the next test.
        PrintService.document = null;
    }

    /** Runs the main thread until the condition gives a value, while the background tasks run. */
    static <T> T await(Callable<T> condition) throws Exception {
        // Up to 300 rounds with 20 ms sleeps, about 6 s of sleeping; only a non-null value ends
        // the wait, so a condition that should wait must return null rather than false.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null) {
                return value;
            }
            // Sleeping with the main looper idle gives background threads time to post their
            // results.
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Draws a stroke on a new notebook's page and asks for the page (Ctrl+P or the share-page button): what the editor starts. */
    private Intent pageWithAStroke(boolean print) throws Exception {
        // Stores the editor in the field that assertIsThePageImage reads later.
        editor = openEditor(newNotebook(1).id).get();
        drawStroke(editor, 100, 100, MotionEvent.TOOL_TYPE_FINGER);
        // With print set, Ctrl+P is sent as a key shortcut; otherwise the toolbar's share-page
        // button is clicked, and either path must report that it handled the request.
        assertTrue(print ? editor.dispatchKeyShortcutEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_P, 0, KeyEvent.META_CTRL_ON))
                : editor.findViewById(R.id.toolbar_page_export).performClick());
        // The start comes after posted work, so the test polls, idling the editor each round.
        ShadowActivity.IntentForResult started = await(() -> {
            idle(editor);
            return shadowOf(editor).getNextStartedActivityForResult();
        });
        // Both the shortcut and the button start their activity with this request code.
        assertEquals(1838, started.requestCode);
        return started.intent;
    }

    /** The chooser's own entry that starts the activity. */
    private static Intent entry(Intent chooser, Class<?> activity) {
        // Matches the chooser's initial intents by the component's class name, so the lookup finds
        // the entry built for that activity.
        for (Parcelable initial : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            if (((Intent) initial).getComponent().getClassName().equals(activity.getName())) {
                return (Intent) initial;
            }
        }
        throw new AssertionError("no entry for " + activity);
    }

    /** The pixels that differ from the top left one: the strokes on the page. */
    private static int inkedPixels(Bitmap image) {
        // Takes pixels[0], the top-left pixel, as the background and counts every pixel that
        // differs; on a white page with one stroke, only the stroke's pixels are counted.
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int inked = 0;
        for (int pixel : pixels) {
            inked += pixel != pixels[0] ? 1 : 0;
        }
        return inked;
    }

    private void assertIsThePageImage(Bitmap image) {
        // The exported image must be exactly the navigator's screen size, and more than 100 inked
        // pixels show that the stroke was drawn into it.
        Point page = editor.creationModeController.pageNavigator.screenSize;
        assertEquals(page.x, image.getWidth());
        assertEquals(page.y, image.getHeight());
        assertTrue("the stroke shows", inkedPixels(image) > 100);
    }

    @Test
    public void sharePageOffersAnImageOfThePage() throws Exception {
        Intent chooser = pageWithAStroke(false);

        // The chooser wraps an ACTION_SEND of a PNG whose stream is a content URI, read back here
        // through the content resolver.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertIsThePageImage(BitmapFactory.decodeStream(context.getContentResolver().openInputStream(stream)));
        // the chooser's own entries: save to the gallery, print
        assertEquals(stream, entry(chooser, ExportToGalleryActivity.class).getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(stream, entry(chooser, PrintActivity.class).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sharePageFromTheMoreMenuStartsTheShareChooser() throws Exception {
        editor = openEditor(newNotebook(1).id).get();
        // Opens the overflow menu with a tap and then picks its export-page item.
        app.storage.LibraryStorageTest.tap(editor, editor.findViewById(R.id.toolbar_overflow_menu));
        EditorJobsTest.tapMenuItem(editor, R.string.editor_overflow_export_page);
        Intent chooser = await(() -> {
            idle(editor);
            ShadowActivity.IntentForResult next = shadowOf(editor).getNextStartedActivityForResult();
            // Skips any started activity without the share request code and keeps polling.
            return next != null && next.requestCode == 1838 ? next : null;
        }).intent;
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void saveToGalleryStoresThePageImageInTheMediaStore() throws Exception {
        Intent gallery = entry(pageWithAStroke(false), ExportToGalleryActivity.class);
        // with no external volume mounted there is no gallery: the activity ends with result 3
        assertEquals(3, shadowOf(Robolectric.buildActivity(ExportToGalleryActivity.class, gallery).create().get()).getResultCode());
        // the device's part: a mounted primary volume, whose media store takes the new image's bytes
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary",
                context.getExternalFilesDir(null), "Internal storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).build());
        // Collects the bytes the activity writes for the new image.
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // The test expects the activity's insert to yield row 1 under the primary volume's images
        // URI, so that row's output stream is the buffer above.
        shadowOf(context.getContentResolver()).registerOutputStream(Uri.parse(images + "/1"), stored);

        // A second run, now with a primary volume mounted.
        ExportToGalleryActivity activity = Robolectric.buildActivity(ExportToGalleryActivity.class, gallery).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // The first insert's values describe the new image: a PNG placed under the Pictures
        // directory.
        ContentValues values = shadowOf(context.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("image/png", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).startsWith(Environment.DIRECTORY_PICTURES));
        assertIsThePageImage(BitmapFactory.decodeByteArray(stored.toByteArray(), 0, stored.size()));
        // After writing the bytes, the image is published by an update that clears IS_PENDING.
        ContentValues published = shadowOf(context.getContentResolver()).getUpdateStatements().get(0).getContentValues();
        assertEquals(0, (int) published.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }

    @Test
    public void printHandsThePageImageToThePrintService() throws Exception {
        // Ctrl+P starts PrintActivity directly, with no chooser in between.
        Intent print = pageWithAStroke(true);
        assertEquals(PrintActivity.class.getName(), print.getComponent().getClassName());
        Uri image = print.getParcelableExtra(Intent.EXTRA_STREAM);

        PrintActivity activity = Robolectric.buildActivity(PrintActivity.class, print).create().get();
        // The print job is named after the last path segment of the image URI.
        assertEquals(image.getLastPathSegment(), PrintService.jobName);
        // the print service lays the job out, then ends it
        AtomicReference<PrintDocumentInfo> layout = new AtomicReference<>();
        // Lays the job out as a print service would, for A4 at 300 dpi with no margins and no old
        // attributes or extras; the callback stores the result for await.
        PrintService.document.onLayout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                        .setResolution(new PrintAttributes.Resolution("r", "r", 300, 300)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build(),
                new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        layout.set(info);
                    }
                }, null);
        // await polls until the layout callback has fired, and the job must have one page.
        assertEquals(1, await(layout::get).getPageCount());
        // The adapter's mBitmap field holds the bitmap it prints, read here through reflection.
        assertIsThePageImage(ReflectionHelpers.getField(PrintService.document, "mBitmap"));
        // The activity stays open while the job is still running.
        assertFalse(activity.isFinishing());
        // Finishing the job lets PrintActivity set its result and finish once the main looper
        // runs.
        PrintService.document.onFinish();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    /**
     * A notebook of two pages with a stroke drawn on the first in the editor, the only one in the library; downloaded:
     * as the sync download leaves a notebook, with the pages' stroke data, no page images, not yet prepared.
     */
    private Notebook notebookWithAStroke(boolean downloaded) throws Exception {
        // Two pages, so the second, undrawn page serves as the empty page in the PDF comparisons.
        Notebook notebook = newNotebook(2);
        ActivityController<CreationModeActivity> drawn = openEditor(notebook.id);
        drawStroke(drawn.get(), 100, 100, MotionEvent.TOOL_TYPE_FINGER);
        // Pausing and stopping the editor makes it save; awaitPages waits for the pages to be
        // written before the activity is destroyed.
        drawn.pause().stop();
        awaitPages(drawn.get());
        drawn.destroy();
        // Looks up the app's storage helpers by their own service names.
        DataPersistence books = (DataPersistence) context.getSystemService("dataPersistenceManager");
        PathResolver paths = (PathResolver) context.getSystemService("pathResolver");
        Notebook stored = books.getBookWithPages(notebook.id);
        for (Page page : stored.pages) {
            // A downloaded notebook keeps only its stroke data: the raster, snapshot and thumbnail
            // files are deleted and each page is marked as having no image cache.
            if (downloaded) {
                for (Uri image : new Uri[] {page.rasterGraphicsUri, page.snapshotUri, page.thumbUri}) {
                    paths.toFile(image).delete();
                }
                page.imageCacheGenerated = false;
            }
        }
        // The notebook's own flag is true only when its page images were kept.
        stored.imageCacheGenerated = !downloaded;
        NotebookList library = new NotebookList();
        // The notebook is the library's only one and is selected, so the library's actions apply
        // to it.
        library.notebooks.add(stored);
        library.selectedNotebook = stored;
        assertTrue(books.storeLibrarySync(library));
        // The first page's vector file must still hold the drawn stroke.
        assertTrue(paths.toFile(stored.pages.get(0).vectorGraphicsUri).length() > 0);
        return notebook;
    }

    @Test
    public void notebookFromTheCloudGetsItsPageImagesBeforeItOpens() throws Exception {
        Notebook notebook = notebookWithAStroke(true);
        DataPersistence books = (DataPersistence) context.getSystemService("dataPersistenceManager");
        PathResolver paths = (PathResolver) context.getSystemService("pathResolver");
        LibraryActivity shelf = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        await(() -> shelf.libraryController.bookCollection);
        // Enter on a notebook without page images starts the content generation service, not the
        // editor.
        shelf.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Intent generate = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.renreria.bamboopapertab.BookContentGenerationService.GENERATE_CONTENT", generate.getAction());
        // Robolectric records started services without running them, so the test runs the service
        // with start id 1.
        Robolectric.buildService(BookContentGenerationService.class, generate).create().startCommand(0, 1);
        Intent opened = await(() -> {
            // Advances the main looper's clock 100 ms each round, so delayed posts fire.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            // the launcher's start of the introduction comes first
            Intent next = shadowOf(shelf).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(CreationModeActivity.class.getName()) ? next : null;
        });

        assertEquals(notebook.id, opened.getLongExtra("com.renreria.bamboopapertab.bookId", -1L));
        // The service's notification with id 1 reports progress 100 when it is done.
        assertEquals(100, shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1)
                .extras.getInt(Notification.EXTRA_PROGRESS));
        Notebook prepared = books.getBookWithPages(notebook.id);
        assertTrue(prepared.imageCacheGenerated);
        for (Page page : prepared.pages) {
            assertTrue(page.imageCacheGenerated);
        }
        Page drawnPage = prepared.pages.get(0);
        // The full snapshot must show the stroke, while the smaller thumbnail needs only some
        // inked pixels.
        assertTrue(inkedPixels(BitmapFactory.decodeFile(paths.toFile(drawnPage.snapshotUri).getPath())) > 100);
        assertTrue(inkedPixels(BitmapFactory.decodeFile(paths.toFile(drawnPage.thumbUri).getPath())) > 0);
        // the editor opens the prepared notebook
        assertEquals(notebook.id, openEditor(notebook.id).get().creationModeController.pageNavigator.currentPage.notebook.id);
    }

    /**
     * Exports the library's notebook as PDF from its export menu, through the content generation where the notebook
     * needs it, and gives the image of each PDF page.
     */
    private Bitmap[] exportAsPdf(boolean generated) throws Exception {
        // Registers 1,048,576 total, free and available blocks on the root path, so the export's
        // free-space check finds room.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20); // room for the PDF
        LibraryActivity shelf = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        await(() -> shelf.libraryController.bookCollection);
        shelf.findViewById(R.id.library_toolbar_btn_export).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.library_export_as_pdf).performClick();
        // A notebook without page images goes through the generation service first, started with
        // request_code 200.
        if (generated) {
            Intent generate = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(200, generate.getIntExtra("request_code", -1));
            Robolectric.buildService(BookContentGenerationService.class, generate).create().startCommand(0, 1);
        }
        AlertDialog nameDialog = await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Dialog shown = ShadowDialog.getLatestDialog();
            // Waits until the latest dialog is showing and holds the PDF name field.
            return shown.isShowing() && shown.findViewById(R.id.pdf_export_name) != null ? (AlertDialog) shown : null;
        });
        // Accepting the name starts the PDF export service.
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent export = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.renreria.bamboopapertab.BradaLixService.EXPORT_BOOK_PDF", export.getAction());
        Robolectric.buildService(BradaLixService.class, export).create().startCommand(0, 1);
        Intent chooser = await(() -> {
            Intent next = shadowOf(shelf).getNextStartedActivity();
            return next != null && Intent.ACTION_CHOOSER.equals(next.getAction()) ? next : null;
        });
        // The PDF's URI is the stream of the SEND intent inside the chooser.
        Uri pdf = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        try (PDDocument document = PDDocument.load(context.getContentResolver().openInputStream(pdf))) {
            Bitmap[] images = new Bitmap[document.getNumberOfPages()];
            for (int i = 0; i < images.length; i++) {
                PDResources page = document.getPage(i).getResources();
                // The first XObject of each page is taken as that page's image, which gives one
                // bitmap per PDF page.
                images[i] = ((PDImageXObject) page.getXObject(page.getXObjectNames().iterator().next())).getImage();
            }
            return images;
        }
    }

    /** The pixels where drawStroke drew (from 100, 100 to 250, 200) that differ between a page's image and an empty page's. */
    private static int strokePixels(Bitmap page, Bitmap empty) {
        int differing = 0;
        // Compares a window of 130×90, or 11,700 pixels, kept 5 to 10 px inside the stroke's box,
        // against the same pixels on the empty second page.
        for (int x = 110; x < 240; x++) {
            for (int y = 105; y < 195; y++) {
                differing += page.getPixel(x, y) != empty.getPixel(x, y) ? 1 : 0;
            }
        }
        return differing;
    }

    @Test
    public void pdfExportShowsTheStrokesDrawnInTheEditor() throws Exception {
        // The page images are kept, so the export needs no generation step.
        notebookWithAStroke(false);

        Bitmap[] pages = exportAsPdf(false);

        assertEquals(2, pages.length);
        assertTrue("the stroke shows", strokePixels(pages[0], pages[1]) > 100);
    }

    @Test
    public void notebookFromTheCloudExportsAsPdfOnceItsPageImagesAreMade() throws Exception {
        // The page images are deleted, so the export must go through content generation first.
        notebookWithAStroke(true);

        Bitmap[] pages = exportAsPdf(true);

        assertEquals(2, pages.length);
        assertTrue("the stroke shows", strokePixels(pages[0], pages[1]) > 100);
    }
}
