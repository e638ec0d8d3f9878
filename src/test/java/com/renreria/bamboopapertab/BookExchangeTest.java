package com.renreria.bamboopapertab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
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

import com.renreria.ink.willformat.WILLReader2;
import com.renreria.ink.willformat.WillDocument;
import com.renreria.ink.willformat.WillDocumentFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.Callable;

import com.renreria.bamboopapertab.bradalix.BradaLixService;
import com.renreria.bamboopapertab.cloud.BookContentGenerationService;
import com.renreria.bamboopapertab.controller.LibraryController;

import app.broadcast.LocalBroadcasts;
import app.ink.Notebook;
import exchange.ExchangeBroadcastRegistrar;
import app.ink.NotebookFactory;
import app.ink.NotebookList;
import app.storage.DataPersistence;
import app.torvelia.StyleManager;
import app.torvelia.TorveLia;

/** Book exchange from the library: WILL and PDF export with the share chooser, import, cancel. */
@RunWith(RobolectricTestRunner.class)
public class BookExchangeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = ApplicationProvider.getApplicationContext();
    private final DataPersistence books = (DataPersistence) context.getSystemService("dataPersistenceManager");

    @After
    public void forgetTheExchangeResults() throws Exception {
        // the next test's application registers its own receiver, on a broadcast manager of its own main looper
        ExchangeBroadcastRegistrar.instance = null;
        ArchTaskExecutor.getInstance().setDelegate(new DefaultTaskExecutor());
        for (Class<?> type : new Class<?>[]{LocalBroadcastManager.class, LocalBroadcasts.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    private Notebook storeBook(String title, int pages) {
        TorveLia style = StyleManager.getInstance(context).getStyle(R.id.style_basic, false);
        Notebook book = NotebookFactory.createNotebook(style, pages, 1f);
        book.title = title;
        book.modified = true;
        NotebookList library = new NotebookList();
        library.notebooks.add(book);
        library.selectedNotebook = book;
        // the introduction stores the first library the same way
        assertTrue(books.storeLibrarySync(library));
        return book;
    }

    /** Runs the main looper until the condition gives a value, while the exchange tasks run on their threads. */
    private static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(10);
        }
        Dialog shown = ShadowDialog.getLatestDialog();
        throw new AssertionError("timed out; last dialog: " + (shown instanceof AlertDialog
                ? ((android.widget.TextView) shown.findViewById(android.R.id.message)).getText() : shown));
    }

    /**
     * Starts the app as a user does: the first start saves the canvas size and the introduction
     * completes the first run; the next start goes through the launcher to the library.
     */
    private LibraryActivity startApp(Intent intent) throws Exception {
        Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        context.getSharedPreferences(context.getPackageName() + ".pref", Context.MODE_PRIVATE).edit()
                .putBoolean("firstRun", false).putInt("lastRunAppVersion", 1).commit();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class, next).setup().get();
        await(() -> activity.libraryController.bookCollection);
        return activity;
    }

    private LibraryActivity libraryWith(Notebook book) throws Exception {
        LibraryActivity activity = startApp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(book.id, ((Notebook) activity.libraryController.libraryView.getSelectedItem()).id);
        return activity;
    }

    /** Runs the service that the app started, as the system would. */
    private static Intent runStartedService() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        Class<? extends Service> service = started.getComponent().getClassName().equals(BradaLixService.class.getName())
                ? BradaLixService.class : BookContentGenerationService.class;
        Robolectric.buildService(service, started).create().startCommand(0, 1);
        return started;
    }

    private static Intent startedChooser(LibraryActivity activity) {
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
                return started;
            }
        }
        return null;
    }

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
    public void exportAsPdfAsksForTheNameAndSharesOnePdfPagePerNotebookPage() throws Exception {
        Notebook book = storeBook("Sketches", 2);
        LibraryActivity activity = libraryWith(book);
        chooseFromExportMenu(activity, R.id.library_export_as_pdf);
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.pdf_export_name)).setText("Sketches 2026");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = runStartedService();
        assertEquals("com.renreria.bamboopapertab.BradaLixService.EXPORT_BOOK_PDF", service.getAction());
        Intent chooser = await(() -> startedChooser(activity));

        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.getLastPathSegment().startsWith("Sketches 2026"));
        PDDocument pdf = PDDocument.load(context.getContentResolver().openInputStream(stream));
        assertEquals(2, pdf.getNumberOfPages());
        pdf.close();
    }
}
