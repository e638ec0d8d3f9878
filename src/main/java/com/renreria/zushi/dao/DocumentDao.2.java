package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves document rows and their property rows between the base and conflict tables of the sync
 * database and the main document table.
 */
public class DocumentDao {

    private InkSpaceDBHelper dbHelper;
    private Context context;

    /**
     * Method(s) which copies the base document to the conflict document table, if it is not already there
     */
    public synchronized boolean copyDocumentFromBaseToConflict(InkSpaceSyncDBHelper syncDbHelper, int localId) throws CloudError {
        // Returns true both after copying and when a conflict row already exists; it never returns
        // false. Any failure surfaces as a CloudError.
        SQLiteDatabase syncDb = syncDbHelper.getDB();

        String[] docCountProjection = {"COUNT (*)"};
        String[] selectionArgs = {String.valueOf(localId)};

        Cursor docCountCursor = syncDb.query("document_conflict", docCountProjection, "local_id = ?", selectionArgs, null, null, null);

        // A COUNT(*) query yields one row, so the check rests on the count value. A non-zero count
        // makes the copy a no-op, which keeps repeated calls from duplicating the conflict row.
        boolean isDocumentPresent = (docCountCursor.moveToFirst() && docCountCursor.getInt(0) != 0);
        InkSpaceDBHelper.closeCursor(docCountCursor);

        InkLog.i("InkSpace-DocumentDao", "Is Document Present In Conflict Table : " + isDocumentPresent);

        if (!isDocumentPresent) {

            // Fetching base document, and copying it to conflict document table.
            DocumentEntity baseDocument = getBaseDocument(localId, syncDbHelper);

            try {
                /* Inserting base document into conflict document table */
                ContentValues baseDocValues = new ContentValues();

                baseDocValues.put("local_id", baseDocument.getLocalId());
                baseDocValues.put("server_id", baseDocument.getServerId());
                baseDocValues.put("user_id", baseDocument.getUserId());

                baseDocValues.put("version", baseDocument.getVersion());
                baseDocValues.put("document_type", baseDocument.getDocumentType());
                baseDocValues.put("name", baseDocument.getDocumentName());

                baseDocValues.put("edit_status", baseDocument.getEditStatus());
                baseDocValues.put("delete_status", baseDocument.getDeleteStatus());
                baseDocValues.put("sync_status", baseDocument.getSyncStatus());
                baseDocValues.put("conflict_status", baseDocument.getConflictStatus());

                baseDocValues.put("upload_status", baseDocument.getUploadStatus());
                baseDocValues.put("preview_image_status", baseDocument.getPreviewImageStatus());
                baseDocValues.put("preview_image_path", baseDocument.getPreviewImagePath());

                baseDocValues.put("file_size", baseDocument.getFileSize());
                baseDocValues.put("file_path", baseDocument.getFilePath());
                baseDocValues.put("last_sync_date", baseDocument.getLastSyncDate());

                baseDocValues.put("created_date", baseDocument.getCreatedDate());
                baseDocValues.put("last_modified_date", baseDocument.getModifiedDate());
                baseDocValues.put("file_updated_status", baseDocument.getFileUpdatedStatus());
                baseDocValues.put("document_property_edit_status", baseDocument.getDocumentPropertyEditStatus());

                baseDocValues.put("page_id", baseDocument.getPageId());
                baseDocValues.put("document_child_edit_status", baseDocument.getDocumentChildEditStatus());
                baseDocValues.put("document_update_date", baseDocument.getDocumentUpdateDate());
                baseDocValues.put("document_property_update_date", baseDocument.getDocumentPropertyUpdateDate());
                baseDocValues.put("resolve_conflict", baseDocument.getResolveConflict());
                baseDocValues.put("local_edit_date", baseDocument.getLocalEditDate());
                baseDocValues.put("local_property_edit_date", baseDocument.getLocalPropertyEditDate());
                baseDocValues.put("local_child_edit_date", baseDocument.getLocalChildEditDate());

                // insert returns the new row id or -1, so a result of 0 or -1 counts as a failure
                // here.
                boolean isDocumentInserted = ((int) syncDbHelper.getDB().insert("document_conflict", "", baseDocValues) > 0);
                if (!isDocumentInserted) {
                    InkLog.i("InkSpace-DocumentDao", "Failed to copy a document from base table to main table");
                    throw CloudError.INTERNAL_ERROR;
                } else {
                    String message = "Successfully copied a document from base table to conflict table , document of type = " + baseDocument.getDocumentType();
                    message += " (doc#" + baseDocument.getLocalId() + " : page#" + baseDocument.getPageId() + ")";
                    InkLog.i("InkSpace-DocumentDao", message);
                }

                /* Copying the document meta-data */
                List<MetaDataEntity> metaDataEntityList = getMetaDataListBase(localId, syncDbHelper);

                for (MetaDataEntity metaDataEntity : metaDataEntityList) {

                    ContentValues values = new ContentValues();
                    values.put("document_id", localId);
                    values.put("property", metaDataEntity.getProperty());
                    values.put("value", metaDataEntity.getValue());

                    // Only -1, the insert failure value, aborts the metadata copy.
                    if (syncDbHelper.getDB().insert("document_property_conflict", "", values) < 0) {
                        InkLog.i("InkSpace-DocumentDao", "Failed to copy metadata for document @" + localId + " [" + values.toString() + "]");
                        throw CloudError.INTERNAL_ERROR;
                    }
                }

                return true;
            } catch (CloudError cloudError) {
                throw cloudError;
            } catch (Exception e) {
                InkLog.printStackTrace(e);
                throw CloudError.INTERNAL_ERROR;
            }
        }

        return true;
    }

