/*
 * Stores the single library row, notebooks, their pages and placed images, temporary file URIs and
 * sync request ids in an SQLite database at schema version 7. Most public calls queue a DbTask on
 * a single-thread executor, so queued work runs one task at a time, in submission order, each
 * inside its own transaction. The runBlocking variants then also park the caller on a
 * BlockingResult latch until the task reports. The read helpers loadLibraryBooks, loadBook,
 * readBook, readPage and readImage build the object tree top-down, each level querying the next
 * table. writeBook and writePage walk the same tree, inserting rows whose id is negative and
 * updating the rest. Image positions are converted between view and stored coordinates using the
 * canvas size saved in PreferenceSettings, and a few lookups such as getTagMap and
 * getBookByNimbusId query the shared connection directly on the calling thread.
 */
package app.storage;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LongSparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

import app.billing.ActionWrapper;
import app.billing.PurchaseHandler;
import app.torvelia.TorveLia;
import app.device.DeviceUtils;
import app.device.DisplayUtils;
import app.device.LayerScaler;
import app.device.ValueHolder;
import app.ink.ImageItem;
import app.ink.NimbusBook;
import app.ink.NimbusPage;
import app.ink.Notebook;
import app.ink.NotebookList;
import app.ink.Page;
import app.listeners.BookSelectionListener;
import app.mapping.LibraryValues;
import app.pageutil.PageUtils;
import app.pageutil.PageValues;
import observable.FlagUtils;
import settings.PreferenceSettings;
import v2.ImageValues;

/**
 * Each instance owns its own executor and helper, so tasks queued on two instances are not ordered
 * against each other.
 */
public final class BookDatabase implements DataPersistence {

	public final PathResolver pathResolver;
	/**
	 * One worker thread: queued tasks run strictly one after another in submission order, and a
	 * task waiting on another task queued here would never see it run.
	 */
	public final ExecutorService executor;
	public final PreferenceSettings preferencesManager;
	public final Resources resources;
	/**
	 * Held weakly and fetched on each use; readImage passes it on as it is, while writePage skips
	 * all image rows when it has been cleared.
	 */
	public final WeakReference<Context> contextRef;
	/**
	 * Starts as DELETE and is changed only through setDeleteMode.
	 */
	public DeleteMode deleteMode;
	public final SQLiteOpenHelper helper;
	/**
	 * Opened in the constructor and shared by every task; DbTask.run reopens it from helper if it
	 * is null.
	 */
	public SQLiteDatabase database;

