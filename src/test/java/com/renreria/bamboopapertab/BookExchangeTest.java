/*
 * Each test stores a notebook, starts the app through its launcher as a user would, and then
 * drives the library's export menu or opens a file through the import screen. The service the app
 * asks for is run by hand. The main looper is then polled until the share chooser, the stored
 * library or a result broadcast shows the outcome. Exported files are read back with the WILL
 * reader or the PDF library, and imported ones are checked for title, page count and strokes.
 * Singletons that hold an earlier test's application are cleared after each test, and tests run in
 * name order.
 */
package com.renreria.bamboopapertab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.util.Half;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.DefaultTaskExecutor;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.renreria.ink.willformat.CorePropertiesBuilder;
import com.renreria.ink.willformat.ExtendedPropertiesBuilder;
import com.renreria.ink.willformat.WILLReader2;
import com.renreria.ink.willformat.WILLWriter;
import com.renreria.ink.willformat.WillDocument;
import com.renreria.ink.willformat.WillDocumentFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import com.renreria.bamboopapertab.bradalix.BradaLixService;
import com.renreria.bamboopapertab.bradalix.CancelNotificationReceiver;
import com.renreria.bamboopapertab.cloud.BookContentGenerationService;
import com.renreria.bamboopapertab.controller.LibraryController;

import app.broadcast.LocalBroadcasts;
import app.ink.Notebook;
import app.ink.Page;
import app.storage.BookDatabase;
import exchange.ExchangeBroadcastRegistrar;
import app.ink.NotebookFactory;
import app.ink.NotebookList;
import app.storage.DataPersistence;
import app.storage.FileStorage;
import app.storage.ImageStore;
import app.storage.PageData;
import app.ink.StrokeInfo;
import com.renreria.ink.rasterization.BlendMode;
import app.brush.config.ToolsetLoader;
import app.storage.PathResolver;
import app.bradalix.io.BookExportTask;
import app.bradalix.io.BookInfoXml;
import app.bradalix.io.ZipUtils;
import app.device.FileUtils;
import app.device.LayerScaler;
import settings.SyncSettings;
import app.torvelia.StyleManager;
import app.torvelia.TorveLia;