    /**
     * Method(s) which copies the base document to main document table
     */
    public synchronized boolean copyDocumentFromBaseToMain(int localId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String[] docCountProjection = {"COUNT (*)"};
        String selection = "local_id = ?";
        String[] selectionArgs = {String.valueOf(localId)};

        // This cursor is closed in the outer finally on every path, including the early return
        // true.
        Cursor docCountCursor = dbHelper.getDB().query("document", docCountProjection, selection, selectionArgs, null, null, null);

        try {
            boolean isDocumentPresent = (docCountCursor.moveToFirst() && docCountCursor.getInt(0) != 0);

            InkLog.i("InkSpace-DocumentDao", "Is Document Present In Edit Table : " + isDocumentPresent);

            if (!isDocumentPresent) {

                // Initiating Sync SQLiteDatabase Connection
                InkSpaceSyncDBHelper syncDbHelper = InkSpaceSyncDBHelper.getInstance(context);
                // The sync database is opened only when a copy is needed, since the base document
                // and its metadata are read from it.
                if (!syncDbHelper.initDB()) {
                    InkLog.e("InkSpace-DocumentDao", "Failed to initiate sync-database connection.");
                    throw CloudError.INTERNAL_ERROR;
                }

                // Fetching base document, and copying it to main document table.
                DocumentEntity baseDocument;
                try {
                    baseDocument = getBaseDocument(localId, syncDbHelper);
                } catch (CloudError ce) {
                    // A CloudError with code 4000 from getBaseDocument ends the call with true and
                    // nothing copied; any other code propagates.
                    if (ce.getErrorCode() == 4000) {
                        return true;
                    }

                    throw ce;
                }

                try {
                    dbHelper.getDB().beginTransactionNonExclusive();

                    /* Inserting base document into main document table */
                    ContentValues baseDocValues = new ContentValues();

                    baseDocValues.put("local_id", baseDocument.getLocalId());
                    baseDocValues.put("server_id", baseDocument.getServerId());
                    baseDocValues.put("user_id", baseDocument.getUserId());

                    baseDocValues.put("version", baseDocument.getVersion());
                    baseDocValues.put("document_type", baseDocument.getDocumentType());
                    baseDocValues.put("name", baseDocument.getDocumentName());

                    baseDocValues.put("edit_status", baseDocument.getEditStatus());
                    baseDocValues.put("delete_status", baseDocument.getDeleteStatus());
                    baseDocValues.put("sync_status", baseDocument.getSyncStatus());
                    baseDocValues.put("conflict_status", baseDocument.getConflictStatus());

                    baseDocValues.put("upload_status", baseDocument.getUploadStatus());
                    baseDocValues.put("preview_image_status", baseDocument.getPreviewImageStatus());
                    baseDocValues.put("preview_image_path", baseDocument.getPreviewImagePath());

                    baseDocValues.put("file_size", baseDocument.getFileSize());
                    baseDocValues.put("file_path", baseDocument.getFilePath());
                    baseDocValues.put("last_sync_date", baseDocument.getLastSyncDate());

                    baseDocValues.put("created_date", baseDocument.getCreatedDate());
                    baseDocValues.put("last_modified_date", baseDocument.getModifiedDate());
                    baseDocValues.put("file_updated_status", baseDocument.getFileUpdatedStatus());
                    baseDocValues.put("document_property_edit_status", baseDocument.getDocumentPropertyEditStatus());

                    baseDocValues.put("page_id", baseDocument.getPageId());
                    baseDocValues.put("document_child_edit_status", baseDocument.getDocumentChildEditStatus());
                    baseDocValues.put("document_update_date", baseDocument.getDocumentUpdateDate());
                    baseDocValues.put("document_property_update_date", baseDocument.getDocumentPropertyUpdateDate());
                    baseDocValues.put("resolve_conflict", baseDocument.getResolveConflict());
                    baseDocValues.put("local_edit_date", baseDocument.getLocalEditDate());
                    baseDocValues.put("local_property_edit_date", baseDocument.getLocalPropertyEditDate());
                    baseDocValues.put("local_child_edit_date", baseDocument.getLocalChildEditDate());

                    boolean isDocumentInserted = ((int) dbHelper.getDB().insert("document", "", baseDocValues) > 0);
                    if (!isDocumentInserted) {
                        InkLog.i("InkSpace-DocumentDao", "Failed to copy a document from base table to main table");
                        throw CloudError.INTERNAL_ERROR;
                    } else {
                        String message = "Successfully copied a document from base table to main table , document of type = " + baseDocument.getDocumentType();
                        message += " (doc#" + baseDocument.getLocalId() + " : page#" + baseDocument.getPageId() + ")";
                        InkLog.i("InkSpace-DocumentDao", message);
                    }

                    /* Copying the document meta-data */
                    List<MetaDataEntity> metaDataEntityList = getMetaDataListBase(localId, syncDbHelper);

                    for (MetaDataEntity metaDataEntity : metaDataEntityList) {

                        ContentValues values = new ContentValues();
                        values.put("document_id", localId);
                        values.put("property", metaDataEntity.getProperty());
                        values.put("value", metaDataEntity.getValue());

                        if (dbHelper.getDB().insert("document_property", "", values) < 0) {
                            InkLog.i("InkSpace-DocumentDao", "Failed to copy metadata for document @" + localId + " [" + values.toString() + "]");
                            throw CloudError.INTERNAL_ERROR;
                        }
                    }

                    //  updating document editing status as 1 in base
                    {
                        ContentValues values = new ContentValues();
                        // Flags the base row as edited once its copy exists in the main table.
                        values.put("edit_status", 1);

                        int updateCount = updateBaseDocument(localId, values, syncDbHelper);

                        if (updateCount != 1) {
                            // Returning here skips setTransactionSuccessful, so the finally block
                            // ends the transaction and rolls back the main-table document and
                            // metadata inserts. The base edit_status update lives in the sync
                            // database and is outside this transaction.
                            return false;
                        }

                        // Marked successful only as the last step, after the base row was flagged,
                        // so every insert above commits together or not at all.
                        dbHelper.getDB().setTransactionSuccessful();
                    }
                } catch (CloudError cloudError) {
                    throw cloudError;
                } catch (Exception e) {
                    InkLog.printStackTrace(e);
                    throw CloudError.INTERNAL_ERROR;
                } finally {
                    // Checked because beginTransactionNonExclusive may itself have thrown, leaving
                    // no transaction to end.
                    if (dbHelper.getDB().inTransaction()) {
                        dbHelper.getDB().endTransaction();
                    }
                }
            }
        } catch (CloudError cloudError) {
            throw cloudError;
        } finally {
            InkSpaceDBHelper.closeCursor(docCountCursor);
        }

        return true;
    }

