/*
 * Keeps a record of one pending request in the local "request_details" table through a lazily
 * created singleton. Because insertToPendingRequests clears the table before inserting, the table
 * normally holds at most one row, which getPendingRequestId and isPendingRequestsAvailable then
 * read. Every method logs and swallows exceptions, so callers see null, false or no effect instead
 * of an error.
 */
package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;

/**
 * Misc methods to handle local DB operations
 */
public class MiscDao {

    private static final String TAG = "InkSpace-MiscDao";
    private static MiscDao miscDao = null;

    /**
     * Get the singleton MiscDao instance for this application.
     *
     * @return instance
     */
    public static MiscDao getInstance() {
        // if instance is null, initialize
        if (miscDao == null) {
            miscDao = new MiscDao();
        }
        return miscDao;
    }

    private MiscDao() {

    }

    /**
     * Removes every row, but only when initDB reports the database is ready; the log line records
     * how many rows delete returned.
     */
    public void deletePendingRequests() {
        try {
            InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            if (dbHelper.initDB()) {
                InkLog.i(TAG, "deletePendingRequests() : #" + dbHelper.getDB().delete("request_details", null, null));
            }
        } catch (Exception e) {
            InkLog.printStackTrace(e);
        }
    }

    /**
     * Returns column index 0 of the first row, so the result depends on the table's column order,
     * not on the column name; null when the table is empty or the query fails.
     */
    public String getPendingRequestId() {
        String requestId = null;
        try {
            InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            Cursor requestDetailsCursor = dbHelper.getDB().query("request_details",
                    null, null, null, null, null, null);
            if (requestDetailsCursor.moveToFirst()) {
                requestId = requestDetailsCursor.getString(0);
            }
            InkSpaceDBHelper.closeCursor(requestDetailsCursor);
        } catch (Exception e) {
            InkLog.printStackTrace(e);
        }
        return requestId;
    }

    /**
     * Null requestStage or retryCount leaves that column out of the insert, so it takes whatever
     * default the table defines.
     */
    public void insertToPendingRequests(String requestId, Short requestStage, long requestCreateDate,
                                        Short retryCount) {
        // Clearing first keeps the new request as the only row, which getPendingRequestId relies
        // on when it reads just the first row.
        deletePendingRequests();
        try {
            ContentValues values = new ContentValues();
            values.put("request_id", requestId);
            values.put("request_create_date", requestCreateDate);
            if (requestStage != null) {
                values.put("request_status", requestStage);
            }
            if (retryCount != null) {
                values.put("retry_count", retryCount);
            }
            InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            if (dbHelper.initDB()) {
                dbHelper.getDB().insert("request_details", "", values);
                InkLog.i(TAG, "insertToPendingRequests() : RequestId#" + requestId);
            }
        } catch (Exception e) {
            InkLog.printStackTrace(e);
        }
    }

    public boolean isPendingRequestsAvailable() {
        boolean requestAvailable = false;
        try {
            InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            if (dbHelper.initDB()) {
                // COUNT(*) yields exactly one row, so moveToFirst succeeds whenever the query
                // runs.
                Cursor requestDetailsCursor = dbHelper.getDB().query("request_details", new String[]{"COUNT(*)"},
                        null, null, null, null, null);
                if (requestDetailsCursor.moveToFirst()) {
                    // The result is assigned inside the log expression; removing or moving the log
                    // call would leave requestAvailable false.
                    InkLog.i(TAG, "isPendingRequestsAvailable() : " +
                            ((requestAvailable = requestDetailsCursor.getInt(0) != 0)) +
                            " #" + requestDetailsCursor.getInt(0));
                }
                InkSpaceDBHelper.closeCursor(requestDetailsCursor);
            }
        } catch (Exception e) {
            InkLog.printStackTrace(e);
        }
        return requestAvailable;
    }
}
