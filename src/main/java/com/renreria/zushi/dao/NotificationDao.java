/*
 * Keeps pending sync notifications in three tables of the sync database. notification_details
 * holds one row per notification with its creation time. notification_updated_document and
 * notification_conflicted_document hold document, page and element rows keyed by notification_id.
 * When a conflict is recorded for a document, its update rows are first moved into the conflict
 * table, along with page and element rows whose action is 2;
 * moveDocumentConflictNotificationToUpdate moves conflict rows back. Methods that take a db
 * argument use the caller's helper without calling initDB, while the others get the helper
 * singleton from the stored context and call initDB first.
 */
package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.entity.NotificationEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;

import java.util.ArrayList;

/**
 * Holds no per-call state besides the context, so all methods act only on the database through the
 * helper singletons.
 */
public class NotificationDao {

    /**
     * Created on the first getInstance call and reused afterwards, so the context from that first
     * call serves every later caller.
     */
    private static NotificationDao notificationDao;
    private static final String TAG = "InkSpace-NotificationDao";
    /**
     * Used to obtain the InkSpaceSyncDBHelper singleton and the PageDao and ElementDao instances.
     */
    private Context context;

    /**
     * get NotificationDao instance
     *
     * @param context
     * @return notificationDao instance
     */
    public static NotificationDao getInstance(Context context) {
        // Later calls with a different context still return the instance built with the first one.
        if (notificationDao == null) {
            notificationDao = new NotificationDao(context);
        }
        return notificationDao;
    }

    private NotificationDao(Context context) {
        this.context = context;
    }

    /**
     * insert conflict NotificationEntity into
     * NOTIFICATION_CONFLICTED_DOCUMENT table in database
     *
     * @param db
     * @param contentValue
     * @return current rowId
     * @throws CloudError
     */
    public int addConflictNotification(InkSpaceSyncDBHelper db, ContentValues contentValue) throws CloudError {
        //before adding the new conflict notification, move the pending update notifications of the same document to the conflict table
        moveUpdateNotificationToConflict(db, (int) contentValue.get("document_id"));
        /* Add the document to conflict notification table. */
        return (int) db.getDB().insert("notification_conflicted_document", "", contentValue);
    }

    /**
     * insert  NotificationEntity into NOTIFICATION_UPDATED_DOCUMENT table in database
     *
     * @param db
     * @param contentValue
     * @return current rowId
     * @throws CloudError
     */
    public int addUpdateNotification(InkSpaceSyncDBHelper db, ContentValues contentValue) throws CloudError {

        /* Add the document to the update notification table. */
        return (int) db.getDB().insert("notification_updated_document", "", contentValue);
    }

    /**
     * Clear the pending notifications up to the given notification id
     * @param notificationId
     * @throws CloudError
     */
    public void clearPendingNotification(String notificationId) throws CloudError {
        // Stays null if the query is never reached, so the finally block may receive a null
        // cursor.
        Cursor   		cursor  = null;
        InkSpaceSyncDBHelper db 		= InkSpaceSyncDBHelper.getInstance(context);
        // If the database cannot be initialised the method returns without deleting anything and
        // without raising an error.
        if (db.initDB()) {
            try {
                // All three deletes run in one transaction, so they are committed together or
                // rolled back together.
                db.getDB().beginTransactionNonExclusive();
                // Counts notification_details rows with exactly this id, so deleting only goes
                // ahead for an existing notification.
                cursor = db.getDB().query("notification_details", new String[]{"count(*)"}, "id = ?", new String[]{notificationId}, null, null, null, null);
                // A count(*) query yields one row, so this branch mainly guards against a null
                // cursor.
                if (cursor == null || !cursor.moveToFirst()) {
                    throw com.renreria.zushi.api.CloudError.INVALID_NOTIFICATION_ID;
                } else {
                    int matchCount = cursor.getInt(0);
                    if (matchCount > 0) {
                        // Removes update and conflict rows of every notification up to and
                        // including the given id; for id 7, rows tagged 1 through 7 go.
                        InkLog.i(TAG, "Deleted rows from Table.NOTIFICATION_UPDATED_DOCUMENT :: " + db.getDB().delete("notification_updated_document", "notification_id <= ? ", new String[]{notificationId}));
                        InkLog.i(TAG, "Deleted rows from Table.NOTIFICATION_CONFLICTED_DOCUMENT :: " + db.getDB().delete("notification_conflicted_document", "notification_id <= ? ", new String[]{notificationId}));
                        // Uses a strict less-than, so for id 7 details rows 1 through 6 are
                        // deleted and row 7 itself remains.
                        InkLog.i(TAG, "Deleted rows from Table.NOTIFICATION_DETAILS :: " + db.getDB().delete("notification_details", "id < ? ", new String[]{notificationId}));
                    } else {
                        throw com.renreria.zushi.api.CloudError.INVALID_NOTIFICATION_ID;
                    }
                }
                // Reached only when no exception was thrown; without this call endTransaction
                // rolls the deletes back.
                db.getDB().setTransactionSuccessful();
            } catch (CloudError e) {
                // CloudError passes through unchanged while any other exception becomes
                // INTERNAL_ERROR; in both cases the transaction ends unmarked, so nothing is
                // deleted.
                throw e;
            } catch (Exception e) {
                throw com.renreria.zushi.api.CloudError.INTERNAL_ERROR;
            } finally {
                // Guards endTransaction so it is called only while a transaction is actually open.
                if (db.getDB().inTransaction()) {
                    db.getDB().endTransaction();
                }
                // Runs after the transaction has ended, on both the success and the failure path.
                InkSpaceDBHelper.closeCursor(cursor);
            }
        }
    }

