/*
 * Imports a zipped notebook archive into the library. doImport unzips the archive into a fresh
 * import folder, parses its info.xml into a Notebook and an ImportManifest, resolves the book
 * style through applyBundleInfo and the style manager, scales each page's layers and saves the
 * book. It then moves the page and asset files named in the manifest out of the import folder with
 * copyPageImages and copyAssetFiles, renders the pages and saves again. When an existing book id
 * was passed, the new book takes that book's library slot and the old book is removed. Early
 * failures end with a result code, while exceptions propagate to the caller.
 */
package app.bradalix.io;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.bradalix.ContentGenerationParams;

import app.torvelia.TorveLia;
import app.torvelia.StyleManager;
import app.device.CancellationUtils;
import app.device.DeviceUtils;
import app.device.FileUtils;
import app.device.LayerScaler;
import app.device.ResourceUtils;
import app.ink.ImageItem;
import app.ink.Notebook;
import app.ink.Page;
import app.storage.ImageStore;
import app.store2.ProductCatalog;
import app.billing3.StoreManager;
import app.storage.DataPersistence;
import app.storage.FileStorage;
import observable.FlagUtils;
import settings.SyncSettings;
import app.storage.PathResolver;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public final class BookImportTask extends BaseImportHandler
{
	/**
	 * Catalog whose isPurchasable check decides whether the imported book's style needs an add-on
	 * permission.
	 */
	public ProductCatalog styleCatalog;
	public BookInfoXml infoParser;

	public BookImportTask(Context context, SyncSettings sync, PathResolver storage, DataPersistence data, StoreManager store)
	{
		super(context, sync, storage, data);
		this.styleCatalog = store.productCatalog;
		this.infoParser = new BookInfoXml();
	}

	@Override
	public final void doImport(Intent args, ExportTask task) throws InterruptedException, IOException, XmlPullParserException
	{
		// The cancel receiver and the page importer are released in the finally block, whichever
		// way the import ends.
		ImportFiles.CancelReceiver cancelReceiver = new ImportFiles.CancelReceiver<>(task.future);
		LocalBroadcastManager.getInstance(this.context).registerReceiver(cancelReceiver, new IntentFilter("com.renreria.bamboopapertab.BradaLixService.CANCEL_CURRENT_TASK"));
		BookPageImporter pageImporter = null;

		try
		{
			Uri fileUri = args.getData();
			long currentBookId = args.getLongExtra("book_id", -1);
			ContentGenerationParams generationParams = args.getParcelableExtra("content_generation_params");

			// A missing file Uri or missing generation parameters end the import with result code
			// 7 before any file work.
			if(fileUri == null || generationParams == null)
			{
				task.setResultCode(7);
				return;
			}

			// Interruption is checked between stages, so a cancelled import stops with an
			// InterruptedException before the next costly step.
			CancellationUtils.checkInterrupted();

			ImageStore fileStore = (ImageStore)this.context.getSystemService("filePersistenceManager");

			pageImporter = new BookPageImporter(this.context, this.listener);
			pageImporter.configure(generationParams);

			LayerScaler layerScaler = new LayerScaler(this.context.getResources(), generationParams.pageWidth,
					generationParams.pageHeight, generationParams.density);

			CancellationUtils.checkInterrupted();

			if(this.listener != null)
				this.listener.updateImportProgress(this.bookName, 1, 0);

			File exportFolder = ImportFiles.createImportFile(this.context, this.storage, fileUri);

			// The import folder is recorded on the task before unzipping, so it is known even when
			// a later step throws.
			task.exportFolder = exportFolder;

			ZipUtils.unzipStream(exportFolder, FileUtils.openStream(this.context, fileUri));

			if(this.listener != null)
				this.listener.updateImportProgress(this.bookName, 1, 1);

			// An archive without info.xml at its root ends with result code 3, and the unzipped
			// files stay in the import folder.
			File bookInfoFile = new File(exportFolder, "info.xml");
			if(!bookInfoFile.exists())
			{
				task.setResultCode(3);
				return;
			}

			ImportManifest importManifest = new ImportManifest();

			// Parsing fills importManifest with the info bundle and with the page and asset entry
			// names that are moved later.
			Notebook book = this.infoParser.parseBook(this.context, bookInfoFile, importManifest);
			task.setBook(book);

			//set 'importing' flag
			book.stateFlags = FlagUtils.mergeFlags(book.stateFlags, 8, true);

			Bundle bookInfo = importManifest.infoBundle;

			applyBundleInfo(book, bookInfo);

			try
			{
				//check the book style
				TorveLia torveLia = this.bookIndex.getStyle(book.bookId, true);
				// A missing style is turned into a StyleException, so it goes through the same
				// handling as an unsupported style.
				if(torveLia == null)
				{
					throw new StyleManager.StyleException();
				}

				// A purchasable style is refused with code 10, with book.bookId in the result,
				// unless the device has a premium license or the matching system property. When
				// allowed, the book is switched to the default style with its default cover and
				// paper.
				if(this.styleCatalog.isPurchasable(torveLia.styleId))
				{
					boolean allowAddOns = false;
					if(DeviceUtils.hasPremiumLicense() || DeviceUtils.hasSystemProperty(0, "ro.bamboo.license", "putao"))
					{
						allowAddOns = true;
					}
					if(!allowAddOns)
					{
						task.setResultCode(10);
						task.result.putExtra("purchase_book_style_id", book.bookId);
						return;
					}
					else
					{
						TorveLia defaultStyle = this.bookIndex.defaultStyle;
						book.bookId = defaultStyle.identifier;

						book.width = defaultStyle.defaultCoverId;
						book.height = defaultStyle.defaultPaperId;
					}
				}

				this.bookIndex.validate(book);
			}
			catch(StyleManager.StyleException ex)
			{
				// Only the first matching flag, tested in the order 1, 2, 4, is reported, so flags
				// 6 give just unsupported_cover_type. The fixes are then applied and the exception
				// is swallowed, so the import goes on.
				if(FlagUtils.hasFlag(ex.errorFlags, 1))
				{
					task.result.putExtra("unsupported_book_style", true);
					this.bookRepository.markStyleSupported();
				}
				else if(FlagUtils.hasFlag(ex.errorFlags, 2))
				{
					task.result.putExtra("unsupported_cover_type", true);
					this.bookRepository.markCoverSupported();
				}
				else if(FlagUtils.hasFlag(ex.errorFlags, 4))
				{
					task.result.putExtra("unsupported_paper_type", true);
					this.bookRepository.markPaperSupported();
				}

				this.bookIndex.applyExceptionFixes(book, ex);
				ex.printStackTrace();
			}

			//check book name if present
			if(this.bookName!=null)
			{
				book.title = bookName;
			}
			// A caller-supplied bookName overrides the parsed title; afterwards bookName holds the
			// final title, which later progress updates report.
			this.bookName = book.title;

			book.imageCacheGenerated = false;

			//scale the page layers
			for(Page page : book.pages)
			{
				// Each page's layers are rescaled to the target page size using the page offset
				// and the book scale, and its image cache is marked as not generated.
				page.imageCacheGenerated = false;
				layerScaler.scaleLayer(page, page.offset, book.scale);
			}

			//store the book in the library
			if(!this.bookSession.saveBookSync(book))
			{
				// The book is persisted before any file is moved, and its id is then passed to
				// setLastServiceBookId. A failed save throws SQLiteException and leaves the
				// unzipped files in the import folder.
				throw new SQLiteException("Could not persist book");
			}

			this.bookRepository.setLastServiceBookId(book.id);

			if(this.listener != null)
				this.listener.updateImportProgress(this.bookName, 1, 3);
			//end persist book

			//copy assets
			this.copyPageImages(exportFolder, importManifest.pageFiles);
			this.copyAssetFiles(exportFolder, importManifest.assetFiles);

			if(this.listener != null)
				this.listener.updateImportProgress(this.bookName, 1, 2);

			//Render book
			pageImporter.renderBook(book);
			// Cancellation is checked again after rendering, so an interrupted render never
			// reaches the final save.
			CancellationUtils.checkInterrupted();

			//Mark the book as 'no longer importing'
			book.stateFlags = FlagUtils.mergeFlags(book.stateFlags, 8, false);

			book.setStateFlag(true);
			Notebook replacedBook = null;
			// When replacing, the new book takes the old book's indexInLibrary and the state flag
			// is cleared again. The old book is looked up before the second save and removed only
			// after that save succeeds, so a failed save keeps the old book.
			if (currentBookId != -1)
			{
				replacedBook = this.bookSession.getBookWithPages(currentBookId);
				book.indexInLibrary = replacedBook.indexInLibrary;
				book.setStateFlag(false);
			}

			if (!this.bookSession.saveBookSync(book))
			{
				throw new SQLiteException("Could not save imported book");
			}

			//if it was an replace operation, delete the old book.
			if(replacedBook!=null)
			{
				// The old book and its image file are removed, and its id is reported both to the
				// repository and as replaced_book_id.
				this.bookSession.removeBook(replacedBook);
				fileStore.prepareFile(replacedBook.imageUri);
				this.bookRepository.setReplacedBookId(currentBookId);
				task.result.putExtra("replaced_book_id", currentBookId);
			}

			if(this.listener != null)
				this.listener.updateImportProgress(this.bookName, 1, 5);

			task.setBook(book);
			// Success is code 5, with the saved book set on the task.
			task.setResultCode(5);
		}
		finally
		{
			LocalBroadcastManager.getInstance(this.context).unregisterReceiver(cancelReceiver);
			if( pageImporter != null )
				pageImporter.dispose();
		}
	}

	/**
	 * Moves each page's files from the import folder into storage and writes the new Uris back
	 * onto the page. A null map means there is nothing to move. Cancellation is checked before
	 * each page, so files of earlier pages stay moved when the import is interrupted.
	 */
	public final void copyPageImages(File exportFolder, HashMap<Page, String[]> pageFiles) throws InterruptedException
	{
		if(pageFiles == null)
		{
			return;
		}

		Iterator<Map.Entry<Page, String[]>> iter = pageFiles.entrySet().iterator();
		while(iter.hasNext())
		{
			CancellationUtils.checkInterrupted();

			Map.Entry<Page, String[]> entry = iter.next();
			Page page = entry.getKey();
			String[] sets = entry.getValue();
			Uri imagePageUri = null;

			// Index 0 is the legacy image and index 1 the vector graphics. Either may be null and is then
			// skipped. Files are moved out of the import folder, not copied.
			if(sets[0]!=null)
			{
				imagePageUri = this.storage.getImageUri(page);
				File sourceImage = this.storage.toFile(imagePageUri);
				// resolveEntry rejects names that point outside the import folder before anything
				// is moved.
				FileUtils.moveFile(resolveEntry(exportFolder, sets[0]), sourceImage);
				page.legacyImageUri = imagePageUri;
			}

			if(sets[1]!=null)
			{
				// A stroke file of an older version keeps its bpvg name, by which the page importer
				// converts it to the current format.
				imagePageUri = FileUtils.hasBpvgExtension(new File(sets[1]))
						? FileStorage.createPageUri("vectorGraphics",
								this.context.getString(R.string.fname_template_bpvg_vector_graphics), page)
						: this.storage.getPageUri(page);
				File snapshotImage = this.storage.toFile(imagePageUri);
				FileUtils.moveFile(resolveEntry(exportFolder, sets[1]), snapshotImage);
				page.vectorGraphicsUri = imagePageUri;
			}
		}
	}

	/**
	 * Moves each asset file named in the manifest into storage under a Uri built from the asset
	 * and its extension, then stores that Uri on the asset. A null map means there is nothing to
	 * move, and cancellation is checked before each asset.
	 */
	public final void copyAssetFiles(File exportFolder, HashMap<ImageItem, String> assetFiles) throws InterruptedException
	{
		if(assetFiles == null)
		{
			return;
		}
		Iterator<Map.Entry<ImageItem, String>> iter = assetFiles.entrySet().iterator();
		while(iter.hasNext())
		{
			CancellationUtils.checkInterrupted();
			Map.Entry<ImageItem, String> entry = iter.next();
			ImageItem asset = entry.getKey();
			Uri assetUri = this.storage.getNamedUri(asset, asset.extension);
			File sourceAsset = this.storage.toFile(assetUri);
			FileUtils.moveFile(resolveEntry(exportFolder, entry.getValue()), sourceAsset);
			asset.imageUri = assetUri;
		}
	}

	/**
	 * Joins name to baseFolder and accepts the result only if its canonical path lies under the
	 * canonical base path. The separator is appended before the prefix test, so a sibling such as
	 * /data/import2 does not pass for base /data/import, and a name like ../x.png fails. Both a
	 * rejection and a canonicalisation error surface as IllegalArgumentException.
	 */
	private static File resolveEntry(File baseFolder, String name)
	{
		File file = new File(baseFolder, name);
		try
		{
			String basePath = baseFolder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if(!filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator))
			{
				throw new IllegalArgumentException("Entry outside import folder: " + name);
			}
		}
		catch(IOException ex)
		{
			throw new IllegalArgumentException("Cannot resolve entry: " + name, ex);
		}
		return file;
	}

	/**
	 * Sets style, paper, cover, title and modification time on the book from the info bundle. A
	 * string book.style is a legacy style key, resolved through a pair of resource arrays;
	 * otherwise book.style, book.paperType and book.coverType are read as ints, with -1 when
	 * absent.
	 */
	public final void applyBundleInfo(Notebook book, Bundle bundle)
	{
		String book_style = bundle.getString("book.style");
		if(book_style != null)
		{
			//resolve style through the legacy style mapping resources
			StyleManager styleManager = this.bookIndex;
			// The mapping array holds two resource ids: the string array of legacy keys and the
			// int array of style ids at the same positions. Mismatched lengths or an unknown key
			// throw.
			int[] mapping = ResourceUtils.readIntArray(styleManager.appContext.getResources(), R.array.styles_legacy_style_mapping);
			Resources resources = styleManager.appContext.getResources();
			int keysId = mapping[0];
			int valuesId = mapping[1];
			String[] styleKeys = resources.getStringArray(keysId);
			int[] styleIds = ResourceUtils.readIntArray(resources, valuesId);
			if(styleKeys.length != styleIds.length)
			{
				throw new IllegalArgumentException("Keys and values lengths do not match!");
			}
			HashMap<String, Integer> styleMap = new HashMap<String, Integer>(styleKeys.length);
			for(int index = 0; index < styleKeys.length; index++)
			{
				styleMap.put(styleKeys[index], styleIds[index]);
			}
			Integer styleId = styleMap.get(book_style);
			if(styleId == null)
			{
				throw new Resources.NotFoundException("No style mapping for style identifier '" + book_style + "'");
			}
			TorveLia style = styleManager.getStyle(styleId, false);
			book.bookId = style.identifier;

			//paper
			int paperType = bundle.getInt("book.paperType", -1);
			// Paper and cover types are read with -1 as default and translated to resource ids
			// through the resolved style.
			book.height = this.bookIndex.getLegacyResId(style, paperType, false);

			//cover
			int coverType = bundle.getInt("book.coverType", -1);
			book.width = this.bookIndex.getLegacyResId(style, coverType, true);
		}
		else
		{
			book.bookId = bundle.getInt("book.style", -1);
			book.height = bundle.getInt("book.paperType", -1);
			book.width = bundle.getInt("book.coverType", -1);
		}

		//other properties
		book.title = bundle.getString("book.title");
		// A missing title leaves the title null, and a missing lastModified gives 0.
		book.lastModified = bundle.getLong("book.lastModified");
	}

	/**
	 * Result of parsing info.xml. pageFiles maps each page to its legacy image and vector graphics
	 * entry names, and assetFiles maps images to entry names and may stay null.
	 */
	public static final class ImportManifest
	{
		public Bundle infoBundle;
		public HashMap<Page, String[]> pageFiles = new HashMap<Page, String[]>();
		public HashMap<ImageItem, String> assetFiles;
	}
}
