package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.classes.ConflictedInkSpacePage;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.NotificationData;
import com.renreria.zushi.helpers.NotificationManager;
import com.renreria.zushi.helpers.ParseDownloadSyncResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Data layer for page table of InkSpace database
 *
 */
public class PageDao {
    /**
     * Used by the conflict-resolution methods for database and DAO lookups. Some other calls use
     * CloudInkSpace.getCloudInkSpaceContext() instead.
     */
    private Context context;


    /**
     * Inserts a page record as a new page into page table.
     * Used for resolve conflict keep both version.
     *
     * @param localDB local db.
     * @param pageSourceEntity page source entity.
     * @param localDocumentId local document id.
     * @param isResolveConflict true if the insert is done for resolve conflict.
     * @return the page local id inserted in the table.
     * @throws CloudError
     */
    public int manageConflictInsertAsNewRecord(final InkSpaceDBHelper localDB, final PageEntity pageSourceEntity, final int localDocumentId, final boolean isResolveConflict) throws CloudError {
        int pageID;
        pageID = getPageIdToInsert(); //-- get next page id to insert as new page in db.

        final ContentValues contentValues = new ContentValues();
        contentValues.put("local_id", pageID);
        contentValues.put("server_id", pageSourceEntity.getServerId());
        contentValues.put("document_id", localDocumentId);
        // For keep-both, the copy gets a fresh index in the target document instead of reusing the
        // source page's index.
        contentValues.put("page_index", isResolveConflict ? getNewPageIndexToInsert(null, localDocumentId) : pageSourceEntity.getPageIndex()); //keepbothversion : get new index for page insert.
        contentValues.put("version", pageSourceEntity.getVersion());
        // All three edit statuses are dirty (1) and all three edit dates are "now", so the copy is
        // treated as a locally edited page.
        contentValues.put("edit_status", (short) 1); // set edit-status (dirty)
        contentValues.put("page_property_edit_status", (short) 1);
        contentValues.put("page_child_edit_status", (short) 1);
        contentValues.put("local_edit_date", System.currentTimeMillis());
        contentValues.put("local_property_edit_date", System.currentTimeMillis());
        contentValues.put("local_child_edit_date", System.currentTimeMillis());

        //rename page preview image with new id.
        if (pageSourceEntity.getPreviewImagePath() != null && pageSourceEntity.getPreviewImagePath().length() > 0) {
            //recalculate the preview image path according to the new page id and update the preview path
            try {
                final File oldPreview = new File(pageSourceEntity.getPreviewImagePath());
                if (oldPreview.exists()) {
                    // The preview is renamed to match the new page id, e.g. page 42 gives
                    // "PGEPreview42_l" in the same folder. If the old file is missing,
                    // preview_image_path is left unset on the new row.
                    final File newPreview = new File(oldPreview.getParent() + File.separatorChar + "PGEPreview" + pageID + "_l");
                    oldPreview.renameTo(newPreview);
                    contentValues.put("preview_image_path", newPreview.getAbsolutePath());
                }
            } catch (Exception ex) {
                //preview file image is not mandatory for insert operation so don't throw this error.
                ex.printStackTrace();
            }
        }

        // resolve_conflict 2 marks a keep-both copy. resetResolveConflictFlag only resets 1, so
        // this mark is left alone there.
        if (isResolveConflict) {
            contentValues.put("resolve_conflict", (short) 2);
        }

        int insertStatus = (int) localDB.getDB().insert("page", "", contentValues);

        // insert() returns -1 on failure. A row id of 0 is also treated as a failure here.
        if (insertStatus <= 0) {
            InkLog.e("InkSpace-PageDao", "Failed to insert a page into page table with [local copy] values.");
            throw CloudError.INTERNAL_ERROR;
        }

        InkLog.i("InkSpace-PageDao", "Successfully inserted a page into page table with [local copy] values");

        //--- add metadata for inserted page when conflict manage as new.
        List<MetaDataEntity> metaDataList = null;
        // With unsaved property edits (status 1), the current properties are copied. Otherwise the
        // base copy of the properties is used.
        if (pageSourceEntity.getPagePropertyEditStatus() == 1) {
            metaDataList = getMetaDataList(pageSourceEntity.getLocalId());
        } else {
            metaDataList = getMetaDataListBase(pageSourceEntity.getLocalId());
        }

        // A failure on any property aborts with INTERNAL_ERROR. Rows already inserted stay unless
        // the caller's transaction rolls back.
        for (final MetaDataEntity metaData : metaDataList) {
            final ContentValues values = new ContentValues();
            values.put("page_id", pageID);
            values.put("property", metaData.getProperty());
            values.put("value", metaData.getValue());
            if (localDB.getDB().insert("page_property", "", values) < 0) {
                StringBuilder errMessage = new StringBuilder();
                errMessage.append("Failed to add metadata for [new] page @").append(pageID).append(" [").append(values.toString()).append("]");
                InkLog.i("InkSpace-PageDao", errMessage.toString());
                throw CloudError.INTERNAL_ERROR;
            }
        }

        //get elements of source page and insert elements into new page.
        final List<ElementEntity> elementList = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getElements(pageSourceEntity.getDocumentId(), pageSourceEntity.getLocalId());
        // Elements are read under the source page's document id but inserted under localDocumentId
        // and the new page id.
        for (ElementEntity elementEntity : elementList) {
            ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).manageConflictInsertAsNewRecord(localDB, elementEntity, localDocumentId, pageID);
        }
        return pageID;
    }

    /**
     * Keep both version for page and document.
     * @param page ConflictedInkSpacePage
     * @throws CloudError
     */
    public void manageConflictWithBothVersion(final ConflictedInkSpacePage page) throws CloudError {
        //init databases
        final InkSpaceDBHelper localDB = InkSpaceDBHelper.getInstance(context);
        if (!localDB.initDB()) {
            InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        final InkSpaceSyncDBHelper syncDB = InkSpaceSyncDBHelper.getInstance(context);
        if (!syncDB.initDB()) {
            InkLog.d("InkSpace-PageDao", "InkSpaceSync - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        int insertedPageId = 0;

        try {

            //begin transactions
            syncDB.getDB().beginTransactionNonExclusive(); //-- sync database
            localDB.getDB().beginTransactionNonExclusive(); //-- main database

            //------step# 1. insert a local copy of the page.
            final PageEntity insertPagedata = getPage(page.getId());
            // The copy is inserted into the same document as the original page.
            insertedPageId = manageConflictInsertAsNewRecord(localDB, insertPagedata, insertPagedata.getDocumentId(), true);

            //------step# 2. delete pending page notification.

            NotificationDao.getInstance(context).deletePendingPageNotifications(syncDB, page.getId());

            //-------step# 3. add document notification.

            final NotificationData.Document document = new NotificationData.Document();
            // Action 1 on the document and action 3 on the local copy page describe this keep-both
            // result in the notification.
            document.setDocumentId(page.getDocumentId());
            document.setDocumentDetailsUpdate((byte) 0);
            document.setDocumentDetailsConflict((byte) 0);
            document.setAction((byte) 1);

            ///------step# 4. add the local copy page notification

            final NotificationData.Page localPageNotification = new NotificationData.Page();
            localPageNotification.setPageId(insertedPageId);
            localPageNotification.setPageDetailsUpdate((byte) 0);
            localPageNotification.setPageDetailsConflict((byte) 0);
            localPageNotification.setAction((byte) 3);

            document.addPage(localPageNotification);

            //revert server version of current page and record whether a conflict still exists.
            final NotificationData.Page serverPageNotification = new NotificationData.Page();
            document.addPage(serverPageNotification);

            // The server page notification is attached to the document before this call fills it.
            // The return value decides whether the document goes to the conflict list or the
            // update list.
            boolean isConflictExit = manageConflictWithServerVersion(syncDB, page, false, serverPageNotification);

            final ArrayList<NotificationData.Document> updateList = new ArrayList<>();
            final ArrayList<NotificationData.Document> conflictList = new ArrayList<>();

            if (isConflictExit) { // put it in conflict.
                conflictList.add(document);
            } else { //no conflict detected.and remove the notification from the conflict list.
                updateList.add(document);
                NotificationDao.getInstance(context).moveDocumentConflictNotificationToUpdate(syncDB, page.getDocumentId());
            }

            //------------------------------------------ add new row of notification in notificationTable and notify. -----------
            final int id = ParseDownloadSyncResponse.addDocumentToNotificationTable(syncDB, updateList, conflictList);
            // The notification row is added inside the sync transaction, and listeners are told
            // before the commit.
            NotificationManager.getInstance().sendDownloadSyncCompletedNotification(id);


            // The main database is marked successful before the sync database. If anything throws
            // before both calls, the finally block ends each open transaction and rolls it back.
            // These are two separate databases, so each commits on its own.
            localDB.getDB().setTransactionSuccessful();
            syncDB.getDB().setTransactionSuccessful();

        } catch (final CloudError ex) {
            throw ex;
        } catch (final Exception ex) {
            throw CloudError.INTERNAL_ERROR;
        } finally {
            //if still in transaction end it by failing
            if (localDB.getDB().inTransaction()) {
                localDB.getDB().endTransaction();
            }
            if (syncDB.getDB().inTransaction()) {
                syncDB.getDB().endTransaction();
            }
        }


        //------------------------------ step# 5. upload local conflict copy.-----------------
        if (insertedPageId > 0) {
            UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncPageResolveConflict(insertedPageId, false, false, true);
        }


    }

    /**
     * Keep local version.
     *
     * @param pageID page local id.
     * @throws CloudError
     */
    public void manageConflictWithLocalVersion(final int pageID) throws CloudError {

        //----------page level conflict
        //init database
        final InkSpaceDBHelper localDB = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if (!localDB.initDB()) {
            InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        final ContentValues contentValues = new ContentValues();
        contentValues.put("resolve_conflict", (short) 1); // set resolve conflict (keep local)
        // An unknown pageID updates no row, and then no upload is started and no error is raised.
        if (localDB.getDB().update("page", contentValues, "local_id = ?", new String[]{String.valueOf(pageID)}) > 0) {
            UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncPageResolveConflict(pageID, false, true, false);
        }

    }

    /**
     * Keep server version.
     * Also revert local version.
     *
     * @param page page entity.
     * @param keepNotResolvedConflict true to sync the document after the page is resolved.
     * @throws CloudError
     */
    public void manageConflictWithServerVersion(final ConflictedInkSpacePage page, boolean keepNotResolvedConflict) throws CloudError {

        // init database
        final InkSpaceSyncDBHelper localDB = InkSpaceSyncDBHelper.getInstance(context);
        if (!localDB.initDB()) {
            InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        // Only the sync database is touched here. The local page row is not changed by this
        // method.
        try {
            //begin transactions
            localDB.getDB().beginTransactionNonExclusive();

            // delete pending page notifications.
            NotificationDao.getInstance(context).deletePendingPageNotifications(localDB, page.getId());

            //add document notification.
            final NotificationData.Document document = new NotificationData.Document();
            document.setDocumentId(page.getDocumentId());
            document.setDocumentDetailsUpdate((byte) 0);
            document.setDocumentDetailsConflict((byte) 0);
            document.setAction((byte) 1);

           //revert server version of current page and record whether a conflict still exists.
            final NotificationData.Page serverPageNotification = new NotificationData.Page();
            document.addPage(serverPageNotification);

            boolean isConflictExit = manageConflictWithServerVersion(localDB, page, false, serverPageNotification);

            final ArrayList<NotificationData.Document> updateList = new ArrayList<>();
            final ArrayList<NotificationData.Document> conflictList = new ArrayList<>();

            if (isConflictExit) { // put it in conflict.
                conflictList.add(document);
            } else { //no conflict detected.and remove the notification from the conflict list.
                updateList.add(document);
                NotificationDao.getInstance(context).moveDocumentConflictNotificationToUpdate(localDB, page.getDocumentId());
            }

            // add new row of notification in notificationTable and notify.
            final int id = ParseDownloadSyncResponse.addDocumentToNotificationTable(localDB, updateList, conflictList);
            NotificationManager.getInstance().sendDownloadSyncCompletedNotification(id);

            localDB.getDB().setTransactionSuccessful();
        } catch (final CloudError ex) {
            throw ex;
        } catch (final Exception ex) {
            InkLog.printStackTrace(ex);
            throw CloudError.INTERNAL_ERROR;
        } finally {
            //if still in transaction end it by failing
            if (localDB.getDB().inTransaction()) {
                localDB.getDB().endTransaction();
            }
        }

        // The document is synced only after the transaction has ended, and only when requested.
        if (keepNotResolvedConflict) {
            DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocumentAfterResolveConflict(page.getDocumentId());
        }

    }


    /**
     * Moves a page from page_base to page_conflict, together with its properties and elements.
     *
     * @param syncDB db context.
     * @param pageID page local id
     * @throws CloudError
     */
    public void movePageFromBaseToConflictTable(final InkSpaceSyncDBHelper syncDB, final int pageID) throws CloudError {

        try {

            //get the page from base table
            final PageEntity page = getBasePage(pageID, syncDB);

            //copy document from base to conflict.
            if (!DocumentDao.getInstance(context).copyDocumentFromBaseToConflict(syncDB, page.getDocumentId())) {
                throw CloudError.INTERNAL_ERROR;
            }

            //insert base table page row into conflict table
            final ContentValues values = new ContentValues();
            values.put("local_id", page.getLocalId());
            values.put("server_id", page.getServerId());
            values.put("document_id", page.getDocumentId());
            values.put("page_index", page.getPageIndex());
            values.put("version", page.getVersion());
            values.put("preview_image_path", page.getPreviewImagePath());

            // The conflict row is marked clean (0) only when the page, its properties and its
            // children are all unedited and the page is SYNCED. Any other combination collapses
            // into a single dirty flag (1).
            if (page.getEditStatus() == 0 && page.getPagePropertyEditStatus() == 0 && page.getPageChildEditStatus() == 0 && page.getSyncStatus() == InkSpaceFileManager.SyncStatus.SYNCED.ordinal()) {
                values.put("edit_status", (short) 0);
            } else {
                values.put("edit_status", (short) 1);
            }

            values.put("delete_status", page.getDeleteStatus());
            values.put("sync_status", page.getSyncStatus());
            values.put("conflict_status", page.getConflictStatus());
            values.put("upload_status", page.getUploadStatus());
            values.put("last_sync_date", page.getLastSyncDate());
            values.put("created_date", page.getCreatedDate());
            values.put("last_modified_date", page.getLastModifiedDate());

            values.put("page_property_edit_status", page.getPagePropertyEditStatus());
            values.put("page_child_edit_status", page.getPageChildEditStatus());
            values.put("page_update_date", page.getPagePropertyUpdateDate());
            values.put("page_property_update_date", page.getPagePropertyUpdateDate());

            values.put("local_edit_date", page.getLocalEditDate());
            values.put("local_property_edit_date", page.getLocalPropertyEditDate());
            values.put("local_child_edit_date", page.getLocalChildEditDate());


            // A failed conflict insert aborts before any properties or elements are moved.
            if ((int) syncDB.getDB().insert("page_conflict", "", values) <= 0) {
                InkLog.e("InkSpace-PageDao", "Failed to insert page into base table from main table");
                throw CloudError.INTERNAL_ERROR;
            } else {
                InkLog.i("InkSpace-PageDao", "Successfully inserted a page into base table from main table with values, pageID#" + page.getLocalId() + " : document#" + page.getDocumentId() + ")");
            }


            //copy page properties from base to conflict table
            final List<MetaDataEntity> baseMD = getMetaDataListBase(pageID, syncDB);

            if (baseMD != null && baseMD.size() >= 0) {

                for (final MetaDataEntity metaData : baseMD) {

                    final ContentValues valuesPageProperties = new ContentValues();
                    valuesPageProperties.put("page_id", pageID);
                    valuesPageProperties.put("property", metaData.getProperty());
                    valuesPageProperties.put("value", metaData.getValue());

                    if (syncDB.getDB().insert("page_property_conflict", "", valuesPageProperties) < 0) {
                        StringBuilder errMessage = new StringBuilder();
                        errMessage.append("Failed to add metadata for element @").append(pageID).append(" [").append(valuesPageProperties.toString()).append("]");
                        InkLog.i("InkSpace-PageDao", errMessage.toString());
                        throw CloudError.INTERNAL_ERROR;
                    }

                }

            }


            //move all the elements from base to conflict table
            for (final ElementEntity element : ElementDao.getInstance(context).getBaseElementList(page.getDocumentId(), pageID)) {
                ElementDao.getInstance(context).moveElementFromBaseToConflictTable(syncDB, element.getLocalId());
            }


            //delete the page from the base table.
            deletePageBase(page.getLocalId());


        } catch (CloudError ex) {

            // Any CloudError with error code 4001 is swallowed here, so the method returns
            // normally even if that error stopped the move partway. Every other CloudError is
            // rethrown unchanged.
            if (ex.getErrorCode() != 4001) {
                throw ex;
            }

        } catch (Exception ex) {
            InkLog.printStackTrace(ex);
            throw CloudError.INTERNAL_ERROR;
        }

    }


    /**
     * Adds the locally edited elements of a page to the page notification.
     *
     * @param pageTag NotificationData.Page.
     * @param docId int DocumentId local.
     * @param pageID int PageId local.
     * @throws CloudError
     */
    public void prepareLocalEditedNotificationData(final NotificationData.Page pageTag, final int docId, final int pageID) throws CloudError {

        final List<ElementEntity> elements = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getElementsEdited(docId, pageID);

        // The checks run in order, so an element created locally and then deleted still gets
        // action 5, not 2.
        for (ElementEntity elementEntity : elements) {

            //create the notification info about the element against the page
            final NotificationData.Element elementTag = new NotificationData.Element();
            elementTag.setElementId(elementEntity.getLocalId());

            //determine element action
            if (elementEntity.getServerId() != -1 && elementEntity.getDeleteStatus() == 1) { //element created on server and deleted locally

                elementTag.setAction((byte) 2);

            } else if (elementEntity.getServerId() == -1) { //element is created locally

                elementTag.setAction((byte) 5);

            } else { //element is created on server but is not deleted locally

                elementTag.setAction((byte) 1);

            }

            //add or update the element in the page notification
            pageTag.addOrUpdateElement(elementTag);

        }

    }

    /**
     * Resets the resolve conflict status of page row in main table. If resolve conflict was KEEP_LOCAL then reset to NOT_SET.
     *
     * @param pageID the local id of page
     * @throws CloudError
     */
    public void resetResolveConflictFlag(int pageID) throws CloudError {

        //----------page level conflict

        //init database
        final InkSpaceDBHelper localDB = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if (!localDB.initDB()) {
            InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        final ContentValues contentValues = new ContentValues();
        contentValues.put("resolve_conflict", (short) 0); // set resolve conflict (not set)
        // Only rows in KEEP_LOCAL (1) are reset. Keep-both copies (2) and rows already at 0 are
        // left unchanged.
        final int updatedCount = localDB.getDB().update("page", contentValues, "local_id = ? AND resolve_conflict = ?", new String[]{String.valueOf(pageID), String.valueOf(1)});

        if (updatedCount > 0) {
            InkLog.i("InkSpace-PageDao", "Reset page conflict flag from KEEP_LOCAL to NOT_SET @PAGE[" + pageID + "]");
        }

    }

    /**
     * It will resolve the document|page level conflict or update the individual conflict flag.
     *
     * @param localDB local db
     * @param page PageEntity
     * @return true if a conflict still exists on the page's document
     */
    public boolean resolveConflictOnPage(final InkSpaceSyncDBHelper localDB, final PageEntity page) throws CloudError {

        /* Step 1. Resolve page level conflict */

        boolean isConflictExist = false;
        // The same ContentValues is reused for page_base and element_base, and later for
        // document_base.
        final ContentValues contentValues = new ContentValues();
        contentValues.put("conflict_status", 0);

        // The base rows of the page and its elements are cleared of conflict before the page's
        // conflict references are deleted. The remaining count below then excludes this page.
        int count = localDB.getDB().update("page_base", contentValues, "local_id = ?", new String[]{String.valueOf(page.getLocalId())});
        InkLog.i("InkSpace-PageDao", "Deleted #" + count + " records from PAGE_BASE table.");

        //---------elements batch of page (P).

        count = localDB.getDB().update("element_base", contentValues, "page_id = ?", new String[]{String.valueOf(page.getLocalId())});
        InkLog.i("InkSpace-PageDao", "Deleted #" + count + " records from ELEMENT_BASE table.");

        count = deleteConflictedPageReferences(localDB, page.getLocalId());
        InkLog.i("InkSpace-PageDao", "Deleted #" + count + " records from PAGE_CONFLICT table.");

        // This counts conflict rows left for the whole document, not just this page.
        Cursor cursor = localDB.getDB().query("page_conflict", new String[]{"COUNT(*)"}, "document_id = ?", new String[]{String.valueOf(page.getDocumentId())}, null, null, null);

        int pageConflictSize = 0;
        if (cursor.moveToFirst()) {
            pageConflictSize = cursor.getInt(0);
            InkLog.i("InkSpace-PageDao", "Remaining Conflicted Pages : #" + pageConflictSize);
        }

        /*if no conflicted page remains for the document, then check the document level conflict.
         */
        boolean isPageConflictResolved = false;
        // A COUNT(*) query that yields no row is treated as a conflict still remaining, not as
        // resolved.
        if (cursor.moveToFirst() && pageConflictSize == 0) {
            isPageConflictResolved = true;
        }

        InkSpaceDBHelper.closeCursor(cursor);

        if (isPageConflictResolved) { //---->check the document conflict

            /* Step 2. Resolve if document is also resolved */

            cursor = localDB.getDB().query("document_base", new String[]{"COUNT(*)"}, "local_id = ? AND document_conflict_status = 1", new String[]{String.valueOf(page.getDocumentId())}, null, null, null);

            int documentConflictSize = 0;
            if (cursor.moveToFirst()) {
                documentConflictSize = cursor.getInt(0);
                InkLog.i("InkSpace-PageDao", "Document Level Conflicts : [" + (documentConflictSize == 0) + "] #" + pageConflictSize);
            }

            boolean isDocumentConflictResolved = false;
            if (cursor.moveToFirst() && documentConflictSize == 0) {
                isDocumentConflictResolved = true;
            }

            InkSpaceDBHelper.closeCursor(cursor);

            if (isDocumentConflictResolved) {

                DocumentEntity document = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getConflictedDocument(page.getDocumentId());

                //-------document batch (D)
                contentValues.put("version", document.getVersion());
                // contentValues still holds conflict_status = 0 from the page step. So this
                // document_base update writes that column too, along with the fields copied from
                // the conflicted document.
                contentValues.put("last_sync_date", document.getLastSyncDate());  //keep updating the document sync date. for resolve
                contentValues.put("last_modified_date", document.getModifiedDate());
                contentValues.put("document_update_date", document.getDocumentUpdateDate());
                contentValues.put("document_property_update_date", document.getDocumentPropertyUpdateDate());

                //revert the document conflict if all inner rows conflict resolved

                contentValues.put("document_conflict_status", (short) 0);

                localDB.getDB().update("document_base", contentValues, "local_id = ?", new String[]{String.valueOf(page.getDocumentId())});

                count = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteConflictedDocumentReferences(localDB, page.getDocumentId());

                InkLog.i("InkSpace-PageDao", "Deleted #" + count + " records from DOCUMENT_CONFLICT edit table.");

            } else {

                isConflictExist = true;
            }

        } else {

            isConflictExist = true;
        }

        // This runs whether or not the conflict is resolved. The flag tells it whether the page's
        // conflict is fully cleared.
        deleteEditTableValuesOfPage(localDB, page, isPageConflictResolved);

        return isConflictExist;
    }






}
