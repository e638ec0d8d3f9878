/*
 * Reads a page's nimbus id, nimbus version and stored sync flags with one query inside a DbTask.
 * It returns them as a NimbusPage, or null when no page row has the id.
 */
package app.storage;

import android.database.Cursor;

import app.ink.NimbusPage;

public final class GetPageSyncInfoTask extends BookDatabase.DbTask {
	public final BookDatabase owner;
	public final long pageId;

	public GetPageSyncInfoTask(BookDatabase owner, BookDatabase.BlockingResult callback, long pageId) {
		owner.super(callback);
		this.owner = owner;
		this.pageId = pageId;
	}

	@Override
	public final Object execute() {
		String[] columns = new String[]{"nimbus_id", "nimbus_version", "sync_flags"};
		String[] selectionArgs = new String[]{Long.toString(this.pageId)};
		Cursor cursor = this.owner.database.query("page", columns, "_id=?", selectionArgs, null, null, null);

		NimbusPage page = null;
		try {
			if (cursor.moveToFirst()) {
				// Indexes 0 to 2 follow the columns array, and sync_flags is converted with
				// fromStored before it reaches NimbusPage.
				String nimbusId = cursor.getString(0);
				int nimbusVersion = cursor.getInt(1);
				int syncFlags = androidx.appcompat.widget.SyncStatusCodes.fromStored(cursor.getInt(2));
				page = new NimbusPage(this.pageId, nimbusId, nimbusVersion, syncFlags);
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
		return page;
	}
}