/** Book exchange from the library: WILL and PDF export with the share chooser, import, cancel. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BookExchangeTest {
    /**
     * Gives each test a fresh folder for the files it writes and reads back.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * The library store as the app's service; casting it to BookDatabase reaches its SQLite
     * database directly.
     */
    private final DataPersistence books = (DataPersistence) context.getSystemService("dataPersistenceManager");

    @Before
    public void deviceHasFreeStorage() {
        // Reports 1 << 20 = 1,048,576 blocks on the root, all of them free and available, so
        // storage checks see room.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
    }

    @After
    public void forgetTheExchangeResults() throws Exception {
        // Runs after every test, failing ones included, so the next test's application starts
        // without these instances.
        forgetExchangeResults();
    }

    /** The process-wide exchange results and broadcasters of an earlier test, which hold that test's application. */
    public static void forgetExchangeResults() throws Exception {
        // the next test's application registers its own receiver, on a broadcast manager of its own main looper
        ExchangeBroadcastRegistrar.instance = null;
        // Sets the architecture components' task executor back to the default one, so an executor
        // set during a test does not carry over.
        ArchTaskExecutor.getInstance().setDelegate(new DefaultTaskExecutor());
        for (Class<?> type : new Class<?>[]{LocalBroadcastManager.class, LocalBroadcasts.class}) {
            for (Field field : type.getDeclaredFields()) {
                // Clears each static field whose declared type is exactly the class itself, the
                // held instance, so the next getInstance builds one for the new application.
                // Receivers registered on the old instance, such as those from result, go with it.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // the file provider keeps the folders of the first application it served
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cache is static, so it is read with a null target and emptied; the next share then
        // resolves its folders against the current application.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Stores a library of this one notebook, selected and in the basic style. The import tests
     * count on it when they wait for two notebooks after one import.
     */
    private Notebook storeBook(String title, int pages) {
        TorveLia style = StyleManager.getInstance(context).getStyle(R.id.style_basic, false);
        Notebook book = NotebookFactory.createNotebook(style, pages, 1f);
        book.title = title;
        book.imageCacheGenerated = true;
        NotebookList library = new NotebookList();
        library.notebooks.add(book);
        library.selectedNotebook = book;
        // the introduction stores the first library the same way
        assertTrue(books.storeLibrarySync(library));
        return book;
    }

    /** Runs the main looper until the condition gives a value, while the exchange tasks run on their threads. */
    private static <T> T await(Callable<T> condition) throws Exception {
        // Up to 1000 rounds of idling, checking and sleeping 10 ms, so at least ten seconds of
        // sleep before giving up; a null result means not yet.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(10);
        }
        // On timeout, the failure shows the newest dialog's message, or the dialog itself when it
        // is not an alert, to show where the app stopped.
        Dialog shown = ShadowDialog.getLatestDialog();
        throw new AssertionError("timed out; last dialog: " + (shown instanceof AlertDialog
                ? ((TextView) shown.findViewById(android.R.id.message)).getText() : shown));
    }

    /**
     * Starts the app as a user does: the first start saves the canvas size and the introduction
     * completes the first run; the next start goes through the launcher to the library.
     */
    private LibraryActivity startApp(Intent intent) throws Exception {
        // The first launcher run handles the first start; five seconds of main-looper time let its
        // delayed work finish.
        Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // commit writes at once, so the second launcher reads firstRun as false and a last-run
        // version of 1.
        context.getSharedPreferences(context.getPackageName() + ".pref", Context.MODE_PRIVATE).edit()
                .putBoolean("firstRun", false).putInt("lastRunAppVersion", 1).commit();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The library is built from the intent the launcher started, so a file intent passed
        // through the launcher reaches it.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class, next).setup().get();
        // The library is ready once its controller holds the book collection, which await polls
        // for while idling the looper.
        await(() -> activity.libraryController.bookCollection);
        return activity;
    }

    private LibraryActivity libraryWith(Notebook book) throws Exception {
        LibraryActivity activity = startApp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The stored notebook must be the selected one, since the export menu acts on the
        // selection.
        assertEquals(book.id, ((Notebook) activity.libraryController.libraryView.getSelectedItem()).id);
        return activity;
    }

    /** Runs the service that the app started, as the system would. */
    private static Intent runStartedService() {
        // Consumes the oldest service start recorded on the application; each call runs exactly
        // one.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        // Any service other than BradaLixService is taken to be the content generation service.
        Class<? extends Service> service = started.getComponent().getClassName().equals(BradaLixService.class.getName())
                ? BradaLixService.class : BookContentGenerationService.class;
        // Creates the service, then sends one start command with no flags and start id 1.
        Robolectric.buildService(service, started).create().startCommand(0, 1);
        return started;
    }

    private static Intent startedChooser(LibraryActivity activity) {
        // Drains started activities in order; any that are not choosers are dropped, and a null
        // return tells await to keep waiting.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
                return started;
            }
        }
        return null;
    }

    /**
     * Opens the export menu dialog from the toolbar and clicks the given item in it.
     */
    private static void chooseFromExportMenu(LibraryActivity activity, int item) {
        activity.findViewById(R.id.library_toolbar_btn_export).performClick();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
    }

    @Test
    public void exportAsWillWritesThePackageAndSharesIt() throws Exception {
        Notebook book = storeBook("Travel notes", 3);
        LibraryActivity activity = libraryWith(book);
        chooseFromExportMenu(activity, R.id.library_export_as_will);
        assertEquals("com.renreria.bamboopapertab.BradaLixService.EXPORT_BOOK", runStartedService().getAction());
        // The chooser starts only after the export has written its file, which is why it is polled
        // for.
        Intent chooser = await(() -> startedChooser(activity));

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(stream);
        WillDocument read = new WILLReader2(new WillDocumentFactory(1f, folder.newFolder("read")),
                context.getContentResolver().openInputStream(stream)).read();
        assertEquals("Travel notes", read.getCoreProperties().title);
        assertEquals(3, read.getSections().get(0).findChildren(8).size());
    }

    @Test
    public void exportAsWillWritesTheSyncTimeThatReadsBackInAnotherTimeZone() throws Exception {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // Tokyo is nine hours ahead of UTC, so a time passed through the local zone rather than
        // kept as epoch milliseconds would be off by 32,400,000 ms.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            Notebook book = storeBook("Travel notes", 1);
            ((BookDatabase) books).database.execSQL("UPDATE book SET nimbus_last_modified = ? WHERE _id = ?",
                    new Object[]{1700000000000L, book.id});
            // The sync time was written straight into the book row, so the export must carry it
            // from the store.
            LibraryActivity activity = libraryWith(book);
            chooseFromExportMenu(activity, R.id.library_export_as_will);
            runStartedService();
            Intent send = await(() -> startedChooser(activity)).getParcelableExtra(Intent.EXTRA_INTENT);
            WillDocument read = new WILLReader2(new WillDocumentFactory(1f, folder.newFolder("read")),
                    context.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))).read();
            // The read-back time must equal the stored epoch milliseconds exactly.
            assertEquals(1700000000000L, read.getCoreProperties().modified.getTime());
        } finally {
            // Restored in finally, because the default zone is process-wide and would otherwise
            // leak into later tests.
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    public void exportAsPdfAsksForTheNameAndSharesOnePdfPagePerNotebookPage() throws Exception {
        Notebook book = storeBook("Sketches", 2);
        LibraryActivity activity = libraryWith(book);
        chooseFromExportMenu(activity, R.id.library_export_as_pdf);
        // The PDF export first asks for a file name in an alert.
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.pdf_export_name)).setText("Sketches 2026");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the confirmed name start the export service before the service is looked
        // for.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = runStartedService();
        assertEquals("com.renreria.bamboopapertab.BradaLixService.EXPORT_BOOK_PDF", service.getAction());
        Intent chooser = await(() -> startedChooser(activity));

        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file is named after the typed name, with anything the export adds coming
        // after it.
        assertTrue(stream.getLastPathSegment().startsWith("Sketches 2026"));
        PDDocument pdf = PDDocument.load(context.getContentResolver().openInputStream(stream));
        // One PDF page per notebook page: two stored pages give two.
        assertEquals(2, pdf.getNumberOfPages());
        pdf.close();
    }

    /** A stroke on the notebook's first page, stored as the editor stores it. */
    private void strokeOnFirstPage(Notebook book) {
        // A single stroke with a stride of 4 and normal blending; its endIndex is set to the
        // toolset's first brush-holder key.
        StrokeInfo stroke = new StrokeInfo(8);
        stroke.stride = 4;
        stroke.blendMode = BlendMode.BLENDMODE_NORMAL;
        stroke.endIndex = ((ToolsetLoader) context.getSystemService("ToolManager")).getToolset().brushHolders.keyAt(0);
        ((ImageStore) context.getSystemService("filePersistenceManager")).saveImage(new PageData(Collections.singletonList(stroke),
                new RectF(0, 0, 100, 100)), 1f, books.getBookWithPages(book.id).pages.get(0).vectorGraphicsUri);
    }

    /** The strokes that the notebook's first page has stored. */
    private int firstPageStrokes(long bookId) {
        // Loads the page's strokes at scale 1 into a fresh bounds rectangle; the loaded list's
        // size is the count, and a null load counts as zero.
        PageData strokes = ((ImageStore) context.getSystemService("filePersistenceManager"))
                .loadImage(books.getBookWithPages(bookId).pages.get(0).vectorGraphicsUri, 1f, new RectF());
        return strokes == null ? 0 : strokes.pages.size();
    }

    /** Exports the library's selected notebook as a WILL file and gives the file that it shares. */
    private Uri exportAsWill(LibraryActivity library) throws Exception {
        chooseFromExportMenu(library, R.id.library_export_as_will);
        runStartedService();
        // The chooser wraps the send intent, whose stream is the exported file.
        return await(() -> startedChooser(library)).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void viewIntentOfAnExportedNotebookImportsItAsNewOrOverwritesItWithItsStrokes() throws Exception {
        Notebook book = storeBook("Travel notes", 3);
        strokeOnFirstPage(book);
        Uri file = exportAsWill(libraryWith(book));
        LibraryActivity library = openFile(file);
        AtomicReference<Intent> result = result("IMPORT_BROADCAST");
        // NEUTRAL imports the file as a new notebook beside the existing one.
        choose(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("com.renreria.bamboopapertab.BradaLixService.IMPORT_BOOK_BP_WILL", runStartedService().getAction());

        // Two notebooks in the stored library: the original plus the import.
        NotebookList stored = await(() -> books.getCurrentBook().notebooks.size() == 2 ? books.getCurrentBook() : null);
        // the import's result is handed on before the test ends, so that no later test gets it
        assertEquals(5, await(result::get).getIntExtra("result_code", -1));
        Notebook imported = (Notebook) stored.notebooks.get(1);
        // The name clash gives the import a different title that still starts with the original
        // one.
        assertTrue(imported.title.startsWith("Travel notes") && !imported.title.equals("Travel notes"));
        assertEquals(3, books.getBookWithPages(imported.id).pages.size());
        assertEquals(1, firstPageStrokes(imported.id));

        // Cleared so that the next wait sees only the second import's result.
        result.set(null);
        // Opening the same file again from the running library goes through onNewIntent and asks
        // again; here POSITIVE overwrites the notebook of that name.
        library.onNewIntent(new Intent(Intent.ACTION_VIEW, file));
        choose(DialogInterface.BUTTON_POSITIVE);
        runStartedService();
        assertEquals(5, await(result::get).getIntExtra("result_code", -1));
        // Overwriting removes the original's id; a notebook with the file's title and stroke takes
        // its place first in the list.
        assertNull(books.getBookWithPages(book.id));
        Notebook overwritten = (Notebook) books.getCurrentBook().notebooks.get(0);
        assertEquals("Travel notes", overwritten.title);
        assertEquals(1, firstPageStrokes(overwritten.id));
        // the notebook imported as new, selected when the app starts again, exported again with its strokes
        LibraryActivity reopened = startApp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(imported.id, ((Notebook) reopened.libraryController.libraryView.getSelectedItem()).id);
        WillDocument read = new WILLReader2(new WillDocumentFactory(1f, folder.newFolder("read")),
                context.getContentResolver().openInputStream(exportAsWill(reopened))).read();
        assertEquals(1, read.getSections().get(0).findChildrenRecursivly(6).size());
    }

    /** Receives the result that an import or export (IMPORT_BROADCAST, EXPORT_BROADCAST) hands on when it ends. */
    private AtomicReference<Intent> result(String broadcast) {
        // The receiver is registered on the manager instance current at this point and is never
        // removed; the after-test reset drops it with that instance.
        AtomicReference<Intent> result = new AtomicReference<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                result.set(intent);
            }
        }, new IntentFilter("com.renreria.bamboopapertab.BradaLixService." + broadcast));
        return result;
    }

    @Test
    public void cancelFromTheNotificationStopsTheRunningExport() throws Exception {
        Notebook book = storeBook("Travel notes", 3);
        LibraryActivity activity = libraryWith(book);
        AtomicReference<Intent> result = result("EXPORT_BROADCAST");
        // the export waits for the notebook store, which is busy until the cancel has been sent
        SQLiteDatabase store = ((BookDatabase) books).database;
        // The transaction is held on the test thread and ended only after the result arrives, so
        // the export cannot finish before the cancel reaches it.
        store.beginTransactionNonExclusive();
        chooseFromExportMenu(activity, R.id.library_export_as_will);
        runStartedService();
        // Gives the export time to start and block on the store before the cancel is sent.
        Thread.sleep(200);
        // The cancel goes straight to the notification's receiver, with an empty intent.
        new CancelNotificationReceiver().onReceive(context, new Intent());
        await(result::get);
        // Ended without being marked successful, so the held transaction commits nothing.
        store.endTransaction();

        assertEquals(8, result.get().getIntExtra("result_code", -1));
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled export must not have opened the share chooser.
        assertNull(startedChooser(activity));
    }
    /** Writes the notebook in the app's own zip format with its own (older) exporter, which cleans the file name. */
    private File exportOwnFormat(Notebook book) throws Exception {
        // The exporter is built from the app's services, looked up by name.
        BookExportTask exporter = new BookExportTask(context, (SyncSettings) context.getSystemService("IPrefsManager"),
                (PathResolver) context.getSystemService("pathResolver"), books);
        // A scaler for an 800 by 1280 canvas is set by hand before the file is built.
        exporter.exporter.scaler = new LayerScaler(context.getResources(), 800, 1280);
        return new File(exporter.buildExportFile(book.id, book.title, 1f).getPath());
    }

    /** The same zip with the info of the notebook as read back, written under another file format version. */
    private Uri ownFormatFile(Notebook book, String version) throws Exception {
        BookInfoXml writer = new BookInfoXml();
        writer.scaler = new LayerScaler(context.getResources(), 800, 1280);
        HashMap<String, File> entries = new HashMap<>();
        // writeInfo also receives the entry map, and everything in the map afterwards is zipped
        // under its key; the info itself goes in as info.xml.
        entries.put("info.xml", writer.writeInfo(version, book, (PathResolver) context.getSystemService("pathResolver"),
                folder.newFolder(), entries, 1f));
        File zip = folder.newFile();
        ZipUtils.zipFiles(zip, entries, null);
        return Uri.fromFile(zip);
    }

    /** A WILL file of the given application with one empty page group per section. */
    private Uri willFile(String application, String version, int sections) throws Exception {
        WillDocument document = new WillDocumentFactory(1f, folder.newFolder()).newDocument();
        document.setCoreProperties(new CorePropertiesBuilder().title("Elsewhere").build());
        document.setExtendedProperties(new ExtendedPropertiesBuilder().application(application).appVersion(version).build());
        // Each section is 100 by 100 with one empty group, so a count of 2 gives two pages' worth
        // of sections.
        for (int i = 0; i < sections; i++) {
            document.addSection(document.createSection().width(100f).height(100f).addChild(document.createGroup()));
        }
        File will = folder.newFile();
        new WILLWriter(will).write(document);
        return Uri.fromFile(will);
    }

    /** Opens the file the way another application does: through the import activity and the launcher. */
    private LibraryActivity openFile(Uri file) throws Exception {
        return open(new Intent(Intent.ACTION_VIEW, file));
    }

    private LibraryActivity open(Intent intent) throws Exception {
        // The import screen must forward to the launcher, and the app is then started from that
        // forwarded intent.
        Intent forwarded = shadowOf(Robolectric.buildActivity(ImportBookIntentActivity.class, intent).setup().get())
                .getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), forwarded.getComponent().getClassName());
        return startApp(forwarded);
    }

    /** The message of the alert shown last (the library may show its book menu after it). */
    private static String latestMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks back from the newest shown dialog to the first alert that has a message view,
        // skipping later dialogs such as the book menu.
        for (int i = shown.size() - 1; ; i--) {
            TextView message = shown.get(i).findViewById(android.R.id.message);
            if (shown.get(i) instanceof AlertDialog && message != null) {
                return message.getText().toString();
            }
        }
    }

    /** Clicks a button of the dialog shown last, once the main looper has shown it. */
    private static void choose(int button) {
        // Idled first so a dialog posted by the last step is shown, and again after the click so
        // the click's work runs.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ownNotebookFileIsImportedAsNewOverwrittenOrCancelledWhenTheNameExists() throws Exception {
        Notebook book = storeBook("Trip: A/B?", 2);
        strokeOnFirstPage(book);
        File exported = exportOwnFormat(book);
        // The file name is cleaned. Worked through, "Trip: A/B?" becomes "Trip_ A_B_", with ':',
        // '/' and '?' each turned into '_', and the extension is then added.
        assertEquals("Trip_ A_B_.bamboopaper", exported.getName());
        Uri file = Uri.fromFile(exported);
        LibraryActivity library = openFile(file);
        // NEGATIVE cancels, so no service is started for the import.
        choose(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        library.onNewIntent(new Intent(Intent.ACTION_VIEW, file));
        choose(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("com.renreria.bamboopapertab.BradaLixService.IMPORT_BOOK_BAMBOOPAPER", runStartedService().getAction());
        NotebookList two = await(() -> library.libraryController.bradaLix.bookLibrary.notebooks.size() == 2 ? books.getCurrentBook() : null);
        // The second copy of the name gets " 1" appended.
        assertEquals("Trip: A/B? 1", ((Notebook) two.notebooks.get(1)).title);

        library.onNewIntent(new Intent(Intent.ACTION_VIEW, file));
        choose(DialogInterface.BUTTON_POSITIVE);
        runStartedService();
        // The overwrite has happened once the first notebook's id differs from the original's.
        NotebookList replaced = await(() -> library.libraryController.bradaLix.bookLibrary.notebooks.get(0).id != book.id
                ? books.getCurrentBook() : null);
        assertNull(books.getBookWithPages(book.id));
        // The count stays at two: the earlier import plus the replacement.
        assertEquals(2, replaced.notebooks.size());
        Notebook imported = (Notebook) replaced.notebooks.get(0);
        assertEquals("Trip: A/B?", imported.title);
        Notebook stored = books.getBookWithPages(imported.id);
        assertEquals(2, stored.pages.size());
        assertEquals(1, firstPageStrokes(imported.id));
    }

    @Test
    public void willFilesOfTheCompanionAppsAreImportedAsNewNotebooks() throws Exception {
        storeBook("Travel notes", 1);
        // A send intent with the file as its stream leads straight to the import service, with no
        // choice dialog.
        LibraryActivity library = open(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM,
                willFile("com.renreria.mate", "1.2", 2)));
        assertEquals("com.renreria.bamboopapertab.BradaLixService.IMPORT_BOOK_MATE_WILL", runStartedService().getAction());
        await(() -> library.libraryController.bradaLix.bookLibrary.notebooks.size() == 2 ? true : null);

        // Opened from the running library, this second file asks for a choice before its import;
        // NEUTRAL imports it as new.
        library.onNewIntent(new Intent(Intent.ACTION_VIEW, willFile("com.renreria.cloud", "1.0", 3)));
        choose(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("com.renreria.bamboopapertab.BradaLixService.IMPORT_BOOK_CLOUD_WILL", runStartedService().getAction());
        NotebookList three = await(() -> library.libraryController.bradaLix.bookLibrary.notebooks.size() == 3 ? books.getCurrentBook() : null);
        Notebook imported = (Notebook) three.notebooks.get(2);
        // The title comes from the app's own string with " 1" added, not from the file's core
        // title.
        assertEquals(context.getString(R.string.will_mate_inkspace_title) + " 1", imported.title);
        assertEquals(3, books.getBookWithPages(imported.id).pages.size());
    }

    @Test
    public void willFileOfTheCloudWithAnEmptyPageIsImportedWithThatPage() throws Exception {
        storeBook("Travel notes", 1);
        WillDocument document = new WillDocumentFactory(1f, folder.newFolder()).newDocument();
        document.setCoreProperties(new CorePropertiesBuilder().title("Elsewhere").build());
        document.setExtendedProperties(new ExtendedPropertiesBuilder().application("com.renreria.cloud").appVersion("1.0").build());
        // Two sections, the second with no group; the import must still give two pages.
        document.addSection(document.createSection().width(100f).height(100f).addChild(document.createGroup()));
        // a page that was never drawn on has no group
        document.addSection(document.createSection().width(100f).height(100f));
        File will = folder.newFile();
        new WILLWriter(will).write(document);
        AtomicReference<Intent> result = result("IMPORT_BROADCAST");
        LibraryActivity library = openFile(Uri.fromFile(will));
        runStartedService();

        // The result is awaited first, so it is taken before the test ends.
        assertEquals(5, await(result::get).getIntExtra("result_code", -1));
        NotebookList two = await(() -> library.libraryController.bradaLix.bookLibrary.notebooks.size() == 2 ? books.getCurrentBook() : null);
        assertEquals(2, books.getBookWithPages(((Notebook) two.notebooks.get(1)).id).pages.size());
    }

    @Test
    public void importProgressNotificationIsGoneOnceTheImportEnds() throws Exception {
        storeBook("Travel notes", 1);
        AtomicReference<Intent> result = result("IMPORT_BROADCAST");
        LibraryActivity library = openFile(willFile("com.renreria.cloud", "1.0", 1));
        runStartedService();
        assertEquals(5, await(result::get).getIntExtra("result_code", -1));
        await(() -> library.libraryController.bradaLix.bookLibrary.notebooks.size() == 2 ? true : null);

        ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));
        // await throws on timeout, so reaching this assertion already means notification 1 is
        // gone.
        assertEquals(true, await(() -> notifications.getNotification(1) == null ? true : null));
    }

    @Test
    public void willFileWithAVersionWithoutMinorPartIsRefusedWithAnAlert() throws Exception {
        storeBook("Travel notes", 1);
        // The version here is one number with no dot.
        openFile(willFile("com.renreria.mate", "2", 1));
        assertEquals(context.getString(R.string.file_exchange_internal_error), latestMessage());
        // No service start is recorded, so the refused file never reached the import.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void filesOverThePageLimitOrOfUnsupportedVersionsOrApplicationsAreRefusedWithAnAlert() throws Exception {
        Notebook book = books.getBookWithPages(storeBook("Travel notes", 1).id);
        // A file of 201 sections is refused with the page-limit alert.
        LibraryActivity library = openFile(willFile("com.renreria.bamboopapertab", "1.0", 201));
        assertEquals(context.getString(R.string.will_file_page_limit_reached), latestMessage());
        // Alerts and files are paired by index, so both arrays must stay in the same order.
        int[] alerts = {R.string.file_exchange_unsupported_will_file_version, R.string.file_exchange_unsupported_will_file,
                R.string.file_exchange_update_needed, R.string.file_exchange_unsupported_file_version,
                R.string.file_exchange_unsupported_file_format};
        Uri[] files = {willFile("com.renreria.bamboopapertab", "2.0", 1), willFile("com.example.other", "1.0", 1),
                ownFormatFile(book, "2.5"), ownFormatFile(book, "0.9"), Uri.fromFile(folder.newFile("notes.txt"))};
        for (int i = 0; i < files.length; i++) {
            // POSITIVE dismisses the alert for the previous file before the next file is opened.
            choose(DialogInterface.BUTTON_POSITIVE);
            library.onNewIntent(new Intent(Intent.ACTION_VIEW, files[i]));
            assertEquals(context.getString(alerts[i]), latestMessage());
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void notebookOfAnUnknownStyleIsImportedWithTheDefaultStyleAndOfAnUnpaidStyleRefused() throws Exception {
        Notebook book = books.getBookWithPages(storeBook("Travel notes", 1).id);
        book.bookId = 999;
        book.title = "Other style";
        // A style id the app does not know is imported in the default style, with an alert shown
        // after the import.
        LibraryActivity library = openFile(ownFormatFile(book, "2.0"));
        runStartedService();
        await(() -> library.libraryController.bradaLix.bookLibrary.notebooks.size() == 2 ? true : null);
        assertEquals(context.getString(R.string.file_import_unsupported_style_alert), latestMessage());
        Notebook imported = (Notebook) books.getCurrentBook().notebooks.get(1);
        assertEquals(StyleManager.getInstance(context).defaultStyle.identifier, imported.bookId);

        book.bookId = 3; // a style that the store sells and this user has not bought
        book.title = "Paid style";
        library.onNewIntent(new Intent(Intent.ACTION_VIEW, ownFormatFile(book, "2.0")));
        // Idles so the view intent's work runs before the service is started by hand.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
        String refused = context.getString(R.string.file_import_nonpurchased_style_alert);
        // The refusal alert appears only once the service has run, so it is polled for.
        await(() -> refused.equals(latestMessage()) ? true : null);
        // Still two notebooks: the refused import added none.
        assertEquals(2, books.getCurrentBook().notebooks.size());
    }

    /** A page's strokes as an older app version wrote them (format 0.13): one black line of five points. */
    private static byte[] olderVersionStrokes() {
        // 96 bytes leave room enough, written little-endian.
        ByteBuffer out = ByteBuffer.allocate(96).order(ByteOrder.LITTLE_ENDIAN);
        out.put("bpvg_v0.13\n".getBytes(StandardCharsets.US_ASCII));
        // Worked size: an 11-byte ASCII header, six floats (24 bytes), an int (4), six bytes, an
        // int count (4) and five points of three half floats (30) make 79 bytes, which copyOf
        // keeps.
        out.putFloat(0).putFloat(0).putFloat(0).putFloat(0).putFloat(100).putFloat(100).putInt(1);
        float[] points = {10, 30, 50, 70, 90};
        out.put(new byte[]{1, 0, (byte) 255, 0, 0, 0}).putInt(points.length);
        for (float at : points) {
            // Each point is three half-precision values: x and y both equal to the point, then 4.
            out.putShort(Half.toHalf(at)).putShort(Half.toHalf(at)).putShort(Half.toHalf(4));
        }
        return Arrays.copyOf(out.array(), out.position());
    }

    /**
     * Native graphics mode makes bitmaps carry real pixels, which the snapshot check reads.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void notebookFileOfAnOlderVersionIsImportedWithItsStrokesConverted() throws Exception {
        // other classes' tests may have run before in this sandbox (native graphics), their libraries observing the
        // registrar that this application found: this test starts with a new one, registered as the application does
        forgetTheExchangeResults();
        ExchangeBroadcastRegistrar registrar = ExchangeBroadcastRegistrar.instance = new ExchangeBroadcastRegistrar();
        registrar.registered.set(true);
        LocalBroadcastManager.getInstance(context).registerReceiver(registrar.receiver,
                new IntentFilter("com.renreria.bamboopapertab.BradaLixService.IMPORT_BROADCAST"));
        Notebook book = books.getBookWithPages(storeBook("Travel notes", 1).id);
        book.title = "Older notes";
        PathResolver paths = (PathResolver) context.getSystemService("pathResolver");
        Page page = book.pages.get(0);
        // The first page is pointed at a .bpvg file, and the older-format bytes are written there
        // before the notebook is packed.
        page.vectorGraphicsUri = FileStorage.createPageUri("vectorGraphics", "%1$s.bpvg", page);
        Files.write(paths.toFile(page.vectorGraphicsUri).toPath(), olderVersionStrokes());
        AtomicReference<Intent> result = result("IMPORT_BROADCAST");
        LibraryActivity library = openFile(ownFormatFile(book, "1.0"));
        assertEquals("com.renreria.bamboopapertab.BradaLixService.IMPORT_BOOK_BAMBOOPAPER", runStartedService().getAction());
        assertEquals(5, await(result::get).getIntExtra("result_code", -1));
        await(() -> library.libraryController.bradaLix.bookLibrary.notebooks.size() == 2 ? true : null);

        Notebook imported = (Notebook) books.getCurrentBook().notebooks.get(1);
        assertEquals("Older notes", imported.title);
        Page stored = books.getBookWithPages(imported.id).pages.get(0);
        File strokes = paths.toFile(stored.vectorGraphicsUri);
        // After the import the strokes sit in a file without the .bpvg extension, and no .bpvg
        // file is left in its folder.
        assertTrue(strokes.isFile() && !FileUtils.hasBpvgExtension(strokes));
        assertEquals(0, strokes.getParentFile().list((dir, name) -> FileUtils.hasBpvgExtension(new File(name))).length);
        ImageStore pageFiles = (ImageStore) context.getSystemService("filePersistenceManager");
        // The converted file loads back as one stroke.
        assertEquals(1, pageFiles.loadImage(stored.vectorGraphicsUri, 1f, new RectF()).pages.size());
        Bitmap image = BitmapFactory.decodeFile(paths.toFile(stored.snapshotUri).getPath());
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // Shifting an ARGB pixel right by 24 leaves its alpha, so 0x80FF0000 gives 128 and a
        // transparent pixel gives 0. One non-transparent pixel shows that the stroke was drawn
        // into the snapshot.
        assertTrue(Arrays.stream(pixels).anyMatch(pixel -> pixel >>> 24 != 0));
    }
}