    /**
     * The parameter dbHelper shadows the field, so every database call here goes to the passed
     * sync helper. The method is not synchronized, unlike the two copy methods above.
     */
    public void copyDocumentFromConflictToBaseTable(InkSpaceSyncDBHelper dbHelper, int localId) throws CloudError {
        DocumentEntity conflictedDocument = getConflictedDocument(localId);

        try {
            // A conflict copy marked deleted removes the document from both the conflict and the
            // base tables, and nothing is copied back.
            if (conflictedDocument.getDeleteStatus() == 1) {
                int deleteCount = deleteConflictedDocumentReferences(dbHelper, conflictedDocument.getLocalId());
                InkLog.i("InkSpace-DocumentDao", "Deleted #" + deleteCount + " records from DOCUMENT_CONFLICT table.");

                deleteCount = deleteBaseDocumentReferences(dbHelper, conflictedDocument.getLocalId());
                InkLog.i("InkSpace-DocumentDao", "Deleted #" + deleteCount + " records from DOCUMENT_BASE table.");

                return;
            }

            /*
                Updating conflicted document into base table.
            */
            {
                ContentValues values = new ContentValues();

                values.put("local_id", conflictedDocument.getLocalId());
                values.put("server_id", conflictedDocument.getServerId());
                values.put("user_id", conflictedDocument.getUserId());

                values.put("version", conflictedDocument.getVersion());
                values.put("document_type", conflictedDocument.getDocumentType());

                // A null or empty name is left out of the values, so an update keeps the base
                // row's current name.
                if (!(conflictedDocument.getDocumentName() == null || conflictedDocument.getDocumentName().length() <= 0)) {
                    values.put("name", conflictedDocument.getDocumentName());
                }

                // edit_status becomes 0 only when all three edit flags are 0 and sync_status
                // equals the SYNCED ordinal; any other mix gives 1. The stored value is compared
                // with an ordinal, so reordering SyncStatus changes this result.
                if (conflictedDocument.getEditStatus() == 0 && conflictedDocument.getDocumentPropertyEditStatus() == 0 && conflictedDocument.getDocumentChildEditStatus() == 0
                        && conflictedDocument.getSyncStatus() == InkSpaceFileManager.SyncStatus.SYNCED.ordinal()) {

                    values.put("edit_status", (short) 0);
                } else {
                    values.put("edit_status", (short) 1);
                }

                values.put("delete_status", conflictedDocument.getDeleteStatus());
                values.put("sync_status", conflictedDocument.getSyncStatus());
                values.put("conflict_status", conflictedDocument.getConflictStatus());

                values.put("upload_status", conflictedDocument.getUploadStatus());
                values.put("preview_image_status", conflictedDocument.getPreviewImageStatus());
                values.put("preview_image_path", conflictedDocument.getPreviewImagePath());

                values.put("file_size", conflictedDocument.getFileSize());
                values.put("file_path", conflictedDocument.getFilePath());
                values.put("last_sync_date", conflictedDocument.getLastSyncDate());

                values.put("created_date", conflictedDocument.getCreatedDate());
                values.put("last_modified_date", conflictedDocument.getModifiedDate());
                values.put("file_updated_status", conflictedDocument.getFileUpdatedStatus());
                values.put("document_property_edit_status", conflictedDocument.getDocumentPropertyEditStatus());

                values.put("page_id", conflictedDocument.getPageId());
                values.put("document_child_edit_status", conflictedDocument.getDocumentChildEditStatus());
                values.put("document_update_date", conflictedDocument.getDocumentUpdateDate());
                values.put("document_property_update_date", conflictedDocument.getDocumentPropertyUpdateDate());

                // Unlike the other columns, the three local edit dates are set to the current time
                // instead of being copied from the conflict row. Each call reads the clock
                // separately, so they can differ by a millisecond.
                values.put("local_edit_date", System.currentTimeMillis());
                values.put("local_property_edit_date", System.currentTimeMillis());
                values.put("local_child_edit_date", System.currentTimeMillis());

                String where = "local_id = ? ";
                String localIdArgs = String.valueOf(conflictedDocument.getLocalId());
                String[] whereArgs = new String[]{localIdArgs};

                // Update first and fall back to insert when the count is anything but exactly 1,
                // so a document missing from the base table is created rather than lost.
                int updateCount = dbHelper.getDB().update("document_base", values, where, whereArgs);

                if (updateCount == 1) {
                    String message = "Successfully updated a base document with values from a conflict table, document of type = " + conflictedDocument.getDocumentType();
                    message += " (doc#" + conflictedDocument.getLocalId() + " : page#" + conflictedDocument.getPageId() + ")";
                    InkLog.i("InkSpace-DocumentDao", message);
                } else {
                    int insertId = (int) dbHelper.getDB().insert("document_base", "", values);

                    if (insertId > 0) {

                        String message = "Successfully inserted a document into base table from conflict table with values, document of type = " + conflictedDocument.getDocumentType();
                        message += " (doc#" + conflictedDocument.getLocalId() + " : page#" + conflictedDocument.getPageId() + ")";
                        InkLog.i("InkSpace-DocumentDao", message);
                    } else {
                        InkLog.e("InkSpace-DocumentDao", "Failed to  inserted a document into base table from conflict table.");
                        throw CloudError.INTERNAL_ERROR;
                    }
                }
            }

            // Copying metadata from conflicted document
            List<MetaDataEntity> metaDataEntityList = getMetaDataListConflicted(dbHelper, conflictedDocument.getLocalId());

            // Removing all entries from document_property_base table for the given local document.
            String where = "document_id =? ";
            String documentLocalId = String.valueOf(conflictedDocument.getLocalId());
            String[] whereArgs = new String[]{documentLocalId};
            long deletedCount = dbHelper.getDB().delete("document_property_base", where, whereArgs);

            InkLog.i("InkSpace-DocumentDao", "Successfully deleted metadata from base document (document_id = " + conflictedDocument.getLocalId() + ") deleted Count : " + deletedCount);

            // Copying the metadata from document_property_conflict table to document_property_base table.
            for (MetaDataEntity metaDataEntity : metaDataEntityList) {

                ContentValues values = new ContentValues();
                values.put("document_id", conflictedDocument.getLocalId());
                values.put("property", metaDataEntity.getProperty());
                values.put("value", metaDataEntity.getValue());

                if (dbHelper.getDB().insert("document_property_base", "", values) < 0) {
                    InkLog.i("InkSpace-DocumentDao", "Failed to add metadata for base document @" + conflictedDocument.getLocalId() + " [" + values.toString() + "]");
                    throw CloudError.INTERNAL_ERROR;
                }
            }

            // Check if current document is 'note'
            if (conflictedDocument.getDocumentType() == 0) {

                // Syncing all associated pages of given note
                List<PageEntity> conflictedPages = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getConflictedPagesOnly(conflictedDocument.getLocalId(), dbHelper);

                for (PageEntity conflictedPageEntity : conflictedPages) {
                    PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).copyPageFromConflictToBaseTable(dbHelper, conflictedPageEntity.getLocalId());
                }
            } else if (conflictedDocument.getDocumentType() == 1) {

                // Syncing the single page of a page document

                int pageId = conflictedDocument.getPageId();

                PageEntity conflictedPageEntity = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getConflictedPageOnly(dbHelper, pageId);

                // A null result means there is no conflicted row for that page id, and the copy is
                // skipped.
                if (conflictedPageEntity != null) {
                    PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).copyPageFromConflictToBaseTable(dbHelper, conflictedPageEntity.getLocalId());
                }
            }