    /**
     * insert a new notification with the current time into NOTIFICATION_DETAILS table in database
     *
     * @param db
     * @return current rowId
     * @throws CloudError
     */
    public int createNotification(InkSpaceSyncDBHelper db) throws CloudError {

        // Only the timestamp is set, so the id comes from the table's row id.
        ContentValues cv = new ContentValues();
        cv.put("notification_time", System.currentTimeMillis());
        // SQLiteDatabase.insert returns -1 on failure, which the cast keeps as -1 and the caller
        // receives unchanged.
        int rowId = (int) db.getDB().insert("notification_details", "", cv);
        // Any positive row id counts as success; -1 falls to the failure log.
        if (rowId > 0) {
            InkLog.i(TAG, "Successfully created a notification");
        } else {
            InkLog.i(TAG, "Failed to create a notification");
        }
        return rowId;
    }

    /**
     * delete all notifications,
     * deleted  updateNotification,
     * conflictNotification,Notification
     *
     * @throws CloudError
     */
    public void deleteAllNotifications() throws CloudError {
        // Any exception from initDB or the deletes is reported as INTERNAL_ERROR.
        try {
            InkSpaceSyncDBHelper db = InkSpaceSyncDBHelper.getInstance(context);
            // When the database cannot be initialised nothing is deleted and no error is raised.
            if (db.initDB()) {
                InkLog.i(TAG, "Deleting all notifications");
                // A null where clause deletes every row, and delete returns the number removed,
                // which is logged.
                InkLog.i(TAG, "Deleted #" + db.getDB().delete("notification_updated_document", null, null) + " records from NOTIFICATION_UPDATED_DOCUMENT");
                InkLog.i(TAG, "Deleted #" + db.getDB().delete("notification_conflicted_document", null, null) + " records from NOTIFICATION_CONFLICTED_DOCUMENT");
                // The details table is emptied after the two tables whose rows refer to its ids.
                InkLog.i(TAG, "Deleted #" + db.getDB().delete("notification_details", null, null) + " records from NOTIFICATION_DETAILS");
            }
        } catch (Exception e) {
            throw  CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * delete the update and conflict notifications of a document
     *
     * @param db
     * @param document_id
     * @throws CloudError
     */
    public void deletePendingDocumentNotifications(
            InkSpaceSyncDBHelper db, int document_id) throws CloudError {

        // Clears both child tables for one document, whatever notification the rows belong to.
        try {
            InkLog.i(TAG, "Deleting pending notifications of document @ID : " + document_id
                          + " after resolving conflict");

            // The document id is bound as a string argument rather than concatenated into the SQL.
            InkLog.i(TAG, "Deleted rows from Table.NOTIFICATION_UPDATED_DOCUMENT :: " + db.getDB().delete("notification_updated_document", "document_id = ? ", new String[]{String.valueOf(document_id)}));

            InkLog.i(TAG, "Deleted rows from Table.NOTIFICATION_CONFLICTED_DOCUMENT :: " + db.getDB().delete("notification_conflicted_document", "document_id = ? ", new String[]{String.valueOf(document_id)}));
        }catch (Exception e) {
            throw  CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * delete the conflict notifications of a page
     *
     * @param db
     * @param page_id
     * @throws CloudError
     */
    public void deletePendingPageNotifications(
            InkSpaceSyncDBHelper db, int page_id) throws CloudError {

        try {
            InkLog.i(TAG, "Deleting pending updates of page @ID : " + page_id
                          + " after resolving conflict");

            // Only conflict rows are matched by page_id; update rows for the page are left as they
            // are.
            InkLog.i(TAG, "Deleted rows from Table.NOTIFICATION_CONFLICTED_DOCUMENT :: " + db.getDB().delete("notification_conflicted_document", "page_id = ? ", new String[]{String.valueOf(page_id)}));
        } catch (Exception e) {
            throw  CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * retrieves conflicted notifications with the corresponding notificationId
     *
     * @param notificationId
     * @return conflictedNotifications
     * @throws CloudError
     */
    public ArrayList<NotificationEntity> getConflictNotification(int notificationId) throws CloudError {

        // Returned empty when the notification has no conflict rows.
        ArrayList<NotificationEntity> conflictedNotifications = new ArrayList<NotificationEntity>();
        // Unlike the methods taking a db argument, this one initialises the helper itself and
        // fails with INTERNAL_ERROR if that is not possible.
        InkSpaceSyncDBHelper          db 			 = InkSpaceSyncDBHelper.getInstance(context);
        if (!db.initDB()) {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw  com.renreria.zushi.api.CloudError.INTERNAL_ERROR;
        }

        /* Retrieve all the conflict notification entities from the table. */
        String sql = "select * from notification_conflicted_document where notification_id=" + notificationId;
        // notificationId is an int, so the concatenated SQL holds a plain numeric literal.
        Cursor cursor = db.getDB().rawQuery(sql, null);

        // The do-while reads a row before testing, so it is only entered when the cursor has rows.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                NotificationEntity entity = new NotificationEntity();
                // The entity copies its fields from the cursor's current row.
                entity.createConflictNotificationEntity(cursor);
                conflictedNotifications.add(entity);
            } while (cursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(cursor);
        return conflictedNotifications;
    }

	/**
	 * retrieves conflicted notifications of all the given notification ids
	 *
	 * @param notificationIds
	 * @return conflictDocuments
	 * @throws CloudError
	 */
	public ArrayList<NotificationEntity> getPendingConflictNotification(ArrayList<Integer> notificationIds) throws CloudError {
		// One entity per conflict row whose notification id is in the given list.
		ArrayList<NotificationEntity> conflictDocuments = new ArrayList<NotificationEntity>();
		InkSpaceSyncDBHelper db = InkSpaceSyncDBHelper.getInstance(context);
		if (!db.initDB()) {
			InkLog.e(TAG, "Failed to initiate sync-database connection.");
			throw com.renreria.zushi.api.CloudError.INTERNAL_ERROR;
		}

		StringBuilder query = new StringBuilder();
		query.append("select *").append(" from ").append("notification_conflicted_document");
		String whereClause = "";
		// Builds a comma-separated list; for ids [3, 5, 8] the clause becomes "3,5,8".
		for(int i = 0; i< notificationIds.size() ; i++) {
			whereClause += new StringBuilder().append(notificationIds.get(i)).toString();
			if(i+1 < notificationIds.size())   // Not the last element
				whereClause = whereClause.concat(",");
		}
		// The example gives "where notification_id in(3,5,8)"; an empty list gives "in()", which
		// SQLite accepts and which matches no rows.
		query.append(" where notification_id in(" + whereClause + ")");
		Cursor cursor = db.getDB().rawQuery(query.toString(), null);
		// Skips the loop when nothing matched, since the do-while would otherwise read a missing
		// row.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				NotificationEntity entity = new NotificationEntity();
				entity.createConflictNotificationEntity(cursor);
				conflictDocuments.add(entity);
			} while (cursor.moveToNext());
		}
		InkSpaceDBHelper.closeCursor(cursor);
		return conflictDocuments;
	}

	/**
	 * retrieves the ids of all the stored notifications
	 *
	 * @return notificationIds
	 * @throws CloudError
	 */
	public ArrayList<Integer> getPendingNotificationIds() throws CloudError {
		// Returned empty when notification_details has no rows.
		ArrayList<Integer> notificationIds = new ArrayList<Integer>();
		InkSpaceSyncDBHelper db = InkSpaceSyncDBHelper.getInstance(context);
		if (!db.initDB()) {
			InkLog.e(TAG, "Failed to initiate sync-database connection.");
			throw com.renreria.zushi.api.CloudError.INTERNAL_ERROR;
		}
		Cursor cursor = null;
		try {
			// No ordering is requested, so the ids come back in whatever order SQLite returns
			// them.
			cursor = db.getDB().query("notification_details", new String[]{"id"}, null, null, null, null,null,null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					// Column 0 is the single requested column, id.
					int notificationId = cursor.getInt(0);
					notificationIds.add(notificationId);
				} while (cursor.moveToNext());
			}
		} finally {
			// The finally block closes the cursor even if reading a row throws.
			InkSpaceDBHelper.closeCursor(cursor);
		}
		return notificationIds;
	}

	/**
	 * retrieves update notifications of all the given notification ids
	 *
	 * @param notificationIds
	 * @return updatedDocuments
	 * @throws CloudError
	 */
	public ArrayList<NotificationEntity> getPendingUpdateNotification(ArrayList<Integer> notificationIds) throws CloudError {
		// Same pattern as getPendingConflictNotification, but reads the update table and builds
		// update entities.
		ArrayList<NotificationEntity> updatedDocuments = new ArrayList<NotificationEntity>();
		InkSpaceSyncDBHelper db = InkSpaceSyncDBHelper.getInstance(context);
		if (!db.initDB()) {
			InkLog.e(TAG, "Failed to initiate sync-database connection.");
			throw com.renreria.zushi.api.CloudError.INTERNAL_ERROR;
		}

		StringBuilder query = new StringBuilder();
		query.append("select *").append(" from ").append("notification_updated_document");
		String whereClause = "";
		for(int i = 0; i< notificationIds.size() ; i++) {
			// Ids are appended as numbers; for [4, 9] the list becomes "4,9".
			whereClause += new StringBuilder().append(notificationIds.get(i)).toString();
			if(i+1 < notificationIds.size())   // Not the last element
				whereClause = whereClause.concat(",");
		}
		// Placed inside an IN clause, so an empty list matches no rows.
		query.append(" where notification_id in(" + whereClause + ")");
		Cursor cursor = db.getDB().rawQuery(query.toString(), null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				NotificationEntity entity = new NotificationEntity();
				// Filled through the update variant, which reads the update table's column layout.
				entity.createUpdateNotificationEntity(cursor);
				updatedDocuments.add(entity);
			} while (cursor.moveToNext());
		}
		InkSpaceDBHelper.closeCursor(cursor);
		return updatedDocuments;
	}

    /**
     * retrieves update notifications with the corresponding notificationId
     *
     * @param notificationId
     * @return updatedNotifications
     * @throws CloudError
     */
    public ArrayList<NotificationEntity> getUpdateNotification(int notificationId) throws CloudError {

        // Returned empty when the notification has no update rows.
        ArrayList<NotificationEntity> updatedNotifications = new ArrayList<NotificationEntity>();
        InkSpaceSyncDBHelper          db 			 = InkSpaceSyncDBHelper.getInstance(context);
        if (!db.initDB()) {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw com.renreria.zushi.api.CloudError.INTERNAL_ERROR;
        }

        /* Retrieve all the update notification entities from the table. */
        String sql = "select * from notification_updated_document where notification_id=" + notificationId;
        // The int id is concatenated as a numeric literal into the select.
        Cursor cursor = db.getDB().rawQuery(sql, null);

        // Guards the do-while so no row is read from an empty cursor.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                NotificationEntity entity = new NotificationEntity();
                entity.createUpdateNotificationEntity(cursor);
                updatedNotifications.add(entity);
            } while (cursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(cursor);
        return updatedNotifications;
    }

	/**
	 * checks whether the document has conflict notifications
	 *
	 * @param documentId
	 * @return true if at least one conflict notification exists
	 * @throws CloudError
	 */
	public boolean hasPendingConflictUpdates(int documentId) throws CloudError {
		// Answers with a count rather than loading the rows.
		Cursor cursor = null;
		boolean result = false;
		InkSpaceSyncDBHelper db = InkSpaceSyncDBHelper.getInstance(context);
		if (!db.initDB()) {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw com.renreria.zushi.api.CloudError.INTERNAL_ERROR;
        }
		// count(*) returns a single row holding the number of conflict rows for the document.
		cursor = db.getDB().query("notification_conflicted_document",
                new String[]{ "count(*)" },
				"document_id = ?",
				new String[]{ String.valueOf(documentId) },
				null, null, null,null);
		// The count row is always present, so the real test is the count value below.
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			int matchCount = cursor.getInt(0);
			// A count of 0 gives false and any positive count gives true, e.g. 3 matching rows
			// give true.
			result = (matchCount <= 0) ? false : true;
		}
		InkSpaceDBHelper.closeCursor(cursor);
		return result;
	}

	/**
	 * checks whether the document has update notifications
	 *
	 * @param documentId
	 * @return true if at least one update notification exists
	 * @throws CloudError
	 */
	public boolean hasPendingUpdates(int documentId) throws CloudError {
		// Same check as hasPendingConflictUpdates, applied to the update table.
		Cursor cursor = null;
		boolean result = false;
		InkSpaceSyncDBHelper db = InkSpaceSyncDBHelper.getInstance(context);
		if (!db.initDB()) {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw com.renreria.zushi.api.CloudError.INTERNAL_ERROR;
        }
		// Counts update rows for the document, with the id passed as a bound argument.
		cursor = db.getDB().query("notification_updated_document",
                new String[]{ "count(*)" },
				"document_id = ?",
				new String[]{ String.valueOf(documentId) },
				null, null, null,null);
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			int matchCount = cursor.getInt(0);
			// True as soon as one update row exists for the document.
			result = (matchCount <= 0) ? false : true;
		}
		InkSpaceDBHelper.closeCursor(cursor);
		return result;
	}

