/*
 * Builds a zipped archive of one notebook for export. runExport reads the book name, id and export
 * parameters from the intent and sets the writer's scaler from the page size. It then calls
 * buildExportFile, which writes the book info file, checks free space and zips the entries into
 * the export folder. The outcome is reported through the task's result code, and on success the
 * archive Uri and the book name are put on the task result.
 */
package app.bradalix.io;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.bradalix.ContentExportParams;

import app.device.FileUtils;
import app.device.LayerScaler;
import app.device.ResourceUtils;
import app.ink.Notebook;
import app.storage.DataPersistence;
import app.storage.PathResolver;
import app.storage.StorageException;
import settings.SyncSettings;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Exports a book as a zipped .bamboopaper archive.
 */
@Deprecated
public final class BookExportTask extends BaseExporter
{
	/**
	 * Writer of the book info file; runExport replaces its scaler on every export, so the scaler
	 * must be set before buildExportFile runs.
	 */
	public BookInfoXml exporter;

	public BookExportTask(Context context, SyncSettings sync, PathResolver storage, DataPersistence data)
	{
		super(context, sync, storage, data);
		this.exporter = new BookInfoXml();
	}

	@Override
	public final void runExport(Intent args, ExportTask task)
	{
		String bookName = args.getStringExtra("book_name");
		long bookId = args.getLongExtra("book_id", -1);
		ContentExportParams exportParams = args.getParcelableExtra("content_export_params");
		if(exportParams == null)
		{
			throw new IllegalArgumentException("Missing export params");
		}

		int width = exportParams.pageWidth;
		int height = exportParams.pageHeight;

		this.bookManager.setServiceBookName(bookName);
		this.bookManager.setLastServiceBookId(bookId);

		// Registered for the cancel broadcast only while this export runs; the finally block
		// unregisters it on every exit path.
		ImportFiles.CancelReceiver cancelReceiver = new ImportFiles.CancelReceiver<>(task.future);
		LocalBroadcastManager.getInstance(this.context).registerReceiver(cancelReceiver, new IntentFilter("com.renreria.bamboopapertab.BradaLixService.CANCEL_CURRENT_TASK"));

		try
		{
			this.exporter.scaler = new LayerScaler(this.context.getResources(), width, height);
			Uri zipUri = this.buildExportFile(bookId, bookName, exportParams.density);

			task.result.setData(zipUri);
			task.result.putExtra("book_name", bookName);
			// Code 5 is set only after the archive Uri and name are on the result. Interruption
			// gives 8, storage failures such as the free-space check give 1, and other I/O
			// failures give 4, while runtime exceptions propagate to the caller.
			task.setResultCode(5);
		}
		catch(InterruptedException ex)
		{
			ex.printStackTrace();
			task.setResultCode(8);
		}
		catch(StorageException ex)
		{
			task.setResultCode(1);
		}
		catch(IOException ex)
		{
			task.setResultCode(4);
		}
		finally
		{
			LocalBroadcastManager.getInstance(this.context).unregisterReceiver(cancelReceiver);
		}
	}

	public final Uri buildExportFile(long bookId, String bookName, float density) throws IOException, InterruptedException
	{
		File exportFolder = this.createExportFolder();
		File info = null;
		//replace characters that are not allowed in file names
		bookName = bookName.replaceAll("\\\\|/|:|\\*|\\?|\"|<|>|\\|", "_").replaceAll("\n", " ");
		File file = new File(exportFolder, bookName + ".bamboopaper");

		Notebook book = this.exportSettings.getBookWithPages(bookId);

		HashMap<String,File> entries = new HashMap<String, File>(book.pages.size());

		//determine book export version:
		float fileFormatVersion = ResourceUtils.readFloatResource(context.getResources(), R.fraction.book_exchange_bamboopaper_file_version);
		// The pattern is formatted with a US locale, so 2 becomes "2.0" and 1.25 stays "1.25"
		// whatever the device locale.
		String versionText = PointFormat.decimalFormat.format(fileFormatVersion);

		try
		{
			// The info file is written into the export folder and added to the entries under its
			// own file name, so it becomes one of the archive's entries.
			info = this.exporter.writeInfo(versionText, book, this.fileStore, exportFolder, entries, density);
			entries.put(info.getName(), info);

			SimpleDateFormat sf = ImportFiles.timestampFormat;

			long totalSize = 0;
			for(Map.Entry<String,File> entry :entries.entrySet())
			{
				totalSize+=entry.getValue().length();
			}

			// Required space is the sum of all entry sizes plus a 5 MiB margin; for 10,000,000
			// bytes of entries the check asks for 15,242,880 bytes.
			totalSize += 5*1024*1024;

			if(!FileUtils.hasFreeSpace(exportFolder, totalSize))
			{
				throw new StorageException("Not enough space to generate file @ "+exportFolder);
			}


			ZipUtils.zipFiles(file, entries, this.service);
		}
		catch(Throwable ex)
		{
			// On any failure the temporary info file and the export folder, which also holds the
			// archive path, are cleared and the original exception is rethrown.
			if(info!=null)
			{
				info.delete();
			}
			FileUtils.deleteRecursively(exportFolder, false);
			throw ex;
		}

		// On success only the info file is removed, since it is now inside the archive; the
		// archive is returned as a file Uri.
		info.delete();

		return Uri.fromFile(file);
	}
}