	@SuppressLint("WrongConstant")
	public BookDatabase(Context context) {
		pathResolver = (PathResolver) context.getSystemService("pathResolver");
		executor = Executors.newSingleThreadExecutor();
		preferencesManager = (PreferenceSettings) context.getSystemService("IPrefsManager");
		resources = context.getResources();
		contextRef = new WeakReference<>(context);
		deleteMode = DeleteMode.DELETE;
		// Version 7 is the current schema: onCreate builds it in one go, and onUpgrade brings any
		// lower stored version forward to it.
		helper = new SQLiteOpenHelper(context, "books", null, 7) {

			@Override
			public final void onCreate(SQLiteDatabase db) {
				// A fresh install gets every column and index of version 7 here, so none of the
				// onUpgrade steps run for it.
				db.execSQL("CREATE TABLE library(_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, last_selected_book_id INTEGER, FOREIGN KEY(last_selected_book_id) REFERENCES book(_id));");
				db.execSQL("CREATE TABLE book(_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, sync_id INTEGER DEFAULT -1, last_viewed_page_id INTEGER, last_modified_date INTEGER NOT NULL, cover_type INTEGER NOT NULL, paper_type INTEGER NOT NULL, title TEXT NOT NULL, style INTEGER NOT NULL, index_in_library INTEGER NOT NULL, uri TEXT, flags INTEGER NOT NULL, page_count INTEGER NOT NULL, sync_status INTEGER NOT NULL DEFAULT 1, image_cache_generated INTEGER NOT NULL DEFAULT 1, content_scale_factor FLOAT NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0, nimbus_id TEXT, nimbus_last_modified INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(last_viewed_page_id) REFERENCES page(_id));");
				db.execSQL("CREATE INDEX index_book_deleted ON book(deleted);");
				// The column name thubm_uri is read with this same spelling in readPage, so the
				// two must change together.
				db.execSQL("CREATE TABLE page(_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, sync_id INTEGER DEFAULT -1, vectors_sync_id INTEGER DEFAULT -1, index_in_book INTEGER NOT NULL, last_modified_date INTEGER NOT NULL, book_id INTEGER NOT NULL, flags INTEGER NOT NULL, thubm_uri TEXT, snapshot_uri TEXT, legacy_image_uri TEXT, vector_graphics_uri TEXT, raster_graphics_uri TEXT, image_layer_center TEXT, sync_flags INTEGER NOT NULL DEFAULT 1, vec_graphics_sync_flags INTEGER NOT NULL DEFAULT 1, image_cache_generated INTEGER NOT NULL DEFAULT 1, sync_upload_snapshot INTEGER NOT NULL DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0, nimbus_id TEXT, nimbus_version INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(book_id) REFERENCES book(_id));");
				db.execSQL("CREATE INDEX index_page_book_id_and_deleted ON page(book_id, deleted);");
				db.execSQL("CREATE INDEX index_page_deleted ON page(deleted);");
				db.execSQL("CREATE TABLE page_image(_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, sync_id INTEGER DEFAULT -1, uri TEXT, page_id INTEGER NOT NULL, position_x REAL NOT NULL, position_y REAL NOT NULL, rotation REAL NOT NULL, scale REAL NOT NULL, z_order INTEGER NOT NULL, flags INTEGER NOT NULL, width REAL NOT NULL, height REAL NOT NULL, sync_status INTEGER NOT NULL DEFAULT 1, FOREIGN KEY(page_id) REFERENCES page(_id));");
				// temporary_files and sync_request have no foreign keys; their rows are matched
				// only by file_uri, request_id or local_id.
				db.execSQL("CREATE TABLE temporary_files(_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, file_uri TEXT NOT NULL);");
				db.execSQL("CREATE TABLE sync_request(_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, entity_type INTEGER NOT NULL, local_id INTEGER NOT NULL, request_id TEXT NOT NULL);");
			}

			@Override
			public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

				// Steps are grouped by table rather than by version: book columns first, then page
				// columns, then the image position pass and page_image columns, then the new
				// tables. Example: oldVersion 5 runs only the blocks guarded by < 6 and < 7.
				if (oldVersion < 3) {

					// version 3: add sync columns
					db.beginTransaction();
					try {

						db.execSQL("ALTER TABLE book ADD COLUMN sync_id INTEGER DEFAULT -1;");
						db.execSQL("ALTER TABLE book ADD COLUMN sync_status INTEGER NOT NULL DEFAULT 1;");
						db.execSQL("ALTER TABLE book ADD COLUMN image_cache_generated INTEGER NOT NULL DEFAULT 1;");

						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}

				// oldVersion 3 runs this and the version 7 block; oldVersion 1 or 2 runs the
				// version 3 block above first.
				if (oldVersion < 4) {
					// version 4: add content scale factor
					db.beginTransaction();
					try {
						db.execSQL("ALTER TABLE book ADD COLUMN content_scale_factor FLOAT NOT NULL DEFAULT 0;");
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}

				// No book step targets versions 5 or 6, so an old version 4, 5 or 6 goes straight
				// from here to the page steps.
				if (oldVersion < 7) {
					db.beginTransaction();
					try {
						db.execSQL("ALTER TABLE book ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0;");
						db.execSQL("ALTER TABLE book ADD COLUMN nimbus_id TEXT;");
						db.execSQL("ALTER TABLE book ADD COLUMN nimbus_last_modified INTEGER NOT NULL DEFAULT 0;");
						// Each index is created in the same step as the deleted column it covers,
						// since CREATE INDEX needs the column to exist.
						db.execSQL("CREATE INDEX index_book_deleted ON book(deleted);");
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}

				if (oldVersion < 3) {

					// version 3: add sync columns
					db.beginTransaction();
					try {

						db.execSQL("ALTER TABLE page ADD COLUMN sync_id INTEGER DEFAULT -1;");
						db.execSQL("ALTER TABLE page ADD COLUMN vectors_sync_id INTEGER DEFAULT -1;");
						db.execSQL("ALTER TABLE page ADD COLUMN sync_flags INTEGER NOT NULL DEFAULT 1;");
						db.execSQL("ALTER TABLE page ADD COLUMN vec_graphics_sync_flags INTEGER NOT NULL DEFAULT 1;");
						db.execSQL("ALTER TABLE page ADD COLUMN image_cache_generated INTEGER NOT NULL DEFAULT 1;");
						db.execSQL("ALTER TABLE page ADD COLUMN sync_upload_snapshot INTEGER NOT NULL DEFAULT 1;");

						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}

				if (oldVersion < 7) {

					db.beginTransaction();
					try {

						db.execSQL("ALTER TABLE page ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0;");
						db.execSQL("ALTER TABLE page ADD COLUMN nimbus_id TEXT;");
						db.execSQL("ALTER TABLE page ADD COLUMN nimbus_version INTEGER NOT NULL DEFAULT 0;");
						db.execSQL("CREATE INDEX index_page_book_id_and_deleted ON page(book_id, deleted);");
						db.execSQL("CREATE INDEX index_page_deleted ON page(deleted);");

						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}

				// recompute image positions for the current canvas size
				BookDatabase bookDatabase = BookDatabase.this;
				// Maps a page_image id to its recomputed stored position; it is filled on every
				// upgrade, but written back only for versions below 6.
				LongSparseArray<PointF> array = new LongSparseArray<>();
				// The returned flag is handed to computeViewportOffset, where it picks the
				// previously saved canvas size over the current one for converting old positions.
				boolean haslastCanvasSize = bookDatabase.preferencesManager.loadPreviousCanvasSize(new Point());

				// load all page images with scale factor
				String sql = "SELECT page_image._id, page_image.position_x, page_image.position_y, book.content_scale_factor FROM page_image INNER JOIN page ON page_image.page_id = page._id INNER JOIN book ON page.book_id = book._id";
				// This join reads book.content_scale_factor, so it must run after the version 4
				// book step above. Each stored x, y goes through computeViewportOffset as if it
				// were a view position, with the book's content scale factor as scale. The
				// previous canvas size is set to -1 right after this loop, so the values have to
				// be read first.
				try (Cursor cursor = db.rawQuery(sql, null)) {
					while (cursor.moveToNext()) {
						long imageId = cursor.getLong(cursor.getColumnIndex("_id"));
						float x = cursor.getFloat(cursor.getColumnIndex("position_x"));
						float y = cursor.getFloat(cursor.getColumnIndex("position_y"));
						float scaleFactor = cursor.getFloat(cursor.getColumnIndex("content_scale_factor"));
						array.put(imageId, computeViewportOffset(bookDatabase.resources, bookDatabase.preferencesManager, x, y, scaleFactor, haslastCanvasSize));
					}
				}

				// reset canvas size presets
				bookDatabase.preferencesManager.prefs()
						.edit()
						.putInt("previousCanvasWidth", -1)
						.putInt("previousCanvasHeight", -1)
						.apply();

				// page_image gains its sync columns only after the position query above, which
				// reads no sync column.
				if (oldVersion < 3) {

					// version 3: add sync columns
					db.beginTransaction();
					try {

						db.execSQL("ALTER TABLE page_image ADD COLUMN sync_id INTEGER DEFAULT -1;");
						db.execSQL("ALTER TABLE page_image ADD COLUMN sync_status INTEGER NOT NULL DEFAULT 1;");

						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}

				// Applies the positions computed above with one UPDATE per image, keyed by id;
				// versions 6 and up keep their stored positions unchanged.
				if (oldVersion < 6) {
					// versions below 6: fix image offsets

					db.beginTransaction();
					try {
						int size = array.size();
						// LongSparseArray is walked by index: keyAt(i) gives the image id, and
						// get(key) gives its new position.
						for (int i = 0; i < size; i++) {
							long key = array.keyAt(i);
							PointF value = array.get(key);
							ContentValues values = new ContentValues();
							values.put("position_x", value.x);
							values.put("position_y", value.y);
							db.update("page_image", values, "_id = " + key, null);
						}
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}

				// Only versions 1 and 2 lack temporary_files; any later version already has it,
				// and a second CREATE TABLE would fail on the existing table.
				if (oldVersion == 1 || oldVersion == 2) {

					db.execSQL("CREATE TABLE temporary_files(_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, file_uri TEXT NOT NULL);");
				}

				// sync_request first appears at version 7, so every older schema needs it.
				if (oldVersion < 7) {
					db.execSQL("CREATE TABLE sync_request(_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, entity_type INTEGER NOT NULL, local_id INTEGER NOT NULL, request_id TEXT NOT NULL);");
				}
			}

			// Left empty so that a downgrade keeps the newer schema as it is, instead of the
			// SQLiteOpenHelper default, which throws.
			@Override
			public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		// database is still null at this point, so the connection opens synchronously on the
		// constructing thread, and any onCreate or onUpgrade runs there too.
		if (database == null) {
			database = helper.getWritableDatabase();
		}
	}

	/**
	 * A negative library.bookId means the row does not exist yet; the insert assigns the id. saveMode
	 * sets how deep the write goes. 1 writes the library row only. 2 also writes book rows,
	 * because writeBook gets 1. 3 or more passes through, so pages and their images are written as
	 * well.
	 */
	public static void saveLibrary(BookDatabase bookDatabase, NotebookList library, int saveMode) {
		ContentValues values = LibraryValues.toContentValues(library);
		long libraryId = library.bookId;
		boolean inserted;
		// A negative id marks a library that has not been stored yet; insert returns the new row
		// id, or -1 if the insert fails.
		if (libraryId < 0L) {
			library.bookId = bookDatabase.database.insert("library", null, values);
			inserted = true;
		} else {
			bookDatabase.database.update("library", values, "_id=?", new String[]{Long.toString(libraryId)});
			inserted = false;
		}
		// save mode 0 is not a valid value
		if (saveMode == 0) {
			throw null;
		}
		int mode = saveMode - 1;
		if (mode != 0) {
			if (mode == 1) {
				saveMode = 1;
			}
			ArrayList books = library.notebooks;
			if (books != null && !books.isEmpty()) {
				for (Notebook book : (ArrayList<Notebook>) books) {
					bookDatabase.writeBook(book, saveMode, true, false);
				}
			}
			// After a fresh insert, the row is written a second time, with values recomputed after
			// writeBook has given any new books their ids.
			if (inserted) {
				ContentValues updatedValues = LibraryValues.toContentValues(library);
				bookDatabase.database.update("library", updatedValues, "_id=?", new String[]{Long.toString(library.bookId)});
			}
		}
	}

	/**
	 * Returns the first page matching selection in index_in_book order, or null when nothing
	 * matches. The owning book is loaded first with includeDeleted true, so the page's book loads
	 * even when it is marked deleted. withoutPages decides whether that book carries its full page
	 * list or only a count.
	 */
	public static Page queryPage(BookDatabase bookDatabase, String selection, String[] selectionArgs, boolean withoutPages) {
		Cursor cursor = bookDatabase.database.query("page", null, selection, selectionArgs, null, null, "index_in_book");
		Page page;
		// This is try-with-resources written out by hand: the cursor is closed on both paths, and
		// a failure in close is attached to the original error rather than replacing it.
		try {
			page = cursor.moveToFirst()
					? bookDatabase.readPage(cursor, bookDatabase.loadBook(cursor.getLong(cursor.getColumnIndex("book_id")), withoutPages, true))
					: null;
		} catch (Throwable th) {
			try {
				cursor.close();
			} catch (Throwable th2) {
				th.addSuppressed(th2);
			}
			throw th;
		}
		cursor.close();
		return page;
	}

	/**
	 * The stored position of an image shown at (x, y): the inverse of the conversion in
	 * readImage, on the current canvas size or, with previousCanvas, the one saved before it.
	 */
	public static PointF computeViewportOffset(Resources res, PreferenceSettings prefs, float x, float y, float scale, boolean previousCanvas) {
		Point canvasSize = new Point();
		if (previousCanvas) {
			prefs.loadPreviousCanvasSize(canvasSize);
		} else {
			prefs.loadCanvasSize(canvasSize);
		}
		LayerScaler scaler = new LayerScaler(res, canvasSize.x, canvasSize.y);
		// The result is (x / density - center.x) / scale. Example: with density 2, center (100,
		// 50) and scale 1.5, a view x of 500 gives 500 / 2 / 1.5 - 100 / 1.5 = 100. readImage
		// turns that back into (100 / 1.5 + 100) * 1.5 * 2 = 500.
		return new PointF(x / scaler.density / scale - scaler.center.x / scale, y / scaler.density / scale - scaler.center.y / scale);
	}

	// replaces the trailing comma of an "IN (" list with the closing bracket
	public static void closeInClause(StringBuilder builder) {
		// Example: "_id IN ( 3, 4, " becomes "_id IN ( 3, 4) ". A builder with no comma just gets
		// ")" appended, giving "_id IN ( )" for an empty list, which the callers here avoid by
		// returning early on empty input.
		int lastIndexOf = builder.lastIndexOf(",");
		if (lastIndexOf == -1) {
			builder.append(")");
		} else {
			builder.replace(lastIndexOf, lastIndexOf + 1, ")");
		}
	}

	@Override
	public final Page findPage(String key) {
		// Blocks until the queued lookup finishes; it returns null both when no page matches and
		// when the task failed.
		BlockingResult<Page> result = new BlockingResult<>();
		if (runBlocking(new QueryByNimbusIdTask(this, result, key), result)) {
			return result.result;
		}
		return null;
	}

	@Override
	public final void resetBookPages(long bookId, TorveLia torveLia, int pageCount, BookSelectionListener listener) {
		// The count is checked on the calling thread, so a bad value throws here and no task is
		// queued.
		if (pageCount < 1) {
			throw new IllegalArgumentException("Cannot reset book to page count below 1");
		}
		submitTask(new ResetPagesTask(this, listener, bookId, pageCount, torveLia), true);
	}

	@Override
	public final void saveLibraryInBackground(NotebookList library) {
		saveLibraryAsync(library, null);
	}

	@Override
	public final HashMap<String, Long> getTagMap() {
		// Runs on the calling thread, outside the executor. Keys are the titles of non-deleted
		// books; when titles repeat, the id read last, in title order, replaces the earlier ones.
		HashMap<String, Long> hashMap = new HashMap<>();
		String[] columns = {
				"title",
				"_id"
		};
		Cursor cursor = database.query(
				"book",
				columns,
				"deleted=0",
				null,
				null,
				null,
				"title"
		);
		try {
			while (cursor.moveToNext()) {
				hashMap.put(
						cursor.getString(cursor.getColumnIndex(columns[0])),
						cursor.getLong(cursor.getColumnIndex(columns[1]))
				);
			}
		} catch (Throwable th) {
			try {
				cursor.close();
			} catch (Throwable th2) {
				th.addSuppressed(th2);
			}
			throw th;
		}
		cursor.close();
		return hashMap;
	}

	@Override
	public final void savePendingSync(Notebook book) {
		savePendingSyncAsync(book, null);
	}

	@Override
	public final boolean updateLibrarySync(NotebookList library) {
		BlockingResult<Object> result = new BlockingResult<>();
		return runBlocking(new UpdateLibraryTask(this, result, library), result);
	}

	@Override
	public final boolean updatePageSync(NimbusPage nimbusPage) {
		BlockingResult<Object> result = new BlockingResult<>();
		return runBlocking(new UpdatePageSyncTask(this, result, nimbusPage), result);
	}

	@Override
	public final NotebookList loadLibraryWithFlagged(ArrayList<Notebook> flaggedBooks) {
		// Pages are only counted and deleted books are left out. Books whose stateFlags have flag
		// 8 go into flaggedBooks instead of the library.
		return loadLibraryBooks(flaggedBooks, true, false);
	}

	@Override
	public final NotebookList loadSortedBooks(boolean withoutPages) {
		// Deleted books are included. Books with flag 8 are dropped, because no list is passed to
		// collect them.
		return loadLibraryBooks(null, withoutPages, true);
	}

	@Override
	public final boolean updateEntriesSync(List list) {
		BlockingResult<Object> result = new BlockingResult<>();
		return runBlocking(new SetBooksTask(this, result, list), result);
	}

	@Override
	public final boolean deleteTemporaryFiles(List<Uri> list) {
		BlockingResult<Object> result = new BlockingResult<>();
		return runBlocking(new DeleteTemporaryFilesTask(this, result, list), result);
	}

	@Override
	public final boolean updateBookWithPages(Notebook notebook, boolean logicDelete) {
		BlockingResult<Object> result = new BlockingResult<>();
		return runBlocking(new UpdateBookTask(this, result, notebook, logicDelete, true), result);
	}

	@Override
	public final boolean saveBookSync(Notebook notebook) {
		return updateBookWithPages(notebook, false);
	}

	@Override
	public final boolean storeLibrarySync(NotebookList library) {
		BlockingResult<Object> result = new BlockingResult<>();
		return runBlocking(new InsertLibraryTask(this, result, library), result);
	}

	@Override
	public final boolean updatePageLists(ArrayList list1, ArrayList list2, ArrayList list3, ArrayList list4, ArrayList list5, ArrayList list6) {
		BlockingResult<Object> result = new BlockingResult<>();
		return runBlocking(new BatchUpdateTask(this, result, list1, list2, list3, list4, list5, list6), result);
	}

	@Override
	public final void updateBookRecord(Notebook notebook) {
		updateBookRecordAsync(notebook, null);
	}

	@Override
	public final Notebook getBookWithPages(long bookId) {
		// Runs on the calling thread and returns the book with its full page list, leaving out
		// pages marked deleted.
		return loadBook(bookId, false, false);
	}

	@Override
	public final void saveLibraryAsync(NotebookList library, ResultCallback callback) {
		submitTask(new SaveLibraryTask(this, callback, library), callback != null);
	}

	@Override
	public final NotebookList getPendingBook() {
		// Runs on the calling thread with full page lists and no deleted books or pages; it
		// returns null when the library table has no row.
		return loadLibraryBooks(null, false, false);
	}

	@Override
	public final boolean storePageSync(Page page) {
		BlockingResult<Object> result = new BlockingResult<>();
		return runBlocking(new PageSyncTask(this, result, page), result);
	}

	@Override
	public final boolean updateItemsSync(ArrayList list) {
		BlockingResult<Object> result = new BlockingResult<>();
		return runBlocking(new PageListTask(this, result, list), result);
	}

	@Override
	public final Page getPage(long pageId, boolean withoutPages) {
		BlockingResult<Page> result = new BlockingResult<>();
		if (runBlocking(new GetPageTask(this, result, pageId, withoutPages), result)) {
			return result.result;
		}
		return null;
	}

	@Override
	public final void updatePage(Page page) {
		updatePageAsync(page, null);
	}

	@Override
	public final boolean updateBookSync(NimbusBook nimbusBook, boolean statusOnly) {
		BlockingResult<Object> result = new BlockingResult<>();
		return runBlocking(new UpdateBookNimbusTask(this, result, nimbusBook, statusOnly), result);
	}

	@Override
	public final void markPageForDeletionAsync(Page page) {
		// Queued with no callback, so no Handler is created and nothing reports back.
		submitTask(new PageMarkDeletedTask(this, page), false);
	}

	/**
	 * Runs on whatever thread calls it and opens no transaction of its own; inside a DbTask the
	 * rows commit together with that task.
	 */
	public final void insertTemporaryFiles(List<Uri> list) {
		for (Uri fileUri : list) {
			ContentValues values = new ContentValues();
			if (fileUri != null) {
				values.put("file_uri", fileUri.toString());
			}
			database.insert(
					"temporary_files",
					null,
					values
			);
		}
	}

	@Override
	public final boolean performCleanupSync() {
		BlockingResult<Object> result = new BlockingResult<>();
		return runBlocking(new ClearSyncStateTask(this, result), result);
	}

	@Override
	public final boolean needsReset(NotebookList library) {
		BlockingResult<Object> result = new BlockingResult<>();
		return runBlocking(new DeleteLibraryTask(this, result, library), result);
	}

	/**
	 * keepPages keeps page rows; markOnly sets deleted flags instead of removing rows. Both the
	 * book and page clauses embed the numeric ids directly in the SQL text.
	 */
	public final void deleteBooks(List<Notebook> books, boolean keepPages, boolean markOnly) {
		if (books != null && !books.isEmpty()) {
			StringBuilder builder = new StringBuilder("_id IN ( ");
			ArrayList<Page> pages = new ArrayList<>();
			for (Notebook book : books) {
				// A book read with only a page count holds no page objects, so it is reloaded,
				// deleted pages included, before its pages are collected. With keepPages the
				// reload also skips pages, since none will be deleted.
				if (book.pageCountCached) {
					book = loadBook(book.id, keepPages, true);
				}
				builder.append(book.id);
				builder.append(", ");
				// Pages are collected before any row changes, so their ids are still known when
				// deletePages runs.
				pages.addAll(book.pages);
			}
			closeInClause(builder);
			// Pages and their images are handled first, then the book rows.
			if (!keepPages) {
				deletePages(pages, false, markOnly);
			}
			String selection = builder.toString();
			if (markOnly) {
				// Marked books leave the library order (index -1) and get sync_status 4, written
				// as it is rather than through SyncStatusCodes.toStored.
				ContentValues values = new ContentValues();
				values.put("deleted", Integer.valueOf(1));
				values.put("index_in_library", Integer.valueOf(-1));
				values.put("sync_status", Integer.valueOf(4));
				database.update("book", values, selection, null);
			} else {
				database.delete("book", selection, null);
			}
		}
	}

	@Override
	public final void updatePageAsync(Page page, ResultCallback<Page> callback) {
		submitTask(new UpdatePageTask(this, callback, page), callback != null);
	}

	/**
	 * selection is used as the whole WHERE clause with no arguments. Marking sets flags to 1,
	 * which readImage reads back as deleted, and moves z_order to -1.
	 */
	public final void deleteImagesWhere(String selection, boolean markOnly) {
		if (markOnly) {
			ContentValues values = new ContentValues();
			values.put("flags", Integer.valueOf(1));
			values.put("z_order", Integer.valueOf(-1));
			database.update("page_image", values, selection, null);
		} else {
			database.delete("page_image", selection, null);
		}
	}

	@Override
	public final Notebook getBookById(long bookId, boolean withoutPages) {
		return loadBook(bookId, withoutPages, false);
	}

	/**
	 * Always removes rows outright; unlike deletePages, it offers no marking mode.
	 */
	public final void deleteImages(List list) {
		if (list != null && !list.isEmpty()) {
			StringBuilder builder = new StringBuilder("_id IN ( ");
			for (ImageItem image : (List<ImageItem>) list) {
				builder.append(image.pageImageId);
				builder.append(", ");
			}
			closeInClause(builder);
			deleteImagesWhere(builder.toString(), false);
		}
	}

	@Override
	public final NimbusBook getNimbusBook(long bookId) {
		BlockingResult<NimbusBook> result = new BlockingResult<>();
		return runBlocking(new GetBookSyncInfoTask(this, result, bookId), result) ? result.result : null;
	}

	/**
	 * Both clauses carry the same ids, page_id for images and _id for pages. Images go first
	 * unless keepImages is set, and markOnly marks rows instead of removing them.
	 */
	public final void deletePages(List<Page> pages, boolean keepImages, boolean markOnly) {
		if (pages != null && !pages.isEmpty()) {
			StringBuilder imageSelection = new StringBuilder("page_id IN ( ");
			StringBuilder pageSelection = new StringBuilder("_id IN ( ");
			for (Page page : pages) {
				imageSelection.append(page.id);
				imageSelection.append(", ");
				pageSelection.append(page.id);
				pageSelection.append(", ");
			}
			closeInClause(imageSelection);
			closeInClause(pageSelection);
			if (!keepImages) {
				deleteImagesWhere(imageSelection.toString(), markOnly);
			}
			String selection = pageSelection.toString();
			if (markOnly) {
				ContentValues values = new ContentValues();
				values.put("deleted", Integer.valueOf(1));
				// Marked pages drop out of the book's order (index -1) and get sync_flags 4,
				// written without toStored.
				values.put("index_in_book", Integer.valueOf(-1));
				values.put("sync_flags", Integer.valueOf(4));
				database.update("page", values, selection, null);
			} else {
				database.delete("page", selection, null);
			}
		}
	}

	@Override
	public final long getLocalIdByRequestId(String requestId) {
		String[] columns = {
				"local_id"
		};
		Cursor cursor = database.query(
				"sync_request",
				columns,
				"request_id=?",
				new String[]{
						requestId
				},
				null,
				null,
				null
		);
		long localId = -1L;
		try {
			if (cursor.moveToFirst()) {
				localId = cursor.getLong(0);
			}
		} catch (Throwable th) {
			try {
				cursor.close();
			} catch (Throwable th2) {
				th.addSuppressed(th2);
			}
			throw th;
		}
		cursor.close();
		return localId;
	}

	/**
	 * task must have been built with this same result as its callback, or the latch is never
	 * released. runBlocking sets no Handler, so onResult runs on the worker right after
	 * endTransaction. Calling this from inside a queued task would wait forever, since the single
	 * worker is busy with the caller. On interrupt, the flag is restored and whatever succeeded
	 * holds is returned, false unless the task already reported.
	 */
	public final <T> boolean runBlocking(DbTask<T> task, BlockingResult<T> result) {
		executor.submit(task);
		try {
			result.latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		return result.succeeded;
	}

	@Override
	public final NotebookList getCurrentBook() {
		return loadLibraryBooks(null, true, false);
	}

	/**
	 * With usesCallback, the callback is posted to the caller's looper, or to the main looper when
	 * the calling thread has none. Otherwise any callback runs directly on the worker thread.
	 */
	public final void submitTask(DbTask<?> task, boolean usesCallback) {
		if (usesCallback) {
			Looper looper = Looper.myLooper();
			task.handler = new Handler(looper == null ? Looper.getMainLooper() : looper);
		}
		executor.submit(task);
	}

	@Override
	public final boolean updateNimbusId(String nimbusId, long bookId) {
		BlockingResult<Object> result = new BlockingResult<>();
		return runBlocking(new SyncRequestTask(this, result, bookId, nimbusId), result);
	}

	/**
	 * Maps one book row onto a Notebook. style is stored in bookId, cover_type in width and
	 * paper_type in height. With withoutPages, pages are only counted and the stored last viewed
	 * id is kept. Otherwise pages are read in index_in_book order, and the one with that id
	 * becomes the last viewed page. includeDeleted decides whether deleted pages are counted or
	 * read.
	 */
	public final Notebook readBook(Cursor cursor, boolean withoutPages, boolean includeDeleted) {
		long id = cursor.getLong(cursor.getColumnIndex("_id"));
		long syncId = cursor.getLong(cursor.getColumnIndex("sync_id"));
		int lastViewedIndex = cursor.getColumnIndex("last_viewed_page_id");
		// A NULL last_viewed_page_id becomes -1, the value writeBook treats as no last viewed
		// page.
		long lastViewedPageId = cursor.getType(lastViewedIndex) != Cursor.FIELD_TYPE_NULL ? cursor.getLong(lastViewedIndex) : -1L;
		long lastModified = cursor.getLong(cursor.getColumnIndex("last_modified_date"));
		int coverType = cursor.getInt(cursor.getColumnIndex("cover_type"));
		int paperType = cursor.getInt(cursor.getColumnIndex("paper_type"));
		int indexInLibrary = cursor.getInt(cursor.getColumnIndex("index_in_library"));
		int style = cursor.getInt(cursor.getColumnIndex("style"));
		String title = cursor.getString(cursor.getColumnIndex("title"));
		int flags = cursor.getInt(cursor.getColumnIndex("flags"));
		// Sync codes pass through fromStored when read; the writes in this class convert them back
		// with toStored, apart from the raw 4 used when marking deleted.
		int syncStatus = androidx.appcompat.widget.SyncStatusCodes.fromStored(cursor.getInt(cursor.getColumnIndex("sync_status")));
		Uri uri = CursorUtils.readUri(cursor, "uri");
		boolean imageCacheGenerated = CursorUtils.readBoolean(cursor, "image_cache_generated");
		float contentScaleFactor = cursor.getFloat(cursor.getColumnIndex("content_scale_factor"));
		boolean deleted = CursorUtils.readBoolean(cursor, "deleted");
		String nimbusId = cursor.getString(cursor.getColumnIndex("nimbus_id"));
		long nimbusLastModified = cursor.getLong(cursor.getColumnIndex("nimbus_last_modified"));
		Notebook book = new Notebook(id);
		book.syncId = syncId;
		book.bookId = style;
		book.imageUri = uri;
		book.width = coverType;
		book.indexInLibrary = indexInLibrary;
		book.lastModified = lastModified;
		book.stateFlags = flags;
		book.syncStatus = syncStatus;
		book.height = paperType;
		book.title = title;
		// pageCountCached records that this book holds only a count; deleteBooks and writeBook
		// check it before trusting book.pages or lastViewedPage.
		book.pageCountCached = withoutPages;
		book.imageCacheGenerated = imageCacheGenerated;
		book.scale = contentScaleFactor;
		book.deleted = deleted;
		book.nimbusId = nimbusId;
		book.nimbusLastModified = nimbusLastModified;
		String allPages = "book_id=?";
		if (withoutPages) {
			// only the page count is loaded
			book.lastViewedPageId = lastViewedPageId;
			String selection = !includeDeleted ? "book_id=? AND deleted=0" : allPages;
			book.pageCount = (int) DatabaseUtils.queryNumEntries(database, "page", selection, new String[]{Long.toString(id)});
		} else {
			String selection = !includeDeleted ? "book_id=?  AND deleted=0" : allPages;
			Cursor pageCursor = database.query("page", null, selection, new String[]{Long.toString(id)}, null, null, "index_in_book");
			try {
				while (pageCursor.moveToNext()) {
					Page page = readPage(pageCursor, book);
					book.addPage(page);
					if (page.id == lastViewedPageId) {
						book.setLastViewedPage(page);
					}
				}
			} catch (Throwable th) {
				try {
					pageCursor.close();
				} catch (Throwable th2) {
					th.addSuppressed(th2);
				}
				throw th;
			}
			pageCursor.close();
		}
		return book;
	}

	@Override
	public final void updateBookRecordAsync(Notebook notebook, PurchaseHandler callback) {
		submitTask(new UpdateBookRecordTask(this, callback, notebook), callback != null);
	}

	/**
	 * Deletes the book and its pages, or only marks them deleted when deleteMode is
	 * MARK_AS_DELETED.
	 */
	@Override
	public final void deleteBookAsync(Notebook notebook, ResultCallback callback) {
		submitTask(new DeleteBookTask(this, callback, notebook), callback != null);
	}

	/**
	 * Reads on the calling thread and returns null when the id has no row; the book row is
	 * returned even when it is marked deleted.
	 */
	public final Notebook loadBook(long bookId, boolean withoutPages, boolean includeDeleted) {
		Cursor cursor = database.query("book", null, "_id=?", new String[]{Long.toString(bookId)}, null, null, null);
		Notebook book;
		try {
			book = cursor.moveToFirst() ? readBook(cursor, withoutPages, includeDeleted) : null;
		} catch (Throwable th) {
			try {
				cursor.close();
			} catch (Throwable th2) {
				th.addSuppressed(th2);
			}
			throw th;
		}
		cursor.close();
		return book;
	}

	@Override
	public final String getRequestIdByLocalId(long localId) {
		String[] columns = {
				"request_id"
		};
		Cursor cursor = database.query(
				"sync_request",
				columns,
				"local_id=?",
				new String[]{
						Long.toString(localId)
				},
				null,
				null,
				null
		);
		String requestId = null;
		try {
			if (cursor.moveToFirst()) {
				requestId = cursor.getString(0);
			}
		} catch (Throwable th) {
			try {
				cursor.close();
			} catch (Throwable th2) {
				th.addSuppressed(th2);
			}
			throw th;
		}
		cursor.close();
		return requestId;
	}

	/**
	 * Only the first library row is used, and null is returned when the table is empty. Books come
	 * in index_in_library order; the one matching last_selected_book_id becomes the selected
	 * notebook, but only if it is not flagged 8.
	 */
	public final NotebookList loadLibraryBooks(ArrayList<Notebook> flaggedBooks, boolean withoutPages, boolean includeDeleted) {
		Cursor cursor = database.query("library", null, null, null, null, null, null);
		NotebookList library = null;
		try {
			if (cursor.moveToFirst()) {
				long libraryId = cursor.getLong(cursor.getColumnIndex("_id"));
				int selectedIndex = cursor.getColumnIndex("last_selected_book_id");
				long selectedBookId = cursor.getType(selectedIndex) != Cursor.FIELD_TYPE_NULL ? cursor.getLong(selectedIndex) : -1L;
				library = new NotebookList(libraryId);
				// A null selection returns every book row, deleted ones included.
				String selection = !includeDeleted ? "deleted=0" : null;
				Cursor bookCursor = database.query("book", null, selection, null, null, null, "index_in_library");
				try {
					while (bookCursor.moveToNext()) {
						Notebook book = readBook(bookCursor, withoutPages, includeDeleted);
						// A style of 7, kept in bookId by readBook, calls unlockDrGripBook each
						// time such a book is loaded.
						if (book.bookId == 7) {
							preferencesManager.unlockDrGripBook();
						}
						if (!FlagUtils.hasFlag(book.stateFlags, 8)) {
							library.notebooks.add(book);
							if (book.id == selectedBookId) {
								library.selectedNotebook = book;
							}
							continue;
						}
						// books with flag 8 are kept out of the library
						if (flaggedBooks != null) {
							flaggedBooks.add(book);
						}
					}
				} catch (Throwable th) {
					try {
						bookCursor.close();
					} catch (Throwable th2) {
						th.addSuppressed(th2);
					}
					throw th;
				}
				bookCursor.close();
			}
		} catch (Throwable th) {
			try {
				cursor.close();
			} catch (Throwable th2) {
				th.addSuppressed(th2);
			}
			throw th;
		}
		cursor.close();
		return library;
	}

	@Override
	public final void saveBookInBackground(Notebook notebook) {
		saveBookAsync(notebook, null);
	}

	/**
	 * Turns a stored image row into view coordinates, (center / bookScale + stored) * bookScale *
	 * density, the inverse of computeViewportOffset. The current canvas size is read on every
	 * call, so the same row can land elsewhere after that size changes.
	 */
	public final ImageItem readImage(Cursor cursor, Page page) {
		long id = cursor.getLong(cursor.getColumnIndex("_id"));
		long syncId = cursor.getLong(cursor.getColumnIndex("sync_id"));
		float x = cursor.getFloat(cursor.getColumnIndex("position_x"));
		float y = cursor.getFloat(cursor.getColumnIndex("position_y"));
		float rotation = cursor.getFloat(cursor.getColumnIndex("rotation"));
		float scale = cursor.getFloat(cursor.getColumnIndex("scale"));
		int zOrder = cursor.getInt(cursor.getColumnIndex("z_order"));
		// The deleted state comes from the flags column, which deleteImagesWhere sets to 1 when
		// marking.
		boolean deleted = CursorUtils.readBoolean(cursor, "flags");
		float width = cursor.getFloat(cursor.getColumnIndex("width"));
		float height = cursor.getFloat(cursor.getColumnIndex("height"));
		Uri uri = CursorUtils.readUri(cursor, "uri");
		int syncStatus = androidx.appcompat.widget.SyncStatusCodes.fromStored(cursor.getInt(cursor.getColumnIndex("sync_status")));
		float bookScale = DeviceUtils.getScale(contextRef.get(), page.book);
		Point canvasSize = new Point();
		preferencesManager.loadCanvasSize(canvasSize);
		LayerScaler scaler = new LayerScaler(resources, canvasSize.x, canvasSize.y);
		// convert the stored position into view coordinates
		PointF position = new PointF(x, y);
		PointF origin = scaler.center;
		float shiftedX = origin.x / bookScale + position.x;
		float shiftedY = origin.y / bookScale + position.y;
		position.x = shiftedX * bookScale;
		position.y = shiftedY * bookScale;
		PointF viewPosition = new PointF();
		float layerScale = scaler.density;
		viewPosition.x = position.x * layerScale;
		viewPosition.y = position.y * layerScale;
		Context context = contextRef.get();
		Notebook book = page.book;
		boolean scaledLayout = DeviceUtils.isDexModeNoExternal(context);
		float contentScaleFactor = book.scale;
		// On that layout, the stored scale is divided by the book's content scale factor;
		// elsewhere it is used unchanged. Example: a stored 2 with a factor of 0.5 gives 4.
		float viewScale = scale * (scaledLayout ? 1.0F / contentScaleFactor : 1.0F);
		ImageItem image = new ImageItem(page, id);
		image.syncId = syncId;
		image.position = viewPosition;
		image.rotation = rotation;
		image.scale = viewScale;
		image.zOrder = zOrder;
		image.deleted = deleted;
		image.syncStatus = syncStatus;
		image.imageUri = uri;
		image.width = width;
		image.height = height;
		// The extension is the text after the last dot of the URI's scheme-specific part, or null
		// without a dot. Example: "///a/b/pic.png" gives "png".
		String schemeSpecificPart = uri.getSchemeSpecificPart();
		int lastDot = schemeSpecificPart.lastIndexOf('.');
		String extension;
		if (lastDot != -1) {
			extension = schemeSpecificPart.substring(lastDot + 1);
		} else {
			extension = null;
		}
		image.extension = extension;
		return image;
	}

	@Override
	public final NimbusPage getPageSync(long pageId) {
		BlockingResult<NimbusPage> result = new BlockingResult<>();
		return runBlocking(new GetPageSyncInfoTask(this, result, pageId), result) ? result.result : null;
	}

	/**
	 * Reads the page row, then every image row of the page in z_order, including marked ones.
	 */
	public final Page readPage(Cursor cursor, Notebook book) {
		long id = cursor.getLong(cursor.getColumnIndex("_id"));
		long syncId = cursor.getLong(cursor.getColumnIndex("sync_id"));
		long vectorsSyncId = cursor.getLong(cursor.getColumnIndex("vectors_sync_id"));
		long lastModified = cursor.getLong(cursor.getColumnIndex("last_modified_date"));
		int flags = cursor.getInt(cursor.getColumnIndex("flags"));
		int indexInBook = cursor.getInt(cursor.getColumnIndex("index_in_book"));
		Uri thumbUri = CursorUtils.readUri(cursor, "thubm_uri");
		Uri snapshotUri = CursorUtils.readUri(cursor, "snapshot_uri");
		Uri legacyImageUri = CursorUtils.readUri(cursor, "legacy_image_uri");
		Uri vectorGraphicsUri = CursorUtils.readUri(cursor, "vector_graphics_uri");
		Uri rasterGraphicsUri = CursorUtils.readUri(cursor, "raster_graphics_uri");
		String layerCenter = cursor.getString(cursor.getColumnIndex("image_layer_center"));
		// The page's sync status is stored in the sync_flags column, not a column named
		// sync_status.
		int syncFlags = androidx.appcompat.widget.SyncStatusCodes.fromStored(cursor.getInt(cursor.getColumnIndex("sync_flags")));
		int vecGraphicsSyncFlags = androidx.appcompat.widget.SyncStatusCodes.fromStored(cursor.getInt(cursor.getColumnIndex("vec_graphics_sync_flags")));
		boolean imageCacheGenerated = CursorUtils.readBoolean(cursor, "image_cache_generated");
		boolean deleted = CursorUtils.readBoolean(cursor, "deleted");
		String nimbusId = cursor.getString(cursor.getColumnIndex("nimbus_id"));
		int nimbusVersion = cursor.getInt(cursor.getColumnIndex("nimbus_version"));
		Page page = new Page(id, book);
		page.syncIdLegacy = syncId;
		page.vectorsSyncId = vectorsSyncId;
		page.lastModified = lastModified;
		page.flags = flags;
		page.syncStatus = syncFlags;
		page.vecGraphicsSyncFlags = vecGraphicsSyncFlags;
		page.number = indexInBook;
		page.thumbUri = thumbUri;
		page.snapshotUri = snapshotUri;
		page.legacyImageUri = legacyImageUri;
		page.vectorGraphicsUri = vectorGraphicsUri;
		page.rasterGraphicsUri = rasterGraphicsUri;
		page.imageCacheGenerated = imageCacheGenerated;
		page.deleted = deleted;
		page.nimbusId = nimbusId;
		page.nimbusVersion = nimbusVersion;
		// The stored center must match COORDINATE_PATTERN, with groups 1 and 2 parsed as x and y.
		// Any other string throws, which inside a DbTask rolls the transaction back and reports
		// failure.
		if (layerCenter != null) {
			Matcher matcher = CursorUtils.COORDINATE_PATTERN.matcher(layerCenter);
			if (!matcher.matches()) {
				throw new IllegalArgumentException("Invalid rect string: '" + layerCenter + "'");
			}
			float centerX = Float.parseFloat(matcher.group(1));
			float centerY = Float.parseFloat(matcher.group(2));
			page.imageLayerCenter = new PointF(centerX, centerY);
		}
		Cursor imageCursor = database.query("page_image", null, "page_id=?", new String[]{Long.toString(id)}, null, null, "z_order");
		try {
			while (imageCursor.moveToNext()) {
				page.addImage(readImage(imageCursor, page));
			}
		} catch (Throwable th) {
			try {
				imageCursor.close();
			} catch (Throwable th2) {
				th.addSuppressed(th2);
			}
			throw th;
		}
		imageCursor.close();
		return page;
	}

	@Override
	public final boolean updateBookRecordSync(Notebook notebook) {
		BlockingResult<Object> result = new BlockingResult<>();
		return runBlocking(new UpdateBookRecordTask(this, result, notebook), result);
	}

	public final void deleteTemporaryFileRecords(List<Uri> list) {
		if (list != null && !list.isEmpty()) {
			// Each URI becomes a ? placeholder with its string as an argument, so no URI text
			// enters the SQL. Example: two URIs give "file_uri IN ( ?, ?) " with two arguments.
			StringBuilder builder = new StringBuilder("file_uri IN ( ");
			String[] selectionArgs = new String[list.size()];
			int index = 0;
			for (Uri fileUri : list) {
				builder.append("?");
				builder.append(", ");
				selectionArgs[index++] = fileUri.toString();
			}
			closeInClause(builder);
			database.delete("temporary_files", builder.toString(), selectionArgs);
		}
	}

	@Override
	public final boolean deletePagesSync(List<Page> pages) {
		BlockingResult<Object> result = new BlockingResult<>();
		return runBlocking(new DeletePagesTask(this, result, pages), result);
	}

	@Override
	public final void setDeleteMode(DeleteMode mode) {
		deleteMode = mode;
	}

	public final void writeBook(Notebook book, int saveMode, boolean fullValues, boolean asInsert) {
		// Writes the book's current page list.
		writeBook(book, saveMode, fullValues, asInsert, book.pages);
	}

	/**
	 * pages: the book's pages as they stood when the write was asked for; the screen may change the
	 * book's own list meanwhile.
	 */
	public final void writeBook(Notebook book, int saveMode, boolean fullValues, boolean asInsert, List<Page> pages) {
		Page currentPage;
		long currentPageId;
		// When pages are loaded, the id comes from the last viewed page object, which may still be
		// negative. Otherwise it comes from the stored lastViewedPageId.
		if (!book.pageCountCached && (currentPage = book.lastViewedPage) != null) {
			currentPageId = currentPage.id;
		} else {
			currentPageId = book.lastViewedPageId;
		}
		// A book pointing at a last viewed page needs a second row update after its pages, because
		// that page may only get its id in writePage.
		boolean needsUpdate = currentPageId != -1L || (!book.pageCountCached && book.lastViewedPage != null);
		if (book.id < 0L) {
			// A new book without a URI gets the base URI, and the directory for that URI is
			// created once the insert succeeds.
			if (book.imageUri == null) {
				book.imageUri = pathResolver.getBaseUri();
			}
			ContentValues values = PageUtils.pageToContentValues(book, true, fullValues);
			book.id = database.insert("book", null, values);
			pathResolver.toFile(book.imageUri).mkdirs();
			needsUpdate = true;
		} else {
			ContentValues values = PageUtils.pageToContentValues(book, asInsert, fullValues);
			database.update("book", values, "_id=?", new String[]{Long.toString(book.id)});
		}
		// save mode 0 is not a valid value
		if (saveMode == 0) {
			throw null;
		}
		// saveMode 1 stops after the book row; 2 writes page rows with saveMode 1, so no images; 3
		// or more writes images too.
		int mode = saveMode - 1;
		if (mode != 0) {
			if (mode == 1) {
				saveMode = 1;
			}
			if (pages != null && !pages.isEmpty()) {
				for (Page page : pages) {
					writePage(page, saveMode);
				}
			}
			if (needsUpdate) {
				// store the ids assigned to new pages
				ContentValues values = PageUtils.pageToContentValues(book, false, fullValues);
				database.update("book", values, "_id=?", new String[]{Long.toString(book.id)});
			}
		}
	}

	@Override
	public final void saveBookAsync(Notebook notebook, ResultCallback<Notebook> callback) {
		submitTask(new UpdateBookTask(this, callback, notebook, false, true), callback != null);
	}

	/**
	 * statusOnly writes just sync_status and returns early for a book at status 3, which also
	 * skips all its pages. Otherwise the sync id, nimbus fields and status are written. bookOnly
	 * stops before the pages.
	 */
	public final void writeBookSyncState(Notebook book, boolean bookOnly, boolean statusOnly) {
		ContentValues values;
		if (statusOnly) {
			int syncStatus = book.syncStatus;
			if (syncStatus == 3) {
				return;
			}
			values = new ContentValues();
			values.put("sync_status", Integer.valueOf(androidx.appcompat.widget.SyncStatusCodes.toStored(syncStatus)));
		} else {
			values = PageUtils.syncToContentValues(book.syncId, book.nimbusLastModified, book.syncStatus, book.nimbusId);
		}
		database.update("book", values, "_id=?", new String[]{Long.toString(book.id)});
		if (!bookOnly) {
			for (Page page : (ArrayList<Page>) book.pages) {
				writePageSyncState(page, false, statusOnly);
			}
		}
	}

	@Override
	public final void updateBookWithPagesAsync(Notebook notebook, ActionWrapper actionWrapper) {
		submitTask(new UpdateBookTask(this, actionWrapper, notebook, false, false), actionWrapper != null);
	}

	/**
	 * With statusOnly, a page whose syncStatus is 3 returns before its images are reached.
	 * sync_upload_snapshot is written only when true, so this branch never clears it, and
	 * vec_graphics_sync_flags is left alone when it is 3.
	 */
	public final void writePageSyncState(Page page, boolean pageOnly, boolean statusOnly) {
		ContentValues values;
		if (statusOnly) {
			if (page.syncStatus == 3) {
				return;
			}
			values = new ContentValues();
			values.put("sync_flags", Integer.valueOf(androidx.appcompat.widget.SyncStatusCodes.toStored(page.syncStatus)));
			boolean uploadSnapshot = page.uploadSnapshot;
			if (uploadSnapshot) {
				values.put("sync_upload_snapshot", Boolean.valueOf(uploadSnapshot));
			}
			int vecGraphicsSyncFlags = page.vecGraphicsSyncFlags;
			if (vecGraphicsSyncFlags != 3) {
				values.put("vec_graphics_sync_flags", Integer.valueOf(androidx.appcompat.widget.SyncStatusCodes.toStored(vecGraphicsSyncFlags)));
			}
		} else {
			values = PageValues.pageSyncValues(page.syncIdLegacy, page.vectorsSyncId, page.syncStatus, page.vecGraphicsSyncFlags, page.uploadSnapshot, page.nimbusId, page.nimbusVersion);
		}
		database.update("page", values, "_id=?", new String[]{Long.toString(page.id)});
		if (!pageOnly && page.hasImages()) {
			for (ImageItem image : (ArrayList<ImageItem>) page.images) {
				// Images marked deleted are skipped in both modes; with statusOnly, an image at
				// status 3 is skipped as well.
				if (!image.deleted) {
					ContentValues imageValues;
					if (statusOnly) {
						int syncStatus = image.syncStatus;
						if (syncStatus == 3) {
							continue;
						}
						imageValues = new ContentValues();
						imageValues.put("sync_status", Integer.valueOf(androidx.appcompat.widget.SyncStatusCodes.toStored(syncStatus)));
					} else {
						// The full mode writes the image's sync id next to its status.
						long syncId = image.syncId;
						int syncStatus = image.syncStatus;
						imageValues = new ContentValues();
						imageValues.put("sync_id", Long.valueOf(syncId));
						imageValues.put("sync_status", Integer.valueOf(androidx.appcompat.widget.SyncStatusCodes.toStored(syncStatus)));
					}
					database.update("page_image", imageValues, "_id=?", new String[]{Long.toString(image.pageImageId)});
				}
			}
		}
	}

	@Override
	public final boolean saveBookStateSync(Notebook notebook, boolean flag) {
		BlockingResult<Object> result = new BlockingResult<>();
		return runBlocking(new PageDeleteTask(this, result, notebook, flag), result);
	}

	public final void writePage(Page page, int saveMode) {
		// A layer center with no images left is dropped before the row is written.
		if (page.imageLayerCenter != null) {
			ArrayList images = page.images;
			if (images == null || images.isEmpty()) {
				page.imageLayerCenter = null;
			}
		}
		// A new page gets any missing file URIs from pathResolver while its id is still negative;
		// the insert's id then replaces that id.
		if (page.id < 0L) {
			if (page.snapshotUri == null) {
				page.snapshotUri = pathResolver.getSnapshotUri(page);
			}
			if (page.legacyImageUri == null) {
				page.legacyImageUri = pathResolver.getImageUri(page);
			}
			if (page.rasterGraphicsUri == null) {
				page.rasterGraphicsUri = pathResolver.getMaskUri(page);
			}
			if (page.thumbUri == null) {
				page.thumbUri = pathResolver.getThumbUri(page);
			}
			if (page.vectorGraphicsUri == null) {
				page.vectorGraphicsUri = pathResolver.getPageUri(page);
			}
			ContentValues values = PageValues.pageValues(page, true);
			page.id = database.insert("page", null, values);
		} else {
			ContentValues values = PageValues.pageValues(page, false);
			database.update("page", values, "_id=?", new String[]{Long.toString(page.id)});
		}
		// save mode 1 stores the page rows only
		if (saveMode != 1) {
			ArrayList images = page.images;
			if (images != null && !images.isEmpty()) {
				for (ImageItem image : (ArrayList<ImageItem>) images) {
					Context context = contextRef.get();
					// Without a live context images are skipped entirely and nothing is written for
					// them.
					if (context != null) {
						float imageScale = DeviceUtils.scaleFor(image.pageObject.book, DeviceUtils.isDexModeNoExternal(context));
						PointF position = image.position;
						float x = position.x;
						float y = position.y;
						// Uses the current canvas size (previousCanvas false), the same size
						// readImage converts with.
						PointF storedPosition = computeViewportOffset(resources, preferencesManager, x, y, imageScale, false);
						ImageItem storedImage = new ImageItem(image.pageObject, image.pageImageId, image);
						storedImage.imageUri = image.imageUri;
						storedImage.position = storedPosition;
						storedImage.scale = PageUtils.getEffectiveScale(image, DeviceUtils.isDexModeNoExternal(context));
						if (image.pageImageId < 0L) {
							// A URI is generated only for new images that lack one, from the image
							// and its extension.
							if (image.imageUri == null) {
								storedImage.imageUri = image.imageUri = pathResolver.getNamedUri(image, image.extension);
							}
							ContentValues values = ImageValues.toContentValues(storedImage, true);
							image.pageImageId = database.insert("page_image", null, values);
							continue;
						}
						ContentValues values = ImageValues.toContentValues(storedImage, false);
						database.update("page_image", values, "_id=?", new String[]{Long.toString(image.pageImageId)});
					}
				}
			}
		}
	}

	/**
	 * The copy is built on the calling thread, so later edits to the book do not reach the task.
	 * Only pages with syncStatus 1 are copied, and within them only images with syncStatus 1. A
	 * pending image on a page that is not pending is left out.
	 */
	@Override
	public final void savePendingSyncAsync(Notebook book, PageSaveCallback callback) {
		// copy only the pages and images that wait for sync
		Notebook pendingBook = new Notebook(book.id);
		pendingBook.syncStatus = book.syncStatus;
		pendingBook.syncId = book.syncId;
		for (Page page : (ArrayList<Page>) book.pages) {
			if (page.syncStatus == 1) {
				Page pendingPage = new Page(page.id, pendingBook);
				pendingPage.syncStatus = page.syncStatus;
				pendingPage.syncIdLegacy = page.syncIdLegacy;
				pendingPage.vecGraphicsSyncFlags = page.vecGraphicsSyncFlags;
				pendingPage.vectorsSyncId = page.vectorsSyncId;
				pendingPage.uploadSnapshot = page.uploadSnapshot;
				for (ImageItem image : (ArrayList<ImageItem>) page.images) {
					if (image.syncStatus == 1) {
						ImageItem pendingImage = new ImageItem(pendingPage, image.pageImageId);
						pendingImage.syncStatus = image.syncStatus;
						pendingImage.syncId = image.syncId;
						pendingImage.deleted = image.deleted;
						pendingPage.addImage(pendingImage);
					}
				}
				pendingBook.addPage(pendingPage);
			}
		}
		submitTask(new PageRecoverTask(this, callback, pendingBook), callback != null);
	}

	@Override
	public final boolean updatePageAndWait(Page page) {
		BlockingResult<Object> result = new BlockingResult<>();
		return runBlocking(new UpdatePageTask(this, result, page), result);
	}

	@Override
	public final void writeLibraryInBackground(NotebookList library) {
		submitTask(new SaveLibraryTask(this, null, library), false);
	}

	@Override
	public final void storeLibraryAsync(NotebookList library, ActionWrapper actionWrapper) {
		submitTask(new InsertLibraryTask(this, actionWrapper, library), actionWrapper != null);
	}

	@Override
	public final void clearPagesList(List list, ResultCallback callback) {
		// submitTask is told true, so a Handler is created even when callback is null.
		submitTask(new UpdatePagesTask(this, callback, list), true);
	}

	@Override
	public final boolean clearPagesSync(List<ImageItem> list) {
		BlockingResult<Object> result = new BlockingResult<>();
		return runBlocking(new UpdatePagesTask(this, result, list), result);
	}

	/**
	 * Runs on the calling thread. A null id returns null without a query; otherwise it returns the
	 * first match, with its pages loaded, deleted book and pages included.
	 */
	@Override
	public final Notebook getBookByNimbusId(String nimbusId) {
		Notebook book = null;
		if (nimbusId != null) {
			Cursor cursor = database.query("book", null, "nimbus_id=?", new String[]{nimbusId}, null, null, null);
			try {
				if (cursor.moveToFirst()) {
					book = readBook(cursor, false, true);
				}
			} catch (Throwable th) {
				try {
					cursor.close();
				} catch (Throwable th2) {
					th.addSuppressed(th2);
				}
				throw th;
			}
			cursor.close();
		}
		return book;
	}

	@Override
	public final ArrayList<Uri> getAllBooks() {
		ArrayList<Uri> list = new ArrayList<>();
		Cursor cursor = database.query(
				"temporary_files",
				new String[]{
						"file_uri"
				},
				null,
				null,
				null,
				null,
				null
				);
		try {
			while (cursor.moveToNext()) {
				list.add(CursorUtils.readUri(cursor, "file_uri"));
			}
		} catch (Throwable th) {
			try {
				cursor.close();
			} catch (Throwable th2) {
				th.addSuppressed(th2);
			}
			throw th;
		}
		cursor.close();
		return list;
	}

	/**
	 * Base for queued work. run opens a transaction, calls execute, and commits only if execute
	 * returns without throwing. It then reports the result and the success flag to the callback.
	 * Any Throwable is printed and not rethrown, so callers learn of a failure only through that
	 * flag.
	 */
	public abstract class DbTask<T> implements Runnable {
		/**
		 * Set by submitTask when the callback should run on a looper thread; when null, the
		 * callback runs on the worker.
		 */
		public Handler handler;
		public boolean success;
		public final ResultCallback<T> callback;
		/**
		 * Starts null and is bound to the owner's shared connection on the first run.
		 */
		public SQLiteDatabase database;

		public DbTask(ResultCallback<T> callback) {
			this.callback = callback;
			this.database = null;
		}

		@Override
		public final void run() {
			this.success = false;
			// Carries execute's result to the callback, which may run on another thread; the
			// synchronized blocks publish it between the threads.
			ValueHolder<T> value = new ValueHolder<>();
			if (database == null) {
				BookDatabase owner = BookDatabase.this;
				if (owner.database == null) {
					owner.database = owner.helper.getWritableDatabase();
				}
				database = BookDatabase.this.database;
			}
			database.beginTransaction();
			try {
				T t = execute();
				synchronized (value) {
					value.value = t;
				}
				// This is reached only when execute returned normally; after a throw,
				// endTransaction rolls the work back.
				database.setTransactionSuccessful();
				success = true;
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				database.endTransaction();
			}
			// send result to receiver
			if (callback != null) {
				if (handler != null) {
					// deliver on the handler's looper
					handler.post(() -> {
						T t;
						synchronized (value) {
							t = value.value;
						}
						callback.onResult(t, success);
					});
				} else {
					T t;
					synchronized (value) {
						t = value.value;
					}
					callback.onResult(t, success);
				}
			}
		}

		/**
		 * Runs on the worker inside the open transaction; its return value becomes the callback's
		 * result.
		 */
		public abstract T execute();
	}

	/**
	 * Records one outcome and releases the waiter in runBlocking. The fields are read only after
	 * await returns, and the latch orders those reads after the writes in onResult.
	 */
	public static final class BlockingResult<T> implements ResultCallback<T> {

		public T result;
		public final CountDownLatch latch = new CountDownLatch(1);
		public boolean succeeded = false;

		@Override
		public final void onResult(T result, boolean succeeded) {
			this.succeeded = succeeded;
			this.result = result;
			this.latch.countDown();
		}
	}
}