    /**
     * copy the conflict notifications of a document back to the updated_document table,
     * skipping those whose page or element action is 3 or 5, and then delete all
     * conflict notifications of the document from the conflicted_document table
     *
     * @param db
     * @param document_id
     * @throws CloudError
     */
    public void moveDocumentConflictNotificationToUpdate(InkSpaceSyncDBHelper db, int document_id) throws CloudError {
        /* Copy document notification */
        String sql = "select * from notification_conflicted_document where document_id=" + document_id;
        // Reads every conflict row of the document, whichever notification it belongs to.
        Cursor cursor = db.getDB().rawQuery(sql, null);

        // When the document has no conflict rows, nothing is copied or deleted.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                NotificationEntity entity = new NotificationEntity();
                entity.createConflictNotificationEntity(cursor);
                // A row is copied only if neither its page action nor its element action is 3 or
                // 5; a row with page action 3 is not copied.
                if (entity.getPageAction() != 3 &&
                        entity.getPageAction() != 5 &&
                        entity.getElementAction() != 3 &&
                        entity.getElementAction() != 5) {
                    ContentValues contentValue = new ContentValues();
                    // The original notification id is kept, so the moved row still matches
                    // clearPendingNotification and the per-id lookups.
                    contentValue.put("notification_id", entity.getNotificationId());
                    contentValue.put("document_id", entity.getDocumentId());
                    contentValue.put("document_action", entity.getDocumentAction());
                    // Only the update-status columns are written; no conflict-status columns go
                    // into the update table.
                    contentValue.put("document_details_update_status", entity.getDocumentDetailsUpdateStatus());
                    contentValue.put("page_id", entity.getPageId());
                    contentValue.put("page_action ", entity.getPageAction());
                    contentValue.put("page_details_update_status", entity.getPageDetailsUpdateStatus());
                    contentValue.put("element_id", entity.getElementId());
                    contentValue.put("element_action", entity.getElementAction());
                    // The insert result is not checked, so a failed insert is not reported.
                    db.getDB().insert("notification_updated_document", "", contentValue);
                }
            } while (cursor.moveToNext());

