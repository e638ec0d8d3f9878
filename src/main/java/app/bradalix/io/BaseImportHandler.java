/*
 * Base class for import handlers: it holds the context, sync settings, path resolver, book
 * persistence, style manager and one executor, all shared with subclasses. startImport reports
 * zero progress to the listener, records the intent's book name in the settings, wraps the work in
 * an ImportTask tied to a new ExportTask, and queues it. doImport is the step each subclass
 * supplies.
 */
package app.bradalix.io;

import android.content.Context;
import android.content.Intent;

import app.torvelia.StyleManager;
import settings.SyncSettings;
import app.storage.DataPersistence;
import app.storage.PathResolver;

import com.renreria.bamboopapertab.bradalix.BradaLixService;
import com.renreria.ink.willformat.WILLFormatException;
import com.renreria.ink.willformat.xml.XMLParseException;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public abstract class BaseImportHandler implements ImportController {
    public Context context;
    public SyncSettings bookRepository;
    public PathResolver storage;
    public DataPersistence bookSession;
    public ProgressListener listener;
    /**
     * A single thread, so queued imports and the cleanup that each ImportTask posts when done run
     * one at a time, in the order they were queued.
     */
    public ExecutorService executor;
    public StyleManager bookIndex;
    public String bookName;

    /**
     * Subclass hook for the import work; the checked exceptions let parse, I/O and interrupt
     * failures leave the method.
     */
    public abstract void doImport(Intent intent, ExportTask exportTask) throws IOException, XmlPullParserException, InterruptedException, XMLParseException, ParserConfigurationException, SAXException, WILLFormatException;

    public BaseImportHandler(Context context, SyncSettings bookRepository, PathResolver pathResolver, DataPersistence bookSession) {
        this.context = context;
        this.bookRepository = bookRepository;
        this.storage = pathResolver;
        this.bookSession = bookSession;
        this.executor = Executors.newSingleThreadExecutor();
        this.bookIndex = StyleManager.getInstance(context);
    }

    @Override
    public final void setListener(ProgressListener progressListener) {
        this.listener = progressListener;
    }

    @Override
    public final void startImport(Intent intent, String text) {
        if (this.listener != null) {
            ((BradaLixService) this.listener).updateImportProgress(this.bookName, 0.0f, 4);
        }
        this.bookName = intent.getStringExtra("book_name");
        this.bookRepository.setServiceBookName(this.bookName);
        // The future is stored on the ExportTask before it is queued, so code holding only the
        // ExportTask, such as a CancelReceiver, can cancel the running work.
        ExportTask exportTask = new ExportTask("com.renreria.bamboopapertab.BradaLixService.IMPORT_BROADCAST");
        exportTask.future = new ImportTask(this, new ImportRunnable(this, intent, exportTask), exportTask);
        this.executor.execute(exportTask.future);
    }
}
