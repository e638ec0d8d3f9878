package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.NotificationData;
import com.renreria.zushi.helpers.ParseDownloadSyncResponse;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Data access for documents across two stores: the main "document" table through InkSpaceDBHelper
 * and the "document_base" table through InkSpaceSyncDBHelper. Base rows hold the last synced copy,
 * and main rows hold local edits.
 */
public class DocumentDao {

    private Context context;
    private InkSpaceDBHelper dbHelper;

    /**
     * Marks the document and its pages and elements that are syncing as not synced.
     *
     * @param localID local id of the document
     */
    public void setSynStatusNotSynced(int localID) throws CloudError {
        // Only rows that are currently SYNCING are moved back to NOT_SYNCED. Rows in any other
        // status are left as they are.
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            throw CloudError.INTERNAL_ERROR;
        }
        try {
            // The document, page and element updates commit together. If setTransactionSuccessful
            // is not reached, endTransaction in the finally block rolls all three back.
            dbHelper.getDB().beginTransactionNonExclusive();
            ContentValues values = new ContentValues();
            values.put("sync_status", InkSpaceFileManager.SyncStatus.NOT_SYNCED.ordinal());
            String whereClause = "local_id" + " = ?" + " AND "
                    + "sync_status" + " = " + InkSpaceFileManager.SyncStatus.SYNCING.ordinal();
            String[] whereArgs = {String.valueOf(localID)};
            int rowsAffected = dbHelper.getDB().update("document", values, whereClause,
                    whereArgs);
            //Set the Same values to PageTable
            String pageWhereClause = "document_id" + " = ?" + " AND "
                    + "sync_status" + " = " + InkSpaceFileManager.SyncStatus.SYNCING.ordinal();
            int pageRowsAffected =
                    dbHelper.getDB().update("page", values, pageWhereClause, whereArgs);
            InkLog.i("InkSpace-DocumentDao", "No.of rows affected with update query @ document#" + localID + " [" +
                    "document_not_synced" + "] = " + rowsAffected +
                    " Values : [" + values.toString() + "]");
            InkLog.i("InkSpace-DocumentDao", "No.of rows affected with update query @ page#documentID" + localID + " [" +
                    "page_not_synced" + "] = " + pageRowsAffected +
                    " Values : [" + values.toString() + "]");
            // Element rows are matched by document_id, reusing the page clause and the same local
            // id argument.
            int elementRowsAffected = dbHelper.getDB().update("element", values,
                    pageWhereClause,
                    whereArgs);
            InkLog.i("InkSpace-DocumentDao", "No.of rows affected with update query @ element#documentId" + localID + " [" +
                    "element_not_synced" + "] = " + elementRowsAffected +
                    " Values : [" + values.toString() + "]");
            dbHelper.getDB().setTransactionSuccessful();
        } catch (Exception e) {
            if (e instanceof CloudError) {
                throw (CloudError) e;
            } else {
                throw e;
            }
        } finally {
            dbHelper.getDB().endTransaction();
        }
    }

    /**
     * To resolve the conflict using auto upload.
     */
    public void syncDocumentAfterResolveConflict(int localId) throws CloudError {
        // The document is synced only when auto upload status equals 1. Otherwise nothing is
        // uploaded here.
        if (UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAutoUploadStatus() == 1) {
            UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocument(localId, false);
        }
    }

    /**
     * @return No. of rows affected in document_base table after update.
     * @throws CloudError
     */
    public int updateBaseDocument(int documentLocalId, ContentValues contentValues, InkSpaceSyncDBHelper dbHelper)
            throws CloudError {
        try {
            // Unlike updateDocument, zero matched rows is not an error here; the count 0 is
            // returned. This runs inside whatever transaction the caller holds on dbHelper.
            int rowsAffected = dbHelper.getDB().update("document_base", contentValues,
                    "local_id =?", new String[]{String.valueOf(documentLocalId)});
            InkLog.i("InkSpace-DocumentDao", "No.of rows affected with update query @ document_base#" + documentLocalId + " = " + rowsAffected +
                    " Values : [" + contentValues.toString() + "]");
            return rowsAffected;
        } catch (Exception exception) {
            exception.printStackTrace();
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Receive the document level changes from server.
     */
    public ParseUploadSyncResponse.UploadResponse updateConflictedDocumentFromServer(InkSpaceSyncDBHelper dbHelper,
                                                             ParseUploadSyncResponse.DocumentEntitySync obj,
                                                             DocumentEntity documentEntity,
                                                             NotificationData.Document document, boolean isDocumentInConflictScenario) throws CloudError {
        boolean documentLevelConflictOccurred = false;
        ParseUploadSyncResponse.UploadResponse response = new ParseUploadSyncResponse.UploadResponse();

        // Consider server directly deleted document
        if (obj.isDeleted && documentEntity.getDeleteStatus() == 1) {
            // When both server and local side document is deleted.
            return response;

        } else if (obj.isDeleted && documentEntity.getDeleteStatus() == 0) {
            // If we have any child updates, having conflict to resolve, for updating changes to client.
            response.setConflicted(true);
            response.setNeedToRetry(false);
            insertDocumentFromServerToTable(dbHelper, obj, documentEntity.getLocalId(), false);
            response.setDocumentDeleted(true);
            document.setAction((byte) 4);
            document.setDocumentDetailsUpdate((byte) 0);
            return response;
        }

        // Document-level changes are applied only when the server date is strictly newer than the
        // local one.
        if (obj.documentUpdateDate > documentEntity.getDocumentUpdateDate()) {
            if (documentEntity.getEditStatus() == 1 || isDocumentInConflictScenario) {
                // have document level conflict between server and client
                // updates server changes to resolve conflict.
                document.setAction((byte) 1);
                // The result records whether the server copy was inserted. The property step below
                // uses it so the copy is not inserted a second time.
                documentLevelConflictOccurred = insertDocumentFromServerToTable(dbHelper, obj,
                        documentEntity.getLocalId(), false);
                // The document is marked as conflicted only for a real local edit (edit status 1).
                // In the conflict scenario alone, the server copy is stored without a conflict
                // flag.
                if (documentEntity.getEditStatus() == 1) {
                    // mark as conflict entry
                    response.setConflicted(true);
                    response.setDocumentLevelConflicted(true);
                    response.setNeedToRetry(false);
                    document.setDocumentDetailsConflict((byte) 1);
                    document.setDocumentDetailsUpdate((byte) 0);
                }
            } else {
                // we are clean and up-to-date. Update document level changes from server.
                updateDocumentLevelChangesFromServer(dbHelper, obj);
            }
        }

        // Check property-level changes
        if (obj.propertyUpdateDate > documentEntity.getDocumentPropertyUpdateDate()) {
            // A property conflict stores the server copy unless the document step already did. It
            // then applies property changes with the final flag false, while the clean path passes
            // true.
            if (documentEntity.getDocumentPropertyEditStatus() == 1 ||
                    isDocumentInConflictScenario) {
                // have property level  conflict between server and client
                // updates server changes to resolve conflict.
                // Document should be updated from server if it wasn't already updated at document level.
                if (!documentLevelConflictOccurred) {
                    if (documentEntity.getDocumentPropertyEditStatus() == 1) {
                        response.setConflicted(true);
                        response.setNeedToRetry(false);
                        document.setDocumentDetailsConflict((byte) 1);
                        document.setDocumentDetailsUpdate((byte) 0);
                    }
                    document.setAction((byte) 1);
                    insertDocumentFromServerToTable(dbHelper, obj,
                            documentEntity.getLocalId(), false);
                }
                updatePropertyLevelChangesFromServer(dbHelper, obj, documentEntity.getLocalId(),
                        false);
            } else {
                // we are clean and up-to-date. updating property level changes from server
                updatePropertyLevelChangesFromServer(dbHelper, obj, documentEntity.getLocalId(),
                        true);
            }
        }

        // Identify document type
        boolean isFlowDocumentType = documentEntity.getDocumentType() == 1;
        // Check for child-level changes.
        ParseUploadSyncResponse.UploadResponse newResponse = updateChildLevelChangesFromServer(dbHelper, obj,
                documentEntity.getLocalId(), (isFlowDocumentType) ? 1 : 0, document, isDocumentInConflictScenario);
        // anyPagesUpdated always follows the child result. The conflict and retry flags are copied
        // only when the child reports a conflict, so a clean child result never clears a
        // document-level conflict.
        response.setAnyPagesUpdated(newResponse.isAnyPagesUpdated());
        if (newResponse.isConflicted()) {
            response.setConflicted(newResponse.isConflicted());
            response.setNeedToRetry(newResponse.isNeedToRetry());
        }
        // Update data in base table with the same set of values.
        ContentValues values = new ContentValues();
        // page_id is written only for documents of type 1, the same test used for the flow type
        // above.
        if (documentEntity.getDocumentType() == 1) {
            values.put("page_id", documentEntity.getPageId());
        }
        values.put("version", obj.version);
        values.put("last_modified_date", obj.updateDate);
        // Version and last_modified_date are written even when a conflict was found. The target
        // table depends on the scenario, and rows are matched by server_id.
        dbHelper.getDB().update(isDocumentInConflictScenario ?
                        "document_conflict" : "document_base", values,
                "server_id = ?",
                new String[]{String.valueOf(obj.serverId)});
        return response;
    }

    /**
     * Mark the Document as deleted in the main and base tables.
     *
     * @param userId
     * @param documentId
     */
    public Integer updateDeleteStatus(String userId, int documentId, boolean isForceDeleteStatus) throws CloudError {
        // The base row is copied into the main table before the delete mark. If the copy fails,
        // INTERNAL_ERROR is thrown before the main database is opened.
        if(!copyDocumentFromBaseToMain(documentId)) {
            throw CloudError.INTERNAL_ERROR;
        }
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        int updatedId;
        try {
            dbHelper.getDB().beginTransactionNonExclusive();

            // during the deleting, if document is syncing then fallback to Not_SYNCED,
            // otherwise document will never gets synced.
            InkSpaceFileManager.SyncStatus syncStatus = getDocumentSyncStatus(documentId);
            // A SYNCING status is kept as it is; any other status becomes NOT_SYNCED.
            if (syncStatus != InkSpaceFileManager.SyncStatus.SYNCING) {
                syncStatus = InkSpaceFileManager.SyncStatus.NOT_SYNCED;
            }
            ContentValues docDetails = new ContentValues();
            // force_delete_status is only ever set to 1 here. A false flag leaves the existing
            // value untouched.
            if(isForceDeleteStatus) {
                // Mark the document as Force Delete for the upload manager to delete the respective files
                docDetails.put("force_delete_status", 1);
            }
            docDetails.put("delete_status", 1);
            docDetails.put("edit_status", 1);
            docDetails.put("sync_status", syncStatus.ordinal());
            docDetails.put("local_edit_date", System.currentTimeMillis());
            // updateDocument throws DOCUMENT_NOT_FOUND when no row matches, so a returned count is
            // at least 1.
            updatedId = updateDocument(dbHelper, documentId, docDetails);

            InkLog.i("InkSpace-DocumentDao", "Delete Documents - No.of rows affected = " + updatedId);
            // no documents/0 affected row found.
            if (updatedId == 0) {
                throw CloudError.DOCUMENT_NOT_FOUND;
            }

            // The base table lives in a separate database, so this update is outside the main
            // transaction. If initDB fails, the base mark is skipped and the main delete still
            // commits.
            InkSpaceSyncDBHelper syncDB = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            if(syncDB.initDB()) {
                // Mark in Base table
                docDetails = new ContentValues();
                docDetails.put("delete_status", 1);
                int rowsAffected = syncDB.getDB()
                        .update("document_base", docDetails, "local_id =?",
                                new String[]{String.valueOf(documentId)});
                InkLog.i("InkSpace-DocumentDao", "Delete Documents - No.of rows affected in base document = " + rowsAffected);
            }

            dbHelper.getDB().setTransactionSuccessful();
        } catch (Exception e) {
            // CloudErrors such as DOCUMENT_NOT_FOUND pass through unchanged. Any other exception
            // becomes INTERNAL_ERROR.
            if (e instanceof CloudError) {
                throw (CloudError) e;
            }
            throw CloudError.INTERNAL_ERROR;
        } finally {
            // The inTransaction check guards the case where beginTransactionNonExclusive itself
            // threw and no transaction is open.
            if (dbHelper.getDB().inTransaction()) {
                dbHelper.getDB().endTransaction();
            }
        }
        // This is the number of main rows updated, not a row id.
        return updatedId;
    }

    /**
     * Update the values of the Document.
     *
     * @throws CloudError DOCUMENT_NOT_FOUND when no row was updated
     */
    public synchronized int updateDocument(InkSpaceDBHelper dbHelper, int documentId, ContentValues docDetails)
            throws CloudError {

        // synchronized serialises callers on this DAO instance only. No transaction is opened
        // here, so the update joins any transaction the caller holds.
        int rowsAffected = dbHelper.getDB().update("document", docDetails,
                "local_id =?", new String[]{String.valueOf(documentId)});

        InkLog.i("InkSpace-DocumentDao", "No.of rows affected with update query @ document#" + documentId + " = " +
                rowsAffected + " Values : [" + docDetails.toString() + "]");

        // no documents/0 affected row found.
        if (rowsAffected == 0) {
            throw CloudError.DOCUMENT_NOT_FOUND;
        }
        return rowsAffected;
    }

    public int updateDocumentEditStatusWithValues(InkSpaceDBHelper dbHelper, int documentId,
                                                  ContentValues contentValues)
            throws CloudError {
        return updateDocument(dbHelper, documentId, contentValues);
    }
    /**
     * Receive the document level changes from server.
     */
    public ParseUploadSyncResponse.UploadResponse updateDocumentFromServer(InkSpaceSyncDBHelper dbHelper,
                                                   ParseUploadSyncResponse.DocumentEntitySync obj,
                                                   DocumentEntity documentEntity, NotificationData.Document document)
            throws CloudError {
        ParseUploadSyncResponse.UploadResponse response = new ParseUploadSyncResponse.UploadResponse();
        // For a server deletion, base references are removed and the stub is notified. Nothing
        // else is applied.
        if (obj.isDeleted) {
            // Cascade delete operations to delete records related to deleted document from connected tables.
            deleteBaseDocumentReferences(dbHelper, documentEntity.getLocalId());
            // Notify stub that document is deleted from server.
            ParseDownloadSyncResponse.documentDeleted(documentEntity.getLocalId());
            document.setAction((byte) 4);
            document.setDocumentDetailsUpdate((byte) 0);
            response.setDocumentDeleted(true);
            return response;
        }
        // Any exception from the three update steps, including a CloudError, is rethrown as
        // INTERNAL_ERROR.
        try {
            updateDocumentLevelChangesFromServer(dbHelper, obj);
            updatePropertyLevelChangesFromServer(dbHelper, obj, documentEntity.getLocalId(),
                    true);
            boolean isFlowDocumentType = documentEntity.getDocumentType() == 1;
            ParseUploadSyncResponse.UploadResponse newResponse = updateChildLevelChangesFromServer(dbHelper, obj,
                    documentEntity.getLocalId(), (isFlowDocumentType) ? 1 : 0, document, false);
            response.setAnyPagesUpdated(newResponse.isAnyPagesUpdated());
            if (newResponse.isConflicted()) {
                response.setConflicted(newResponse.isConflicted());
                response.setNeedToRetry(newResponse.isNeedToRetry());
            }
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }

        // Version and last_modified_date advance only when no conflict was reported. A conflicted
        // document keeps its previous values in document_base.
        if (!response.isConflicted()) {
            // Make updated data for below fields as actual synced data.
            ContentValues values = new ContentValues();
            values.put("version", obj.version);
            values.put("last_modified_date", obj.updateDate);
            dbHelper.getDB().update("document_base", values,
                    "server_id = ?",
                    new String[]{String.valueOf(obj.serverId)});
        }
        return response;
    }

    /**
     * Update the Document Name and mark the document as edited and ready for sync
     *
     * @param userId
     * @param documentId
     * @param name
     * @throws CloudError
     */
    public int updateDocumentName(String userId, int documentId, String name) throws CloudError {
        // The base row is copied into the main table before editing. The sync status is read
        // before the main helper is initialised here.
        if(!copyDocumentFromBaseToMain(documentId)) {
            throw CloudError.INTERNAL_ERROR;
        }
        InkSpaceFileManager.SyncStatus syncStatus = getDocumentSyncStatus(documentId);
        // during the editing, if document is syncing then fallback to Not_SYNCED,
        // otherwise document will never gets synced.
        if (syncStatus != InkSpaceFileManager.SyncStatus.SYNCING) {
            syncStatus = InkSpaceFileManager.SyncStatus.NOT_SYNCED;
        }
        ContentValues docDetails = new ContentValues();
        docDetails.put("name", name);
        docDetails.put("edit_status", 1);
        docDetails.put("sync_status", syncStatus.ordinal());
        // local_edit_date is compared against the base row in getDocumentList to decide whether
        // the document counts as edited.
        docDetails.put("local_edit_date", System.currentTimeMillis());

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if(!dbHelper.initDB()) {
            throw CloudError.INTERNAL_ERROR;
        }
        return updateDocument(dbHelper, documentId, docDetails);
    }

    /**
     * Update the Document Preview Image Status and mark the document as edited and ready for sync
     *
     * @param documentId
     * @param previewImageStatus
     * @throws CloudError
     */
    public int updatePreviewImageStatus(int documentId, int previewImageStatus)
            throws CloudError {
        // This follows the same sequence as updateDocumentName: copy from base, keep SYNCING or
        // else set NOT_SYNCED, then mark as edited.
        if(!copyDocumentFromBaseToMain(documentId)) {
            throw CloudError.INTERNAL_ERROR;
        }
        InkSpaceFileManager.SyncStatus syncStatus = getDocumentSyncStatus(documentId);
        // during the editing, if document is syncing then fallback to Not_SYNCED,
        // otherwise document will never gets synced.
        if (syncStatus != InkSpaceFileManager.SyncStatus.SYNCING) {
            syncStatus = InkSpaceFileManager.SyncStatus.NOT_SYNCED;
        }
        ContentValues docDetails = new ContentValues();
        docDetails.put("preview_image_status", previewImageStatus);
        docDetails.put("edit_status", 1);
        docDetails.put("sync_status", syncStatus.ordinal());
        docDetails.put("local_edit_date", System.currentTimeMillis());
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if(!dbHelper.initDB()) {
            throw CloudError.INTERNAL_ERROR;
        }
        return updateDocument(dbHelper, documentId, docDetails);
    }

    /**
     * All the document details will be returned. According to sortOrder returned in ascending/descending order
     *
     * @param userId
     * @param documentId
     * @param remainingDocCount
     * @param sortOrder
     * @throws CloudError
     */
    public ArrayList<DocumentEntity> getDocumentList(String userId, int documentId,
                                                     int remainingDocCount,
                                                     InkSpaceFileManager.SortOrder sortOrder) throws CloudError {
        boolean ascendingSortOrder = sortOrder == InkSpaceFileManager.SortOrder.ASCENDING;
        // A positive documentId acts as a paging cursor on local_id: greater ids when ascending,
        // smaller ids when descending. Zero or a negative value starts from the beginning. Results
        // are sorted by created_date, not by local_id.
        boolean isDocumentIdPresent = documentId > 0;

        String queryStringUser = " where " + "user_id" + " = ?";
        String[] userArgs = {String.valueOf(userId)};
        String queryStringDocument = (isDocumentIdPresent) ? " and " + "local_id" + ((ascendingSortOrder) ? " > " : " < ") + documentId : "";
        String sortCondition = " order by " + "created_date" + ((ascendingSortOrder) ? " ASC " : " DESC ");
        // The limit applies to each table separately, so the merged list can exceed it. For
        // example, with remainingDocCount 10, ten base rows plus ten main rows with different ids
        // give 20 entries.
        String limitCondition = " limit " + remainingDocCount;
        // Insertion order is kept, so every base row comes first in sorted order and main-only
        // rows are appended after them.
        LinkedHashMap<Integer, DocumentEntity> documentList = new LinkedHashMap<>();

        // retrieve from document_base table first.
        InkSpaceSyncDBHelper dbSyncHelper = InkSpaceSyncDBHelper.getInstance((context));
        if (dbSyncHelper.initDB()) {
            Cursor cursor = dbSyncHelper.getDB()
                    .rawQuery("select *" +
                            " from " + "document_base" + queryStringUser +
                            " and " + "delete_status" + " = " + 0 +
                            " " + queryStringDocument + sortCondition + limitCondition, userArgs);
            // An empty or null cursor adds nothing, and the cursor is still closed.
            if (cursor != null && cursor.getCount() > 0) {
                // move to the first row
                cursor.moveToFirst();
                do {
                    DocumentEntity documentEntity = new DocumentEntity(cursor);
                    documentList.put(documentEntity.getLocalId(), documentEntity);
                } while (cursor.moveToNext());
            }
            dbSyncHelper.closeCursor(cursor);
        } else {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        // retrieve from document table (main table)
        dbHelper = InkSpaceDBHelper.getInstance((context));
        if (dbHelper.initDB()) {
            Cursor cursor = dbHelper.getDB()
                    .rawQuery("select *" +
                            " from " + "document" + queryStringUser +
                            " and " + "delete_status" + " = " + 0 +
                            " " + queryStringDocument + sortCondition + limitCondition, userArgs);
            if (cursor != null && cursor.getCount() > 0) {
                // move to the first row
                cursor.moveToFirst();
                do {
                    DocumentEntity documentEntity = new DocumentEntity(cursor);
                    // When a document is in both tables, the base entity is kept. Its fields are
                    // overwritten from the main row only when the main local edit date is strictly
                    // newer, and the edit flags record which date comparisons favoured the main
                    // row.
                    if (documentList.containsKey(documentEntity.getLocalId())) {
                        DocumentEntity documentEntityFromMap = documentList.get(documentEntity.getLocalId());
                        /** before updating the every changes, need to check whether
                         * this document has any document level changes based on local edit date */
                        if (documentEntity.getLocalEditDate() >
                                documentEntityFromMap.getLocalEditDate()) {
                            documentEntityFromMap
                                    .setDocumentName(documentEntity.getDocumentName());
                            documentEntityFromMap
                                    .setPreviewImageStatus(documentEntity.getPreviewImageStatus());
                            documentEntityFromMap.setFilePath(documentEntity.getFilePath());
                            documentEntityFromMap.setFileUpdatedStatus(documentEntity
                                    .getFileUpdatedStatus());
                            documentEntityFromMap
                                    .setDeleteStatus(documentEntity.getDeleteStatus());
                            // The preview image path is copied only for documents of type 1.
                            if (documentEntityFromMap.getDocumentType() ==
                                    1) {
                                documentEntityFromMap.setPreviewImagePath(
                                        documentEntity.getPreviewImagePath());
                            }
                            documentEntityFromMap.setEditStatus(1);
                        } else {
                            documentEntityFromMap.setEditStatus(0);
                        }

                        if (documentEntity.getLocalPropertyEditDate() > documentEntityFromMap.getLocalPropertyEditDate()) {
                            documentEntityFromMap.setDocumentPropertyEditStatus(1);
                        } else {
                            documentEntityFromMap.setDocumentPropertyEditStatus(0);
                        }

                        if (documentEntity.getLocalChildEditDate() > documentEntityFromMap.getLocalChildEditDate()) {
                            documentEntityFromMap.setDocumentChildEditStatus(1);
                        } else {
                            documentEntityFromMap.setDocumentChildEditStatus(0);
                        }

                        // The resolve-conflict value always comes from the main row, whatever the
                        // edit dates.
                        documentEntityFromMap.setResolveConflict(documentEntity.getResolveConflict());
                    } else {
                        documentList.put(documentEntity.getLocalId(), documentEntity);
                    }
                } while (cursor.moveToNext());
            }
            InkSpaceDBHelper.closeCursor(cursor);
        } else {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        return new ArrayList<>(documentList.values());
    }

}