            // getCount includes rows skipped by the action filter, so this number can exceed the
            // rows actually inserted.
            InkLog.d(TAG, "Copied rows from Table.NOTIFICATION_CONFLICTED_DOCUMENT :::: " + cursor.getCount());
            // Deletes every conflict row of the document, including those skipped above, so those
            // rows exist in neither table afterwards.
            InkLog.d(TAG, "Deleted rows from Table.NOTIFICATION_UPDATED_DOCUMENT :::: " + db.getDB().delete("notification_conflicted_document", "document_id= ?", new String[]{String.valueOf(document_id)}));
        }
        InkSpaceDBHelper.closeCursor(cursor);
    }

    /**
     * move update notification of document into conflict table
     *
     * @param db
     * @param document_id
     * @throws com.renreria.zushi.api.CloudError
     */
    public void moveUpdateNotificationToConflict(InkSpaceSyncDBHelper db, int document_id) throws CloudError {
        /* Copy document notification */
        String sql = "select * from notification_updated_document where document_id=" + document_id;
        // Reads every update row of the document across all notifications.
        Cursor cursor = db.getDB().rawQuery(sql, null);
        // The try/finally closes the cursor even if an insert or a page or element move throws.
        try {

        // The copy loop and the delete both run only when the document has update rows.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                NotificationEntity entity = new NotificationEntity();
                entity.createUpdateNotificationEntity(cursor);
                ContentValues contentValue = new ContentValues();
                // The notification id is kept, so the conflict row still belongs to its original
                // notification.
                contentValue.put("notification_id", entity.getNotificationId());
                contentValue.put("document_id", entity.getDocumentId());
                contentValue.put("document_action", entity.getDocumentAction());
                contentValue.put("document_details_update_status", entity.getDocumentDetailsUpdateStatus());
                // Each moved row starts with both conflict-status columns set to 0.
                contentValue.put("document_details_conflict_status", (byte) 0);
                contentValue.put("page_id", entity.getPageId());
                contentValue.put("page_action ", entity.getPageAction());
                contentValue.put("page_details_update_status", entity.getPageDetailsUpdateStatus());
                contentValue.put("page_details_conflict_status", (byte) 0);
                contentValue.put("element_id", entity.getElementId());
                contentValue.put("element_action", entity.getElementAction());
                db.getDB().insert("notification_conflicted_document", "", contentValue);
                // A page action of 2 also moves the page itself from its base table into its
                // conflict table through PageDao, using the same db.
                if(entity.getPageAction() == 2) {
                	InkLog.i(TAG, "Moving page id@:"+entity.getPageId() + " from base table to conflict table");
                	PageDao.getInstance(context).movePageFromBaseToConflictTable(db, entity.getPageId());
                }
                // Checked independently of the page action, so one row can move both a page and an
                // element.
                if(entity.getElementAction() == 2) {
                	InkLog.i(TAG, "Moving element id@:"+entity.getElementId() + " from base table to conflict table");
                	// The element move goes through ElementDao with the caller's db, like the page
                	// move.
                	ElementDao.getInstance(context).moveElementFromBaseToConflictTable(db, entity.getElementId());
                }

            } while (cursor.moveToNext());

            // Counts every update row that was read, and each of them was copied to the conflict
            // table.
            InkLog.d(TAG, "Copied rows from Table.NOTIFICATION_UPDATED_DOCUMENT :::: " + cursor.getCount());
            // Removing the document's update rows afterwards means its pending changes remain only
            // in the conflict table.
            InkLog.d(TAG, "Deleted rows from Table.NOTIFICATION_UPDATED_DOCUMENT :::: " + db.getDB().delete("notification_updated_document", "document_id= ?", new String[]{String.valueOf(document_id)}));
        }
        } finally {
            InkSpaceDBHelper.closeCursor(cursor);
        }
    }
}
