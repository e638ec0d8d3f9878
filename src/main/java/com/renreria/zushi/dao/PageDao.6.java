package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.CacheFile;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.NotificationData;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import com.renreria.zushi.helpers.Utilities;

/**
 * This class acts like a DAO class for Page Entity In SQL DB
 */
public class PageDao {

    /* The context of this class*/
    private Context context;

    /* InkSpaceDBHelper to access database*/
    private InkSpaceDBHelper dbHelper;

    /**
     * This method will be called when a conflict is resolved successfully
     * So that it deletes all the record in the conflict table
     * And un-mark conflict flags in all other tables
     * @param source Source Database connector class {@link com.renreria.zushi.helpers.InkSpaceSyncDBHelper}
     * @param pageLocalId PAge local ID
     * @throws CloudError if an error happen while accessing the DB
     */
    public void resolveConflictOnPageSync(InkSpaceSyncDBHelper source, int pageLocalId) throws CloudError {

        try {
            // The local id and document id used below are read from this entity, not from
            // pageLocalId, so every update and delete is keyed to the page as stored.
            PageEntity pageEntity = PageDao.this.getPage(pageLocalId);
            ContentValues contentValues = new ContentValues();
            contentValues.put("conflict_status", 0);

            // This must run before the COUNT query below; with this page's flag already at 0, the
            // count covers only the other conflicted pages of the document.
            source.getDB().update("page_base", contentValues, "local_id = ?", new String[]{String.valueOf(pageEntity.getLocalId())});
            source.getDB().update("element_base", contentValues, "page_id = ?", new String[]{String.valueOf(pageEntity.getLocalId())});
            // clean up the conflict records from PAGE_CONFLICT table
            int affectedRows = deleteConflictedPageReferences(source, pageEntity.getLocalId());
            InkLog.i("InkSpace-PageDao", "Deleted #" + affectedRows + " records from PAGE_CONFLICT table.");

            // Check if the conflict status of this page is the only record in this document in
            // Page conflict table
            int conflictedPageCount = 0;
            boolean emptyConflictsForDocument;
            // COUNT(*) always yields one row, so moveToFirst normally succeeds and the flag
            // depends only on the count.
            Cursor nextPagesInConflictCursor = source.getDB().query("page_base"
                    , new String[]{"COUNT(*)"}
                    , "document_id = ? AND conflict_status = 1"
                    , new String[]{String.valueOf(pageEntity.getDocumentId())}
                    , null, null, null);
            if(nextPagesInConflictCursor.moveToFirst()){
                conflictedPageCount = nextPagesInConflictCursor.getInt(0);
                InkLog.i("InkSpace-PageDao", "Remaining Conflicted Pages : #" + conflictedPageCount);
            }
            // True only when a row was read and no page of the document is still conflicted; a
            // failed read leaves the document-level conflict untouched.
            emptyConflictsForDocument = (nextPagesInConflictCursor.moveToFirst() && conflictedPageCount == 0);
            InkSpaceDBHelper.closeCursor(nextPagesInConflictCursor);

            boolean documentConflictResolved = false;

            // If this page is the only conflict record for this document and there are no other
            // pending conflict records in other tables for this Document, un-mark document level conflict
            // and move back the records to base table from conflicts table.
            if(emptyConflictsForDocument){

                // Check if this document have any other conflicts in document level
                // before moving back records from conflict table to base
                boolean emptyDocumentPropertyConflicts = false;
                // Even with no conflicted pages left, a conflict on the document's own properties
                // keeps the document conflicted and blocks the move back to base.
                Cursor documentCursor = source.getDB().query("document_base"
                        , new String[]{"COUNT(*)"}
                        , "local_id = ? AND document_conflict_status = 1"
                        , new String[]{String.valueOf(pageEntity.getDocumentId())}
                        , null, null, null);

                int pendingConflicts = 0;
                if(documentCursor.moveToFirst()){
                    pendingConflicts = documentCursor.getInt(0);
                    InkLog.i("InkSpace-PageDao", "Document Level Conflicts : [" + (pendingConflicts == 0) + "] #" + conflictedPageCount);
                }
                if(documentCursor.moveToFirst() && pendingConflicts == 0){
                    emptyDocumentPropertyConflicts = true;
                }
                InkSpaceDBHelper.closeCursor(documentCursor);

                // if we are in a position to move records from CONFLICT table to base table, do that
                if(emptyDocumentPropertyConflicts){

                    // IS there any thing in CONFLICT table to move?
                    int documentConflictRows = 0;
                    // Decides how the document is restored: rows left in page_conflict mean the
                    // whole document is copied back from the conflict tables, none mean only the
                    // document row is restored.
                    Cursor conflictDocumentCursor = source.getDB().query("page_conflict"
                            , new String[]{"COUNT(*)"}
                            , "document_id = ?"
                            , new String[]{String.valueOf(pageEntity.getDocumentId())}
                            , null, null, null);
                    if(conflictDocumentCursor.moveToFirst()){
                        documentConflictRows = conflictDocumentCursor.getInt(0);
                    }
                    InkSpaceDBHelper.closeCursor(conflictDocumentCursor);

                    if(documentConflictRows > 0){
                        //Move the document records from CONFLICT table to base table
                        DocumentDao.getInstance(context).copyDocumentFromConflictToBaseTable(source, pageEntity.getDocumentId());
                    }else{
                        DocumentEntity documentEntity = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getConflictedDocument(pageEntity.getDocumentId());
                        // contentValues still holds conflict_status = 0 from the page reset, so
                        // that column is written to document_base together with these values.
                        contentValues.put("version", documentEntity.getVersion());
                        contentValues.put("last_sync_date", documentEntity.getLastSyncDate());
                        contentValues.put("last_modified_date", documentEntity.getModifiedDate());
                        contentValues.put("document_update_date", documentEntity.getDocumentUpdateDate());
                        contentValues.put("document_property_update_date", documentEntity.getDocumentPropertyUpdateDate());
                        contentValues.put("document_conflict_status", (short) 0);

                        source.getDB().update("document_base", contentValues, "local_id = ?", new String[]{String.valueOf(pageEntity.getDocumentId())});

                        affectedRows = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteConflictedDocumentReferences(source, pageEntity.getDocumentId());
                        InkLog.i("InkSpace-PageDao", "Deleted #" + affectedRows + " records from DOCUMENT_CONFLICT edit table.");
                    }
                    // Document level conflict is resolved.
                    documentConflictResolved = true;
                }
            }

            // emptyConflictsForDocument also decides whether the document's conflict status in the
            // edit table is reset; false selects the non-forced removal of the page's edit
            // records.
            deleteEditTableValuesOfPage(source, pageEntity, emptyConflictsForDocument, false);
            NotificationDao notificationDao = NotificationDao.getInstance(context);

            // Delete all the pending notifications of this page
            notificationDao.deletePendingPageNotifications(source, pageEntity.getLocalId());

            // Move all document level conflict from CONFLICT table to UPDATE table if exist.
            if(documentConflictResolved){
                // Only done once no page or property conflict remains for the document.
                notificationDao.moveDocumentConflictNotificationToUpdate(source, pageEntity.getDocumentId());
            }

        } catch (CloudError cloudError){
            throw cloudError;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * This method will store the preview image to local storage and
     * update the path in the DB
     *
     * @param imageData The preview Image data
     * @param isPng True if this is PNG image, False if it is JPEG
     * @param documentId Id of the document
     * @param pageId Id of the page to be updated with preview image
     * @return      File Path
     * @throws      CloudError if an error happen while accessing the DB
     */
    public String savePreviewImage(byte[] imageData, boolean isPng, int documentId, int pageId) throws CloudError{
        // Copy page entity from 'page_Base' to main 'page' table withing 'synchronized' block to make sure so that no other thread accesses database at the same time.
        if(!copyPageFromBaseToMain(documentId, pageId)){
            throw CloudError.INTERNAL_ERROR;
        }

        // Uses the dbHelper field, which updateDeleteStatus assigns.
        if(!dbHelper.initDB()){
            InkLog.e("InkSpace-PageDao", "Failed to initiate database connection");
            throw CloudError.INTERNAL_ERROR;
        }
        try {
            // The file is written before the transaction begins, so a rollback below does not
            // remove it.
            CacheFile cacheFile = Utilities.savePreviewImage(imageData, isPng, pageId);

            InkSpaceFileManager.SyncStatus pageSyncStatus = getPageSyncStatus(pageId);
            // A page that is being synced keeps SYNCING; every other state, SYNCED included,
            // becomes NOT_SYNCED because the page now carries a local edit.
            pageSyncStatus = (pageSyncStatus != InkSpaceFileManager.SyncStatus.SYNCING) ? InkSpaceFileManager.SyncStatus.NOT_SYNCED : pageSyncStatus;

            // Begin a non-exclusive transaction.
            dbHelper.getDB().beginTransactionNonExclusive();
            ContentValues contentValues = new ContentValues();
            contentValues.put("preview_image_path", cacheFile.getFilePath());
            contentValues.put("edit_status", 1);
            // The enum ordinal is stored, so reordering SyncStatus constants changes the meaning
            // of values already in the DB.
            contentValues.put("sync_status", pageSyncStatus.ordinal());
            contentValues.put("local_edit_date", System.currentTimeMillis());

            // Because "edit_status" is present, the document's child edit status is set to 1 by
            // this call.
            updatePageEditStatusWithValues(dbHelper, documentId, pageId, contentValues);
            
            // mark the transaction as successful
            dbHelper.getDB().setTransactionSuccessful();

            // The commit happens in the finally block, after the return value has been computed.
            return cacheFile.getFilePath();

        } catch (Exception e) {
            // Other exceptions are mapped to INTERNAL_ERROR without being logged.
            if( e instanceof CloudError) {
                throw (CloudError) e;
            }

            throw CloudError.INTERNAL_ERROR;
        } finally {
            // The check is needed because failures before beginTransactionNonExclusive reach this
            // block with no open transaction, and endTransaction would then throw.
            if( dbHelper.getDB().inTransaction())
                dbHelper.getDB().endTransaction();
        }
    }


    /**
     * Applies server changes to a page that may conflict with local device changes
     * @param source the DB helper class to access Database
     * @param pageProperties The server data
     * @param currentProperties Local device data
     * @param syncMode READ / EDIT
     * @param notificationPageEntity Notification data of the page
     * @param deleteExistingRecords true if the conflict table is updated, false for the base table
     * @return Result to be sent to Server
     * @throws CloudError CloudError
     */
    public ParseUploadSyncResponse.UploadResponse updateConflictedPageFromServer(InkSpaceSyncDBHelper source, ParseUploadSyncResponse.PageEntitySync pageProperties, PageEntity currentProperties, int syncMode, NotificationData.Page notificationPageEntity, boolean deleteExistingRecords) throws CloudError {
        // Compare Update Date of conflict entity and server data
        boolean anyPropertyChanged = false;
        ParseUploadSyncResponse.UploadResponse pageUploadResult = new ParseUploadSyncResponse.UploadResponse();

        // if the page is deleted from both server and device, there is no need to insert it to conflict.
        if (pageProperties.isDeleted && currentProperties.getDeleteStatus() == 1) {
            deleteBasePageReferences(source, currentProperties.getLocalId());
            InkSpaceDBHelper instance = InkSpaceDBHelper.getInstance(context);
            // If the edit DB cannot be opened, the page's edit records are kept and the method
            // still reports success.
            if (instance.initDB()){
                deleteEditedPageReferencesForceFully(instance, currentProperties.getLocalId());
            }
            pageUploadResult.setConflicted(false);
            pageUploadResult.setNeedToRetry(false);
            // page deleted
            notificationPageEntity.setAction((byte) 4);
            notificationPageEntity.setPageDetailsUpdate((byte) 0);
        }
        // if the page is deleted from the server and conflicted with device changes, copy the changes
        // from the server to conflict table before deleting the page from the base table
        else if (pageProperties.isDeleted && (currentProperties.getDeleteStatus() == 0)) {
            // The base row is kept and the version is not updated in this branch; the result is
            // conflicted only if any of the three local edit flags is set.
            insertPageFromServerToTable(source, pageProperties, currentProperties.getDocumentId(), currentProperties.getLocalId(), false);
            if (currentProperties.getEditStatus() == 1 || currentProperties.getPagePropertyEditStatus() == 1 || currentProperties.getPageChildEditStatus() == 1){
                pageUploadResult.setConflicted(true);
                pageUploadResult.setNeedToRetry(false);
            }

            // page deleted
            notificationPageEntity.setAction((byte) 4);
            notificationPageEntity.setPageDetailsUpdate((byte) 0);
        // if page deleted from device, but it was updated in the server, copy the details from the server and insert it into the conflict table to mark it as
        // conflicted with device changes because the device deletes the page.
        } else if (currentProperties.getDeleteStatus() == 1) {
            // Here the result of the child update is not used, so only the page's own edit_status
            // decides whether the upload is reported as conflicted.
            insertPageFromServerToTable(source, pageProperties, currentProperties.getDocumentId(), currentProperties.getLocalId(), false);
            updateChildLevelChangesFromServer(source, pageProperties, currentProperties, syncMode, notificationPageEntity, deleteExistingRecords);

            notificationPageEntity.setAction((byte) 5);
            notificationPageEntity.setPageDetailsUpdate((byte) 0);

            if (currentProperties.getEditStatus() == 1){
                pageUploadResult.setConflicted(true);
                pageUploadResult.setNeedToRetry(false);
            }

        } else {
            // page level changes
            if (pageProperties.pageUpdateDate > currentProperties.getPageUpdateDate()) {
                // deleteExistingRecords takes the insert path even without a local page edit.
                if (currentProperties.getEditStatus() == 1 || deleteExistingRecords) {
                    // insert page to base table if there is no already a page-level change
                    anyPropertyChanged = insertPageFromServerToTable(source, pageProperties, currentProperties.getDocumentId(), currentProperties.getLocalId(), false);

                    if (currentProperties.getEditStatus() == 1) {
                        pageUploadResult.setConflicted(true);
                        pageUploadResult.setNeedToRetry(false);

                        // page level - conflict details
                        notificationPageEntity.setPageDetailsConflict((byte) 1);
                        notificationPageEntity.setPageDetailsUpdate((byte) 0);
                    }

                    // page level - update details
                    notificationPageEntity.setAction((byte) 1);

                } else {
                    updatePageLevelChangesFromServer(source, pageProperties);

                }
            }

            // page-property level changes
            if (pageProperties.propertyUpdateDate > currentProperties.getPagePropertyUpdateDate()) {

                //if there are no value updates in this page level changes, just copy the records from server
                if (currentProperties.getPagePropertyEditStatus() != 1 && !deleteExistingRecords) {
                    // for every page property if a property exist in the base table, update it, if not insert it
                    updatePropertyLevelChangesFromServer(source, pageProperties, currentProperties.getLocalId(), true);

                //if there are values updates in this page level changes, but still page is not inserted to conflict table, insert and modify that record
                } else {

                    // Skipped when the page level already inserted the server copy above.
                    if (!anyPropertyChanged) {
                        anyPropertyChanged = insertPageFromServerToTable(source, pageProperties, currentProperties.getDocumentId(), currentProperties.getLocalId(), false);

                        if (currentProperties.getPagePropertyEditStatus() == 1) {
                            pageUploadResult.setConflicted(true);
                            pageUploadResult.setNeedToRetry(false);

                            // page level - conflict details
                            notificationPageEntity.setPageDetailsConflict((byte) 1);
                            notificationPageEntity.setPageDetailsUpdate((byte) 0);
                        }

                        // page - update details
                        notificationPageEntity.setAction((byte) 1);
                    }

                    // Update the conflict table
                    updatePropertyLevelChangesFromServer(source, pageProperties, currentProperties.getLocalId(), false);
                }
            }

            // Child entity extraction
            ParseUploadSyncResponse.UploadResponse result = updateChildLevelChangesFromServer(source, pageProperties, currentProperties, syncMode, notificationPageEntity, deleteExistingRecords);
            // Only a conflicted child result is copied over, so a clean child result never clears
            // a conflict set at page or property level.
            if (result.isConflicted()) {
                pageUploadResult.setConflicted(result.isConflicted());
                pageUploadResult.setNeedToRetry(result.isNeedToRetry());
            }

            // Update the version in this table
            ContentValues contentValuesForUpdate = new ContentValues();
            contentValuesForUpdate.put("version", pageProperties.version);
            contentValuesForUpdate.put("last_modified_date", pageProperties.updateDate);

            // Rows are matched by server_id, and the conflict copy is the one versioned when
            // deleteExistingRecords is true.
            String tableToUpdate = deleteExistingRecords ? "page_conflict" : "page_base";
            String whereClause = "server_id = ?";

            source.getDB().update(tableToUpdate, contentValuesForUpdate, whereClause, new String[]{String.valueOf(pageProperties.serverId)});
        }

        return pageUploadResult;
    }

    /**
     * Applies server changes to a page in the base table
     * @param source the DB helper class to access Database
     * @param pageProperties The server data
     * @param currentProperties Local device data
     * @param syncMode READ / EDIT
     * @param notificationPageEntity Notification data of the page
     * @return Result to be sent to Server
     * @throws CloudError CloudError
     */
    public ParseUploadSyncResponse.UploadResponse updatePageFromServer(InkSpaceSyncDBHelper source, ParseUploadSyncResponse.PageEntitySync pageProperties, PageEntity currentProperties, int syncMode, NotificationData.Page notificationPageEntity) throws CloudError {
        ParseUploadSyncResponse.UploadResponse pageUploadResult = new ParseUploadSyncResponse.UploadResponse();
        // Pages after the deleted one are shifted down in both the base and the edit table; the
        // version is not updated on this path.
        if (pageProperties.isDeleted) {
            deleteBasePageReferences(source, currentProperties.getLocalId());
            updatePageIndexOnDelete(source, currentProperties.getDocumentId(), currentProperties.getPageIndex());
            notificationPageEntity.setAction((byte) 4);    // page deleted
            notificationPageEntity.setPageDetailsUpdate((byte) 0);

            return pageUploadResult;
        }
        try {
            // The action is set before the updates; if one of them fails, the error surfaces as
            // INTERNAL_ERROR.
            notificationPageEntity.setAction((byte) 1); // page update
            updatePageLevelChangesFromServer(source, pageProperties);

            // for every page property if a property exist in the base table, update it, if not insert it
            updatePropertyLevelChangesFromServer(source, pageProperties, currentProperties.getLocalId(), true);

            ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();

            // false writes the children to the base table.
            ParseUploadSyncResponse.UploadResponse result = updateChildLevelChangesFromServer(source, pageProperties, currentProperties, syncMode, notificationPageEntity, false);
            if (result.isConflicted()) {
                // The server copy of the page goes to the conflict table only when one of its
                // children conflicts.
                insertPageFromServerToTable(source, pageProperties, currentProperties.getDocumentId(), currentProperties.getLocalId(), false);
                pageUploadResult.setConflicted(result.isConflicted());
                pageUploadResult.setNeedToRetry(result.isNeedToRetry());
            }
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }

        // Reached only when every step above succeeded.
        ContentValues contentValuesForUpdate = new ContentValues();
        contentValuesForUpdate.put("version", pageProperties.version);
        contentValuesForUpdate.put("last_modified_date", pageProperties.updateDate);

        String tableToUpdate = "page_base";
        String whereClause = "server_id = ?";

        source.getDB().update(tableToUpdate, contentValuesForUpdate, whereClause, new String[]{String.valueOf(pageProperties.serverId)});
        return pageUploadResult;
    }

    /**
     * Update the given page to its base table
     *
     * @param updatedValues page _base table columns (Sever original version)
     * @param pageLocalId Id of the page
     * @param source database connector class {@link com.renreria.zushi.helpers.InkSpaceSyncDBHelper}
     * @return No.of rows affected
     * @throws CloudError if an error happen while accessing the DB
     */
    public int updateBasePage(ContentValues updatedValues, int pageLocalId, InkSpaceSyncDBHelper source) throws CloudError {

        // Initialised on each call; a result of 0 means no base row has this local id.
        if(!source.initDB()){
            throw CloudError.INTERNAL_ERROR;
        }
        int affectedRows = source.getDB().update("page_base"
                , updatedValues
                , "local_id = ?"
                , new String[]{String.valueOf(pageLocalId)});

        String logMsg = "No.of rows affected with update query @ page#" + pageLocalId + "= " + affectedRows + " Values : [" + updatedValues.toString() + "]";
        InkLog.i("InkSpace-PageDao", logMsg);

        return affectedRows;
    }

    /**
     * Marks the page as deleted and marks its document as having child edits.
     *
     * @param pageId Id of the page
     * @param documentId Id of the document
     * @return the no. of rows affected on the update of the 'page' table
     * @throws Exception
     */
    public int updateDeleteStatus(int pageId, int documentId) throws Exception {
        // Copy page entity from 'page_Base' to main 'page' table withing 'synchronized' block to make sure so that no other thread accesses database at the same time.
        if(!copyPageFromBaseToMain(documentId, pageId)){
            throw CloudError.INTERNAL_ERROR;
        }

        // Retrieve instance of InkSpaceDBHelper
        dbHelper = InkSpaceDBHelper.getInstance(context);

        // Initialize the database connection
        if(!dbHelper.initDB()){
            InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
            throw new Exception("Failed to initiate database connection");
        }

        try {
            // Get Page Sync status
            InkSpaceFileManager.SyncStatus pageSyncStatus = getPageSyncStatus(pageId);
            pageSyncStatus = (pageSyncStatus != InkSpaceFileManager.SyncStatus.SYNCING) ? InkSpaceFileManager.SyncStatus.NOT_SYNCED : pageSyncStatus;

            // Get Document Sync status
            DocumentDao documentDao = DocumentDao.getInstance(context);
            InkSpaceFileManager.SyncStatus docSyncStatus = documentDao.getDocumentSyncStatus(documentId);
            docSyncStatus = (docSyncStatus != InkSpaceFileManager.SyncStatus.SYNCING) ? InkSpaceFileManager.SyncStatus.NOT_SYNCED : docSyncStatus;

            // Begin a non-exclusive transaction.
            dbHelper.getDB().beginTransactionNonExclusive();

            // Content values
            ContentValues contentValues = new ContentValues();
            contentValues.put("delete_status", 1);
            contentValues.put("edit_status", 1);
            contentValues.put("sync_status", pageSyncStatus.ordinal());
            contentValues.put("local_edit_date", System.currentTimeMillis());

            // Update pages DB entity in 'page' table
            int affectedRows = updatePage(dbHelper, contentValues, pageId);
            // Zero rows aborts the operation, and the document update is never attempted.
            if(affectedRows <= 0) {
                InkLog.e("InkSpace-PageDao", "Failed to delete page.");
                throw new Exception("Error - Failed to delete page");
            }

            // Update document entity DB entity in 'document' table
            contentValues = new ContentValues();
            contentValues.put("sync_status", docSyncStatus.ordinal());
            contentValues.put("document_child_edit_status", 1);
            contentValues.put("local_child_edit_date", System.currentTimeMillis());

            // The document must also match a row, or the page update is rolled back with it.
            if(documentDao.updateDocumentEditStatusWithValues(dbHelper,documentId, contentValues) <= 0){
                InkLog.e("InkSpace-PageDao", "Failed to delete page.");
                throw new Exception("Error - Failed to delete page");
            }

            // mark delete status as true in 'page_base' table
            InkSpaceSyncDBHelper syncDBHelper  = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());

            if(syncDBHelper.initDB()) {
                ContentValues values = new ContentValues();

                values.put("delete_status", 1);
                int baseAffectedRows = syncDBHelper.getDB().update("page_base", values, "local_id = ?", new String[]{String.valueOf(pageId)});

                InkLog.i("InkSpace-PageDao", "Delete Page - No of rows affected @ page-base #" + baseAffectedRows);
            }

            // mark the transaction as successful
            dbHelper.getDB().setTransactionSuccessful();
            // The transaction commits in the finally block after this return value is fixed.
            return affectedRows;

        } catch (Exception e) {
            InkLog.printStackTrace(e);
            // Both branches rethrow the same exception after logging it.
            if( e instanceof CloudError) {
                throw (CloudError) e;
            } else {
                throw e;
            }

        } finally {
            if( dbHelper.getDB().inTransaction())
                dbHelper.getDB().endTransaction();
        }
    }

    /**
     * Queries DB to update a page
     *
     * @param pageId Id of the page to be updated
     * @param sourceHelper    database connector class {@link com.renreria.zushi.helpers.InkSpaceDBHelper}
     * @param  contentValues update query
     * @return       No.of rows affected
     * @throws       CloudError if an error happen while accessing the DB
     */
    public synchronized int updatePage(InkSpaceDBHelper sourceHelper, ContentValues contentValues, int pageId) throws CloudError {
        // synchronized locks only this PageDao instance, so callers holding other instances are
        // not serialized.
        String tableName = "page";
        String whereClause = "local_id = ?";

        // 0 rows means the page was never copied into the edit table.
        int affectedRows = sourceHelper.getDB().update(tableName, contentValues, whereClause, new String[]{String.valueOf(pageId)});
        InkLog.i("InkSpace-PageDao", "No.of rows affected with update query @ page#" + pageId + "= " + affectedRows + " Values : [" + contentValues.toString() + "]");

        return affectedRows;
    }

    /**
     * Updates page entity in the "page" table with edit status & sync status changes.
     *
     * @param sourceHelper database connector class {@link com.renreria.zushi.helpers.InkSpaceDBHelper}
     * @param documentId Id of the document
     * @param pageId Id of the page
     * @param pageDataWithEditStatus Page entity in "page" table with edit & sync status included.
     * @return no. of rows affected on the update
     * @throws Exception
     */
    public int updatePageEditStatusWithValues(InkSpaceDBHelper sourceHelper, int documentId, int pageId, ContentValues pageDataWithEditStatus) throws Exception {
        // setting the edit status of document depending on type of operation.
        int documentChildEditStatus;
        // The order decides which flag wins: a map with edit_status 1 and
        // page_property_edit_status 0 gives the document 1.
        if(pageDataWithEditStatus.containsKey("edit_status")) {
            documentChildEditStatus = pageDataWithEditStatus.getAsInteger("edit_status");
        }else if (pageDataWithEditStatus.containsKey("page_property_edit_status")) {
            documentChildEditStatus = pageDataWithEditStatus.getAsInteger("page_property_edit_status");
        }else if (pageDataWithEditStatus.containsKey("page_child_edit_status")){
            documentChildEditStatus = pageDataWithEditStatus.getAsInteger("page_child_edit_status");
        }else {
            InkLog.e("InkSpace-PageDao", "Edit Status Not Found");
            // At least one of the three edit flags must be supplied.
            throw CloudError.INTERNAL_ERROR;
        }

        // Check the Sync Status
        DocumentDao documentDao = DocumentDao.getInstance(context);
        // Read before the page update; as with pages, only SYNCING is kept.
        InkSpaceFileManager.SyncStatus documentSyncStatus = documentDao.getDocumentSyncStatus(documentId);
        final InkSpaceFileManager.SyncStatus docSyncStatus = (documentSyncStatus != InkSpaceFileManager.SyncStatus.SYNCING) ? InkSpaceFileManager.SyncStatus.NOT_SYNCED : documentSyncStatus;

        // The page row count is not checked; only the document update count is returned.
        updatePage(sourceHelper, pageDataWithEditStatus, pageId);

        // Mark the document as Edited.
        ContentValues documentContentValues = new ContentValues();
        documentContentValues.put("sync_status", docSyncStatus.ordinal());
        documentContentValues.put("document_child_edit_status", documentChildEditStatus);
        documentContentValues.put("local_child_edit_date", System.currentTimeMillis());

        return documentDao.updateDocumentEditStatusWithValues(sourceHelper, documentId, documentContentValues);
    }

    /**
     * This function is called when a page is dropped or inserted, to update the page indexes forward/backward (whatever the order specified)
     *
     * @param source 		{@link com.renreria.zushi.helpers.InkSpaceSyncDBHelper}
     * @param documentId 	Id of the document
     * @param index 		Page Index to start the shift
     * @param isInsert 		true for insert, false for delete
     * @throws 				CloudError if the sync database cannot be initialised
     */
    public void updatePageIndexOnBaseTable(InkSpaceSyncDBHelper source, int documentId, int index, boolean isInsert) throws CloudError {
        // Check if db instance is given, if not retrieve it
        if(source == null){
            // A passed-in source is assumed to be already initialised; only a null source is
            // opened here.
            source = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            if(!source.initDB()){
                InkLog.i("InkSpace-PageDao", "Failed to init InkSpaceSyncDBHelper instance. PageDao#getNewPageIndexToInsert(...)");
                throw CloudError.INTERNAL_ERROR;
            }
        }

        // If the page is inserted, increase the index of other pages, if deleted do decrease o/w
        int updateDirection = isInsert ? 1 : -1;
        // The shift includes page_index == index: inserting at 2 into pages 0..4 moves 2,3,4 to
        // 3,4,5.
        String sqlQuery = "UPDATE page_base SET page_index = page_index + ? WHERE document_id = ? AND page_index >= ?";

        source.getDB().execSQL(sqlQuery, new String[]{String.valueOf(updateDirection), String.valueOf(documentId), String.valueOf(index)});
    }

    /**
     * This method shifts back the page indexes of the pages following a deleted page
     * @param source {@link com.renreria.zushi.helpers.InkSpaceSyncDBHelper}
     * @param documentId Id of the document
     * @param newIndex Page index of the deleted page
     * @throws CloudError exception
     */
    public void updatePageIndexOnDelete(InkSpaceSyncDBHelper source, int documentId, int newIndex) throws CloudError {
        // Start the shift at the page following the deleted one
        newIndex++;

        // After the increment, deleting page 2 of pages 0..4 moves 3,4 to 2,3, and the deleted row
        // keeps its index.
        updatePageIndexOnBaseTable(source, documentId, newIndex, false);
        // If the edit DB cannot be opened, the edit table is left unshifted while the base table
        // was already shifted.
        updatePageIndexOnEditTable(documentId, newIndex, false);
    }

    /**
     * This function is called when a page is dropped or inserted, to update the page indexes forward/backward (whatever the order specified)
     *
     * @param documentId 	Id of the document
     * @param index 		Page Index to start the shift
     * @param isInsert 		true for insert, false for delete
     * @throws 				CloudError if an error happen while accessing the DB
     */
    public void updatePageIndexOnEditTable(int documentId, int index, boolean isInsert) throws CloudError {
        // Retrieve the edit database
        InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        // Returns without shifting and without an error.
        if(!dbHelper.initDB()){
            return;
        }

        // If the page is inserted, increase the index of other pages, if deleted do decrease o/w
        int updateDirection = isInsert ? 1 : -1;
        String sqlQuery = "UPDATE page SET page_index = page_index + ? WHERE document_id = ? AND page_index >= ?";

        dbHelper.getDB().execSQL(sqlQuery, new String[]{String.valueOf(updateDirection), String.valueOf(documentId), String.valueOf(index)});
    }

    /**
     * this Query basically resets the edit status of all tables after sync.
     *
     * @param source database connector class {@link com.renreria.zushi.helpers.InkSpaceSyncDBHelper}
     * @param residingDoc {@link com.renreria.zushi.entity.PageEntity} of the page for which edit status to be reset
     * @param anyConflictExist if true, the conflict status of the document is reset as well
     * @param isInsertedFromSync if true, the edited page references are deleted forcefully
     * @throws CloudError throw exception
     */
    public void deleteEditTableValuesOfPage(InkSpaceSyncDBHelper source, PageEntity residingDoc, boolean anyConflictExist, boolean isInsertedFromSync) throws CloudError {
        String tableToUpdate;
        String whereClause;
        ContentValues values = new ContentValues();
        InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());

        // Nothing is reset when the edit DB cannot be opened.
        if(!dbHelper.initDB()) {
            return;
        }

        int deleteRowsCount;

        // Sync-inserted pages use the forced removal; all others use the regular one.
        if(isInsertedFromSync)
            deleteRowsCount = deleteEditedPageReferencesForceFully(dbHelper, residingDoc.getLocalId());
        else
            deleteRowsCount = deleteEditedPageReferences(dbHelper, residingDoc.getLocalId());

        InkLog.i("InkSpace-PageDao", "Deleted #" + deleteRowsCount + " records from PAGE edit table.");

        // reset the document "childedit status" in document_base table if no edited page of the document is left
        int pageCount = 0;
        boolean isLastPage = false;
        // Counts every page of the document still in the edit table, edited or not; this runs
        // after this page's records were removed.
        Cursor pageCursor = dbHelper.getDB().query("page"
                , new String[]{"COUNT(*)"}
                , "document_id = ?"
                , new String[]{String.valueOf(residingDoc.getDocumentId())}
                , null, null, null);

        if(pageCursor.moveToFirst()) {
            pageCount = pageCursor.getInt(0);
        }

        // Only a read count of 0 clears the document's child edit status.
        if(pageCursor.moveToFirst() && pageCount == 0) {
            isLastPage = true;
        }

        InkSpaceDBHelper.closeCursor(pageCursor);

        if(isLastPage) {
            values.clear();
            values.put("document_child_edit_status", (short) 0);
            values.put("local_child_edit_date", System.currentTimeMillis());

            tableToUpdate = "document_base";
            whereClause = "local_id = ?" ;

            source.getDB().update(tableToUpdate, values, whereClause, new String[]{String.valueOf(residingDoc.getDocumentId())});
        }

        // If the document itself has no pending edits, mark it as synced in the base table
        // and, if no edited page is left, remove the document from the edit table.
        boolean clearResidingDocEditStatus = false;
        // With no document row in the edit table, moveToFirst fails and the base table keeps its
        // edit status.
        Cursor currentDocCursor = dbHelper.getDB().query("document"
                , new String[]{"edit_status", "document_property_edit_status"}
                , "local_id = ?"
                , new String[]{String.valueOf(residingDoc.getDocumentId())}
                , null, null, null);

        // Column 0 is edit_status and column 1 is document_property_edit_status, as in the
        // projection; any value other than 1 counts as unedited.
        if(currentDocCursor.moveToFirst()
                && currentDocCursor.getInt(0) != 1
                && currentDocCursor.getInt(1) != 1) {

            clearResidingDocEditStatus = true;
        }

        InkSpaceDBHelper.closeCursor(currentDocCursor);

        if(clearResidingDocEditStatus) {
            values.clear();
            values.put("sync_status", InkSpaceFileManager.SyncStatus.SYNCED.ordinal());
            values.put("edit_status", (short) 0);
            values.put("local_edit_date", System.currentTimeMillis());

            tableToUpdate = "document_base";
            whereClause = "local_id = ?" ;

            source.getDB().update(tableToUpdate, values, whereClause, new String[]{String.valueOf(residingDoc.getDocumentId())});

            // The document leaves the edit table only when it has no edits of its own and no pages
            // remain there.
            if(isLastPage) {
                DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                documentDao.deleteEditedDocumentReferencesForceFully(dbHelper, residingDoc.getDocumentId());
            }
        }

        // Reset the conflict status of the document
        if(anyConflictExist) {
            // This resets the edit-table document, not document_base; values is cleared first
            // because it is reused across the updates above.
            values.clear();
            values.put("conflict_status", 0);
            tableToUpdate = "document" ;
            whereClause = "local_id = ?" ;
            dbHelper.getDB().update(tableToUpdate, values, whereClause, new String[]{String.valueOf(residingDoc.getDocumentId())});
        }
    }
}
