/*
 * Exports one notebook as a .will file. The constructor gathers the toolset, style manager, image
 * store, WILL file properties and a renderer. runExport reads the book name, id and page metrics
 * from the intent and registers a receiver that cancels the task's future on the cancel broadcast.
 * It then writes the file into a timestamped export folder with WillFileExporter and stores the
 * resulting Uri, book name and result code on the ExportTask. Progress reaches the service through
 * ExportListenerHolder, and brush data and the receiver are released in every case.
 */
package app.bradalix.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.bradalix.ContentExportParams;
import com.renreria.ink.willformat.WILLFormatException;
import com.renreria.ink.willformat.xml.XMLParseException;

import app.ink.Notebook;
import com.renreria.bamboopapertab.bradalix.BradaLixService;
import app.ink.BrushSelection;
import app.torvelia.StyleManager;
import app.brush.config.ToolsetLoader;
import settings.SyncSettings;
import app.storage.DataPersistence;
import app.storage.DefaultRenderer;
import app.storage.ImageStore;
import app.storage.PathResolver;
import app.storage.StorageException;
import app.broadcast.LocalBroadcasts;

import java.io.File;
import java.io.IOException;

public final class ExportTask2 extends BaseExporter {
    public final StyleManager bookIndex;
    public final BrushSelection toolService;
    public final FileConfiguration willProperties;
    public final ImageStore filePersistence;
    public final DefaultRenderer exporter;

    /**
     * Adapts the exporter's progress callback to the service; the stored listener must be a
     * BradaLixService or onProgress throws ClassCastException.
     */
    public static final class ExportListenerHolder implements SelectionStyle.ProgressListener {
        public final ProgressListener listener;

        public ExportListenerHolder(ProgressListener progressListener) {
            this.listener = progressListener;
        }

        /** Reports the export progress through the service's progress broadcast. */
        @Override
        public void onProgress(float progress) {
            BradaLixService service = (BradaLixService) listener;
            // Progress is a fraction that becomes a whole percent by truncation, e.g. 0.378 gives
            // 37.
            service.progress = (int) (progress * 100);
            service.broadcastProgress();
        }
    }

    public ExportTask2(Context context, SyncSettings bookRepository, PathResolver pathResolver, DataPersistence bookSession) {
        super(context, bookRepository, pathResolver, bookSession);
        this.toolService = ((ToolsetLoader) context.getSystemService("ToolManager")).getToolset();
        this.bookIndex = StyleManager.getInstance(context);
        this.filePersistence = (ImageStore) context.getSystemService("filePersistenceManager");
        this.willProperties = new FileConfiguration(context.getString(R.string.will_app_bp_property_name), context.getString(R.string.will_file_version), true);
        this.exporter = new DefaultRenderer(pathResolver, this.filePersistence, bookSession);
    }

    @Override
    public final void runExport(Intent intent, ExportTask task) {
        String bookName = intent.getStringExtra("book_name");
        // -1 when the intent has no book id.
        long bookId = intent.getLongExtra("book_id", -1);
        ContentExportParams params = (ContentExportParams) intent.getParcelableExtra("content_export_params");
        // The params carry the page size and density for the GraphicsConfiguration; without them
        // the method throws before any receiver is registered.
        if (params == null) {
            throw new IllegalArgumentException("Missing export params");
        }
        int pageWidth = params.pageWidth;
        int pageHeight = params.pageHeight;
        float density = params.density;
        this.bookManager.setServiceBookName(bookName);
        this.bookManager.setLastServiceBookId(bookId);
        // The cancel broadcast calls cancel(true) on task.future; the finally block unregisters
        // the receiver, so it never outlives this export.
        BroadcastReceiver cancelReceiver = new ImportFiles.CancelReceiver<>(task.future);
        LocalBroadcasts.getInstance(this.context).registerReceiver(cancelReceiver, new IntentFilter("com.renreria.bamboopapertab.BradaLixService.CANCEL_CURRENT_TASK"));
        WillFileExporter willExporter = null;
        try {
            File exportFolder = ImportFiles.createExportFolder(this.context, this.fileStore);
            willExporter = new WillFileExporter(this.context, this.fileStore, this.exporter, this.bookIndex, this.toolService, exportFolder);
            // Characters not allowed in file names become '_'
            String fileName = bookName.replaceAll("\\\\|/|:|\\*|\\?|\"|<|>|\\|", "_").replaceAll("\n", " ") + ".will";
            Notebook book = this.exportSettings.getBookWithPages(bookId);
            // The book's own scale goes into the graphics setup together with the requested page
            // size and density; when no service is set, a null progress holder is passed.
            Uri exportUri = willExporter.exportBook(book, bookName, exportFolder, fileName, new GraphicsConfiguration(this.context, pageWidth, pageHeight, density, book.scale), this.willProperties, makeListenerHolder());
            task.result.setData(exportUri);
            task.result.putExtra("book_name", bookName);
            // ImportTask's cleanup treats 5 as success and 8 as cancelled; here 1 marks a storage
            // failure and 4 a format, parse or I/O failure.
            task.setResultCode(5);
        } catch (StorageException e) {
            e.printStackTrace();
            task.setResultCode(1);
        } catch (WILLFormatException | XMLParseException e) {
            e.printStackTrace();
            task.setResultCode(4);
        } catch (IOException e) {
            task.setResultCode(4);
            e.printStackTrace();
        } finally {
            // willExporter stays null if creating the folder failed, so brush data is cleared only
            // for an exporter that was actually built.
            if (willExporter != null) {
                willExporter.clearBrushesData();
            }
            LocalBroadcasts.getInstance(this.context).unregisterReceiver(cancelReceiver);
        }
    }

    /**
     * Returns null when no service is attached, so the export then runs without progress reports.
     */
    public final ExportListenerHolder makeListenerHolder() {
        return this.service != null ? new ExportListenerHolder(this.service) : null;
    }
}
