/*
 * Base for exporters. startImport picks the broadcast action from the request action and wraps a
 * new ExportTask in an ExportRunnable and an ExportFutureTask. It queues the future on a
 * single-thread executor, so exports run one at a time in submission order. Subclasses do the work
 * in runExport on that thread and report through the shared ExportTask, whose result Intent the
 * future broadcasts when done.
 */
package app.bradalix.io;

import android.content.Context;
import android.content.Intent;

import com.renreria.bamboopapertab.bradalix.BradaLixService;

import app.storage.DataPersistence;
import app.storage.PathResolver;
import app.storage.StorageException;
import settings.SyncSettings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseExporter implements ImportController {

	public final SimpleDateFormat nameFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
	public Context context;
	/**
	 * Set through setListener; startImport casts a non-null value to BradaLixService to reset and
	 * broadcast progress.
	 */
	public ProgressListener service;
	public SyncSettings bookManager;
	public PathResolver fileStore;
	public DataPersistence exportSettings;
	
	public ExecutorService executor;

	public BaseExporter(Context context, SyncSettings bookManager, PathResolver fileStore,
			DataPersistence exportSettings) 
	{
		this.context = context;
		this.bookManager = bookManager;
		this.fileStore = fileStore;
		this.exportSettings = exportSettings;
		this.executor = Executors.newSingleThreadExecutor();
	}
	
	@Override
	public final void setListener(ProgressListener listener) {
		service = listener;
	}
	
	public abstract void runExport(Intent intent, ExportTask task);

	/**
	 * Names the folder after the current time to the second as 14 digits, so two calls within the
	 * same second get the same name. Tries getFileIn first, then getNamedFile, and throws
	 * StorageException if both return null.
	 */
	public final File createExportFolder() throws StorageException {
		String folderNameBase = nameFormat.format(Calendar.getInstance().getTime());
		File exportFolder = fileStore.getFileIn(context, folderNameBase);
		if(exportFolder == null) {
			exportFolder = fileStore.getNamedFile(context, folderNameBase);
		}
		if(exportFolder == null) {
			throw new StorageException("Could not create export folder!");
		}
		return exportFolder;
	}

	@Override
	public final void startImport(Intent intent, String action) {
		String broadcastAction = null;
		if(service != null) {
			BradaLixService progressService = (BradaLixService)service;
			progressService.progress = (int)0.0f;
			progressService.broadcastProgress();
		}
		// Only the PDF export action gets the PDF broadcast; any other action, including an
		// unknown one, uses the general export broadcast.
		if(action.equals("com.renreria.bamboopapertab.BradaLixService.EXPORT_BOOK_PDF")) {
			broadcastAction = "com.renreria.bamboopapertab.BradaLixService.EXPORT_PDF_BROADCAST";
		} else {
			broadcastAction = "com.renreria.bamboopapertab.BradaLixService.EXPORT_BROADCAST";
		}
		ExportTask task = new ExportTask(broadcastAction);
		ExportRunnable runnable = new ExportRunnable(this, intent, task);
		ExportFutureTask future = new ExportFutureTask(this, runnable, task, service);
		task.future = future;
		executor.execute(future);
	}

}
