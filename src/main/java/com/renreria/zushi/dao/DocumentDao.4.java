package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.helpers.CacheFile;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.Utilities;
import java.util.ArrayList;

/**
 * Covers document rows in two databases. The edited tables (document, page, document_property)
 * live in InkSpaceDBHelper. The base and conflict tables live in InkSpaceSyncDBHelper. Methods
 * that take a helper as a parameter open no transaction of their own and run inside the caller's.
 */
public class DocumentDao {

    private Context                context;
    /**
     * This field is reassigned by createDocument, deleteDocument and deleteMetaData. Only
     * deleteDocument is synchronized.
     */
    private InkSpaceDBHelper       dbHelper;

    public DocumentEntity createDocument(ContentValues documentValues) throws CloudError {

        // MARK: Initial Evaluation Block - To decide the processing
        {
            Integer documentType = documentValues.getAsInteger("document_type");
            // Only types 0, 1 and 2 are accepted. A missing type is rejected before the database
            // is opened.
            if (documentType == null || documentType < 0 || documentType > 2) {
                throw CloudError.INVALID_DOCUMENT_TYPE;
            }
        }

        // MARK: Db Initiation
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            throw CloudError.INTERNAL_ERROR;
        }

        // MARK: Create Document
        try {

            // The id is fetched before the transaction begins and written into local_id.
            int documentIdToInsert = getDocumentIdToInsert();

            dbHelper.getDB().beginTransactionNonExclusive();

            documentValues.put("local_id", documentIdToInsert);
            documentValues.put("local_edit_date", System.currentTimeMillis()); // Epoch time in milliseconds - the created time

            // SQLiteDatabase.insert returns -1 on failure, so any value of zero or below is
            // treated as a failed insert. The returned id is what the page row and the page_id
            // update below use as the document id.
            int lDocumentLocalId = (int) dbHelper.getDB().insert("document", "", documentValues);

            if (lDocumentLocalId <= 0) {
                InkLog.i("InkSpace-DocumentDao", "Failed to create Document");
                throw CloudError.INTERNAL_ERROR;
            }

            // MARK : For document type 1 - create a page and associate it with it, for other types - do nothing
            if (documentValues.getAsInteger("document_type") == 1) {

                ContentValues pageValues = new ContentValues();
                pageValues.put("local_id", PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPageIdToInsert());
                pageValues.put("document_id", lDocumentLocalId);
                pageValues.put("page_index", 1);
                pageValues.put("edit_status", 1);
                pageValues.put("local_edit_date", System.currentTimeMillis());

                int lPageLocalId = (int) dbHelper.getDB().insert("page", "", pageValues);
                if (lPageLocalId <= 0) {
                    InkLog.i("InkSpace-DocumentDao", "Failed to create Document");
                    throw CloudError.INTERNAL_ERROR;
                }

                ContentValues docValues = new ContentValues();
                docValues.put("page_id", lPageLocalId);

                // Exactly one document row must take the page id; any other count aborts the whole
                // creation.
                int rowCount = dbHelper.getDB().update("document", docValues, "local_id = ?", new String[]{String.valueOf(lDocumentLocalId)});
                if (rowCount != 1) {
                    InkLog.i("InkSpace-DocumentDao", "Failed to create Document");
                    throw CloudError.INTERNAL_ERROR;
                } else {
                    dbHelper.getDB().setTransactionSuccessful();
                    InkLog.i("InkSpace-DocumentDao", "Successfully created a document of type = " + documentValues.getAsInteger("document_type") + " (doc#" + lDocumentLocalId + " : pag#" + lPageLocalId + ")");
                }
            } else {
                dbHelper.getDB().setTransactionSuccessful();
                InkLog.i("InkSpace-DocumentDao", "Successfully created a document of type = " + documentValues.getAsInteger("document_type") + " (doc#" + lDocumentLocalId + ")");
            }

            // The transaction is already marked successful here, so if this read throws, the new
            // rows still commit when the finally block ends the transaction.
            return getDocumentEdited(lDocumentLocalId);

        } catch (Exception e) {

            // Any other exception, such as a SQLite error, is reported as INTERNAL_ERROR.
            if (e instanceof CloudError) {
                throw ((CloudError) e);
            }
            throw CloudError.INTERNAL_ERROR;

        } finally {
            // This guard matters when getDocumentIdToInsert throws before the transaction opens;
            // endTransaction is then skipped.
            if (dbHelper.getDB().inTransaction()) {
                dbHelper.getDB().endTransaction();
            }
        }
    }

    /**
     * Exceptions are printed and swallowed, so callers get a normal return even when nothing was
     * cleared.
     */
    public void deleteAllDocuments() throws CloudError {
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);

        if (syncDBHelper.initDB()) {
            try {
                syncDBHelper.getDB().beginTransactionNonExclusive();
                int rowCount = clearBaseDocuments(syncDBHelper);
                InkLog.i("InkSpace-DocumentDao", "Document Base Table - Deleted rows count =" + rowCount);
                rowCount = clearConflictDocuments(syncDBHelper);
                InkLog.i("InkSpace-DocumentDao", "Document Conflict Table - Deleted rows count =" + rowCount);

                // For Common tables
                {
                    InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(context);
                    if (dbHelper.initDB()) {
                        dbHelper.getDB().beginTransactionNonExclusive();
                        rowCount = clearEditDocuments(dbHelper);
                        InkLog.i("InkSpace-DocumentDao", "Document Edit Table - Deleted rows count =" + rowCount);

                        UploadSyncManager.getInstance(context).deleteProcessedDataEntriesFromDB(dbHelper);

                        // Both databases are marked successful only here. If the main database
                        // fails to open, the sync transaction is never marked, so the base and
                        // conflict clears roll back. This is two separate commits, not one.
                        dbHelper.getDB().setTransactionSuccessful();
                        syncDBHelper.getDB().setTransactionSuccessful();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (dbHelper.getDB().inTransaction()) {
                    dbHelper.getDB().endTransaction();
                }
                if (syncDBHelper.getDB().inTransaction()) {
                    syncDBHelper.getDB().endTransaction();
                }
            }
        }
    }

    /**
     * Children go first: pages, then files, then property rows, and the document_base row last.
     * The method returns 0 when no document_base row was deleted.
     */
    public int deleteBaseDocumentReferences(InkSpaceSyncDBHelper dbHelper, int docBaseId) throws CloudError {

        Cursor basePageCursor = dbHelper.getDB().query("page_base", new String[]{"local_id"}, "document_id = ?", new String[]{String.valueOf(docBaseId)}, null, null, null);
        if (basePageCursor.moveToFirst()) {
            PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            do {
                // A NULL page id is passed on as 0.
                int pageBaseId = 0;
                if (!basePageCursor.isNull(0)) {
                    pageBaseId = basePageCursor.getInt(0);
                }
                // delete page base from db
                pageDao.deleteBasePageReferences(dbHelper, pageBaseId);

            } while (basePageCursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(basePageCursor);

        Cursor baseDocumentCursor = dbHelper.getDB().query("document_base", new String[]{"file_path", "preview_image_path"}, "local_id = ?", new String[]{String.valueOf(docBaseId)}, null, null, null);
        if (baseDocumentCursor.moveToFirst()) {
            ArrayList<String> filePaths = new ArrayList<String>();

            if (!baseDocumentCursor.isNull(0)) {
                filePaths.add(baseDocumentCursor.getString(0));
            }
            if (!baseDocumentCursor.isNull(1)) {
                filePaths.add(baseDocumentCursor.getString(1));
            }

            // Null path columns are skipped. The files are deleted before the rows, and a later
            // rollback does not restore them.
            CacheFile.deleteFiles(filePaths);
        }
        InkSpaceDBHelper.closeCursor(baseDocumentCursor);

        // delete metadata from base table
        dbHelper.getDB().delete("document_property_base", "document_id = ?", new String[]{String.valueOf(docBaseId)});

        // delete lastly document base
        int rowCount = dbHelper.getDB().delete("document_base", "local_id = ?", new String[]{String.valueOf(docBaseId)});
        if (rowCount > 0) {
            InkLog.i("InkSpace-DocumentDao", "No.of rows deleted @ " + "DOCUMENT_BASE " + String.format("local_id=%s", docBaseId) + " is #" + rowCount);
        } else {
            InkLog.i("InkSpace-DocumentDao", "Failed to delete @ document_base#" + docBaseId);
            return 0;
        }

        return rowCount;
    }

    /**
     * This mirrors deleteBaseDocumentReferences, applied to the conflict tables.
     */
    public int deleteConflictedDocumentReferences(InkSpaceSyncDBHelper dbHelper, int documentId) throws CloudError {

        Cursor conflictedPageCursor = dbHelper.getDB().query("page_conflict", new String[]{"local_id"}, "document_id = ?", new String[]{String.valueOf(documentId)}, null, null, null);
        if (conflictedPageCursor.moveToFirst()) {
            PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

            do {
                int pageId = 0;
                if (!conflictedPageCursor.isNull(0)) {
                    pageId = conflictedPageCursor.getInt(0);
                }
                pageDao.deleteConflictedPageReferences(dbHelper, pageId);

            } while (conflictedPageCursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(conflictedPageCursor);

        Cursor conflictDocumentCursor = dbHelper.getDB().query("document_conflict", new String[]{"file_path", "preview_image_path"}, "local_id = ?", new String[]{String.valueOf(documentId)}, null, null, null);
        if (conflictDocumentCursor.moveToFirst()) {
            ArrayList<String> filePaths = new ArrayList<String>();

            if (!conflictDocumentCursor.isNull(0)) {
                filePaths.add(conflictDocumentCursor.getString(0));
            }
            if (!conflictDocumentCursor.isNull(1)) {
                filePaths.add(conflictDocumentCursor.getString(1));
            }

            CacheFile.deleteFiles(filePaths);
        }
        InkSpaceDBHelper.closeCursor(conflictDocumentCursor);

        // delete metadata from conflict table
        dbHelper.getDB().delete("document_property_conflict", "document_id = ?", new String[]{String.valueOf(documentId)});

        // delete lastly document conflict
        int rowCount = dbHelper.getDB().delete("document_conflict", "local_id = ?", new String[]{String.valueOf(documentId)});
        if (rowCount > 0) {
            InkLog.i("InkSpace-DocumentDao", "No.of rows deleted @ " + "DOCUMENT_CONFLICT " + String.format("local_id=%s", documentId) + " is #" + rowCount);
        } else {
            InkLog.i("InkSpace-DocumentDao", "Failed to delete @ document_conflict#" + documentId);
            return 0;
        }
        return rowCount;
    }

    /**
     * Failures inside the transaction are printed and the method returns 0, the same value as
     * "nothing deleted". Only a failed database open throws.
     */
    public synchronized int deleteDocument(int documentId) throws CloudError {

        dbHelper = InkSpaceDBHelper.getInstance(context);

        if (dbHelper.initDB()) {
            try {
                dbHelper.getDB().beginTransactionNonExclusive();

                int rowCount = deleteEditedDocumentReferencesForceFully(dbHelper, documentId);

                dbHelper.getDB().setTransactionSuccessful();

                return rowCount;

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (dbHelper.getDB().inTransaction()) {
                    dbHelper.getDB().endTransaction();
                }
            }
        } else {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        return 0;
    }

    public int deleteDocumentBase(int baseDocumentId) throws CloudError {
        int count = -1;

        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);

        if (syncDBHelper.initDB()) {
            try {
                syncDBHelper.getDB().beginTransactionNonExclusive();

                count = deleteBaseDocumentReferences(syncDBHelper, baseDocumentId);
                // A missing base row counts as DOCUMENT_NOT_FOUND and rolls back the page and
                // property deletions made in this transaction.
                if (count <= 0) {
                    InkLog.i("InkSpace-DocumentDao", "Failed to delete @ document_base#" + baseDocumentId);
                    throw CloudError.DOCUMENT_NOT_FOUND;
                }

                InkLog.i("InkSpace-DocumentDao", "No.of rows deleted @ " + "DOCUMENT_BASE " + String.format("local_id=%s", baseDocumentId) + " is #" + count);

                syncDBHelper.getDB().setTransactionSuccessful();

            } catch (Exception e) {
                if (e instanceof CloudError) {
                    throw ((CloudError) e);
                }
                throw CloudError.INTERNAL_ERROR;

            } finally {
                if (syncDBHelper.getDB().inTransaction()) {
                    syncDBHelper.getDB().endTransaction();
                }
            }
        } else {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        return count;
    }

    /**
     * A document that is not found (error 4000) still has its pages processed. Any other lookup
     * error is rethrown before anything is deleted.
     */
    public int deleteEditedDocumentReferences(InkSpaceDBHelper dbHelper, int documentId) throws CloudError {
        int rowCount = 0;

        DocumentEntity document = null;
        try {
            document = getDocumentEdited(documentId);
        } catch (CloudError cloudError) {
            // 4000: document not found
            if (cloudError.getErrorCode() != 4000) {
                throw cloudError;
            }
        }

        Cursor editedPageCursor = dbHelper.getDB().query("page", new String[]{"local_id"}, "document_id = ?", new String[]{String.valueOf(documentId)}, null, null, null);
        if (editedPageCursor.moveToFirst()) {
            PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

            do {
                int pageId = 0;
                if (!editedPageCursor.isNull(0)) {
                    pageId = editedPageCursor.getInt(0);
                }
                // rowCount is overwritten by each page. When the document row is not deleted
                // below, the value returned is the last page's result.
                rowCount = pageDao.deleteEditedPageReferences(dbHelper, pageId);

            } while (editedPageCursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(editedPageCursor);

        // Files are removed only when the file update status is 0.
        if (document != null && document.getFileUpdatedStatus() == 0) {
            Cursor editedDocumentCursor = dbHelper.getDB().query("document", new String[]{"file_path", "preview_image_path"}, "local_id = ?", new String[]{String.valueOf(documentId)}, null, null, null);
            if (editedDocumentCursor.moveToFirst()) {
                ArrayList<String> filePaths = new ArrayList<String>();

                if (!editedDocumentCursor.isNull(0)) {
                    filePaths.add(editedDocumentCursor.getString(0));
                }
                if (!editedDocumentCursor.isNull(1)) {
                    filePaths.add(editedDocumentCursor.getString(1));
                }

                CacheFile.deleteFiles(filePaths);
            }
            InkSpaceDBHelper.closeCursor(editedDocumentCursor);
        }

        // The document and its properties are removed only when the document, its properties and
        // its children have no pending edits. Otherwise only the pages are handled and the
        // document row stays.
        if (document != null
                    && document.getEditStatus() == 0
                    && document.getDocumentPropertyEditStatus() == 0
                    && document.getDocumentChildEditStatus() == 0) {
            ContentValues values = new ContentValues();
            values.put("edit_status", (short) 0);

            InkSpaceSyncDBHelper dbBaseHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            // This reset goes through the sync database helper, so it is not part of the
            // transaction held on dbHelper. Base and edited rows share the same local_id.
            dbBaseHelper.getDB().update("document_base", values, "local_id = ?", new String[]{String.valueOf(documentId)});

            // delete metadata from table
            dbHelper.getDB().delete("document_property", "document_id = ?", new String[]{String.valueOf(documentId)});
            // delete lastly document
            rowCount = dbHelper.getDB().delete("document", "local_id = ?", new String[]{String.valueOf(documentId)});
        }


        if (rowCount > 0) {
            InkLog.i("InkSpace-DocumentDao", "No.of rows deleted @ " + "DOCUMENT " + String.format("local_id=%s", documentId) + " is #" + rowCount);
        } else {
            InkLog.i("InkSpace-DocumentDao", "Failed to delete @ document#" + documentId);
            return 0;
        }

        return rowCount;
    }

    /**
     * This runs with no edit-status checks. It always deletes pages, files and properties, resets
     * the base edit_status, then deletes the row. It returns 0 if no document row existed.
     */
    public int deleteEditedDocumentReferencesForceFully(InkSpaceDBHelper dbHelper, int documentId) throws CloudError {


        Cursor editedPageCursor = dbHelper.getDB().query("page", new String[]{"local_id"}, "document_id = ?", new String[]{String.valueOf(documentId)}, null, null, null);
        if (editedPageCursor.moveToFirst()) {
            PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

            do {
                int pageId = 0;
                if (!editedPageCursor.isNull(0)) {
                    pageId = editedPageCursor.getInt(0);
                }
                pageDao.deleteEditedPageReferencesForceFully(dbHelper, pageId);
            } while (editedPageCursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(editedPageCursor);

        Cursor editedDocumentCursor = dbHelper.getDB().query("document", new String[]{"file_path", "preview_image_path"}, "local_id = ?", new String[]{String.valueOf(documentId)}, null, null, null);
        if (editedDocumentCursor.moveToFirst()) {
            ArrayList<String> filePaths = new ArrayList<String>();

            if (!editedDocumentCursor.isNull(0)) {
                filePaths.add(editedDocumentCursor.getString(0));
            }
            if (!editedDocumentCursor.isNull(1)) {
                filePaths.add(editedDocumentCursor.getString(1));
            }

            CacheFile.deleteFiles(filePaths);
        }
        InkSpaceDBHelper.closeCursor(editedDocumentCursor);


        ContentValues values = new ContentValues();
        values.put("edit_status", (short) 0);

        InkSpaceSyncDBHelper dbBaseHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        dbBaseHelper.getDB().update("document_base", values, "local_id = ?", new String[]{String.valueOf(documentId)});

        // delete metadata from table
        dbHelper.getDB().delete("document_property", "document_id = ?", new String[]{String.valueOf(documentId)});
        // delete lastly document
        int rowCount = dbHelper.getDB().delete("document", "local_id = ?", new String[]{String.valueOf(documentId)});
        if (rowCount > 0) {
            InkLog.i("InkSpace-DocumentDao", "No.of rows deleted @ " + "DOCUMENT " + String.format("local_id=%s", documentId) + " is #" + rowCount);
        } else {
            InkLog.i("InkSpace-DocumentDao", "Failed to delete @ document#" + documentId);
            return 0;
        }

        return rowCount;
    }

    /**
     * Nothing is changed unless copyDocumentFromBaseToMain returns true.
     */
    public void deleteMetaData(String docUserID, int evidDocId, String metaDataName) throws CloudError {


        if (copyDocumentFromBaseToMain(evidDocId)) {
            dbHelper = InkSpaceDBHelper.getInstance(context);
            if (dbHelper.initDB()) {
                try {
                    dbHelper.getDB().beginTransactionNonExclusive();

                    // The named property must exist. Zero deleted rows aborts with INTERNAL_ERROR
                    // and rolls back.
                    int rowCount = dbHelper.getDB().delete("document_property", "document_id = ? AND property = ? ", new String[]{String.valueOf(evidDocId), metaDataName});
                    if (rowCount <= 0) {
                        InkLog.i("InkSpace-DocumentDao", "Failed to delete metadata from document (document_id = " + evidDocId + ") name : " + metaDataName);
                        throw CloudError.INTERNAL_ERROR;
                    }


                    InkSpaceFileManager.SyncStatus docSyncStatus = getDocumentSyncStatus(evidDocId);
                    // A SYNCING status is kept and any other becomes NOT_SYNCED. The enum ordinal
                    // is what gets stored, so reordering SyncStatus changes the meaning of rows
                    // already saved.
                    if (docSyncStatus != InkSpaceFileManager.SyncStatus.SYNCING) {
                        docSyncStatus = InkSpaceFileManager.SyncStatus.NOT_SYNCED;
                    }

                    ContentValues values = new ContentValues();
                    values.put("sync_status", docSyncStatus.ordinal());
                    values.put("document_property_edit_status", 1);
                    values.put("local_property_edit_date", System.currentTimeMillis());

                    rowCount = updateDocumentEditStatusWithValues(dbHelper, evidDocId, values);

                    if (rowCount <= 0) {
                        InkLog.i("InkSpace-DocumentDao", "Failed to delete metadata from document (document_id = " + evidDocId + ") name : " + metaDataName);
                        throw CloudError.INTERNAL_ERROR;
                    }
                    InkLog.i("InkSpace-DocumentDao", "Successfully deleted metadata from document (document_id = " + evidDocId + ") name : " + metaDataName);

                    dbHelper.getDB().setTransactionSuccessful();

                } catch (Exception e) {
                    if (e instanceof CloudError) {
                        throw ((CloudError) e);
                    }
                    throw CloudError.INTERNAL_ERROR;
                } finally {
                    dbHelper.getDB().endTransaction();
                }
            } else {
                throw CloudError.INTERNAL_ERROR;
            }
        } else {
            throw CloudError.INTERNAL_ERROR;
        }
    }

    public byte[] fetchData(String filePath, boolean isPNGImage) {
        return Utilities.fetchDataFromStorageSpace(filePath, isPNGImage);
    }

    public ArrayList<DocumentEntity> getAllSyncedDocuments(String userId, SQLiteDatabase db) throws CloudError {

        // userId is bound as a parameter. String.valueOf turns a null userId into the text "null".
        String selectDocument = " where user_id = ?";
        ArrayList<DocumentEntity> listDocument = new ArrayList<>();
        Cursor c = db.rawQuery("select * from document_base" + selectDocument, new String[]{String.valueOf(userId)});

        // An empty result returns an empty list. The count check keeps the do-while from reading a
        // row that is not there.
        if ((c != null) && (c.getCount() > 0)) {

            c.moveToFirst();
            do {
                DocumentEntity document = new DocumentEntity(c);
                listDocument.add(document);
            } while (c.moveToNext());
        }
        c.close();
        return (listDocument);
    }
}
