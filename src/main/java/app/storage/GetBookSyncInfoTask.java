/*
 * Reads a book's nimbus id, nimbus last-modified time and sync status with one query inside a
 * DbTask. It returns them as a NimbusBook, or null when no book row has the id.
 */
package app.storage;

import android.database.Cursor;

import app.ink.NimbusBook;

public final class GetBookSyncInfoTask extends BookDatabase.DbTask {
	public final BookDatabase owner;
	public final long bookId;

	public GetBookSyncInfoTask(BookDatabase owner, BookDatabase.BlockingResult callback, long bookId) {
		owner.super(callback);
		this.owner = owner;
		this.bookId = bookId;
	}

	@Override
	public final Object execute() {
		String[] columns = new String[]{"nimbus_id", "nimbus_last_modified", "sync_status"};
		String[] selectionArgs = new String[]{Long.toString(this.bookId)};
		Cursor cursor = this.owner.database.query("book", columns, "_id=?", selectionArgs, null, null, null);

		NimbusBook book = null;
		try {
			if (cursor.moveToFirst()) {
				// The columns are read by position, so their order in the columns array above must
				// match these indexes; the status goes through fromStored.
				String nimbusId = cursor.getString(0);
				long nimbusLastModified = cursor.getLong(1);
				int syncStatus = androidx.appcompat.widget.SyncStatusCodes.fromStored(cursor.getInt(2));
				book = new NimbusBook(this.bookId, nimbusLastModified, syncStatus, nimbusId);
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
		return book;
	}
}
