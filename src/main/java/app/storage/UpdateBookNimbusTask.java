/*
 * Writes a NimbusBook's sync status to its book row, plus its nimbus id and last-modified time
 * when statusOnly is false, inside one DbTask transaction.
 */
package app.storage;

import android.content.ContentValues;

import app.ink.NimbusBook;

public final class UpdateBookNimbusTask extends BookDatabase.DbTask {
	public final BookDatabase owner;
	public final NimbusBook book;
	public final boolean statusOnly;

	public UpdateBookNimbusTask(BookDatabase owner, BookDatabase.BlockingResult callback, NimbusBook book, boolean statusOnly) {
		owner.super(callback);
		this.owner = owner;
		this.book = book;
		this.statusOnly = statusOnly;
	}

	@Override
	public final Object execute() {
		NimbusBook nimbusBook = this.book;
		boolean onlyStatus = this.statusOnly;
		ContentValues values = new ContentValues();
		// The status is always written, converted with toStored; an id with no matching row
		// updates nothing and still reports success.
		values.put("sync_status", Integer.valueOf(androidx.appcompat.widget.SyncStatusCodes.toStored(nimbusBook.syncStatus)));

		if (!onlyStatus) {
			values.put("nimbus_id", nimbusBook.nimbusId);
			values.put("nimbus_last_modified", Long.valueOf(nimbusBook.nimbusLastModified));
		}

		String[] selectionArgs = new String[]{Long.toString(this.book.id)};
		this.owner.database.update("book", values, "_id=?", selectionArgs);
		return null;
	}
}