            // Removing all entries from document_property_conflict, and document_conflict table for the given local document.
            deleteConflictedDocumentReferences(dbHelper, conflictedDocument.getLocalId());

            // Renumbering the page_index of all base pages of the given document, ordered by server id.

            String selection = "document_id = ?";
            String documentId = String.valueOf(conflictedDocument.getLocalId());
            String[] selectionArgs = new String[]{documentId};

            // Base pages are renumbered from 1 in server_id order. With server ids 7, 3, 9, the
            // page_index values become 2, 1, 3.
            Cursor documentCursor = dbHelper.getDB().query("page_base", new String[]{"local_id"}, selection, selectionArgs, null, null, "server_id");

            if (documentCursor.moveToFirst()) {
                // One ContentValues is reused for every page. It only ever holds page_index, which
                // is overwritten on each pass.
                ContentValues cv = new ContentValues();
                int pageIndex = 0;
                do {
                    int localPageId = documentCursor.getInt(0);

                    cv.put("page_index", ++pageIndex);

                    PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateBasePage(cv, localPageId, dbHelper);
                } while (documentCursor.moveToNext());
            }

            InkSpaceDBHelper.closeCursor(documentCursor);
        } catch (CloudError error) {
            throw error;
        } catch (Exception exception) {
            InkLog.printStackTrace(exception);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Method(s) which copies the ids and server ids of all synced documents, and the ids of their pages,
     * into the unique id tables.
     */
    public void copyDocumentIds(SQLiteDatabase dbReference) throws CloudError {
        try {
            // One transaction covers every document and its page ids. Any exception rolls all of
            // them back and is reported as INTERNAL_ERROR.
            dbReference.beginTransactionNonExclusive();

            /* Fetching current user id */
            UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            String userId = userDao.getUserId();

            /* Fetching all sync-ed documents of the user */
            ArrayList<DocumentEntity> allDocuments = getAllSyncedDocuments(userId, dbReference);

            /* Copying document & page ids */
            for (DocumentEntity documentEntity : allDocuments) {
                ContentValues documentIdContentValues = new ContentValues();

                // The unique table keys on "id", not "local_id". user_id comes from the current
                // user rather than from the document row.
                documentIdContentValues.put("id", documentEntity.getLocalId());
                documentIdContentValues.put("server_id", documentEntity.getServerId());
                documentIdContentValues.put("user_id", userId);

                /* Inserting a row into the unique document id table */
                insertUniqueDocumentId(dbReference, documentIdContentValues);

                // Page ids are copied inside the same transaction as their document id.
                PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).copyPageIds(documentEntity.getLocalId(), dbReference);
            }

            dbReference.setTransactionSuccessful();
        } catch (Exception exception) {
            InkLog.printStackTrace(exception);
            throw CloudError.INTERNAL_ERROR;
        } finally {
            if (dbReference.inTransaction()) {
                dbReference.endTransaction();
            }
        }
    }

}
