/*
 * Resets the sync bookkeeping of the whole database as one database task. Every book, page and
 * page_image row gets a sync id of -1 and a status built from code 1, and every queued
 * sync_request row is deleted. The task returns null, so a caller waiting on the blocking result
 * gets no value.
 */
package app.storage;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.pageutil.PageValues;
import app.pageutil.PageUtils;

public final class ClearSyncStateTask extends BookDatabase.DbTask {
    public final BookDatabase db;

    public ClearSyncStateTask(BookDatabase db, BookDatabase.BlockingResult blockingResult) {
        db.super(blockingResult);
        this.db = db;
    }

    @Override // app.storage.BookDatabase.DbTask
    public final Object execute() {
        // The null where clause and arguments make this update touch every row of the table; the
        // page update below works the same way.
        this.db.database.update("book", PageUtils.syncToContentValues(-1L, 0L, 1, null), null, null);
        this.db.database.update("page", PageValues.pageSyncValues(-1L, -1L, 1, 1, true, null, 0), null, null);
        SQLiteDatabase database = this.db.database;
        ContentValues contentValues = new ContentValues();
        contentValues.put("sync_id", Long.valueOf(-1L));
        // The status is written in its converted stored form, not as the raw code 1.
        contentValues.put("sync_status", Integer.valueOf(androidx.appcompat.widget.SyncStatusCodes.toStored(1)));
        database.update("page_image", contentValues, null, null);
        // A null where clause deletes every queued sync request.
        this.db.database.delete("sync_request", null, null);
        return null;
    }
}
