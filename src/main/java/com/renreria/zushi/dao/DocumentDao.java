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
import com.renreria.zushi.helpers.NotificationData;
import com.renreria.zushi.helpers.ParseDownloadSyncResponse;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import java.util.List;

public class DocumentDao {

    private static final String TAG = "InkSpace-DocumentDao";

    private static DocumentDao documentDao;

    private Context context;
    private InkSpaceDBHelper dbHelper;

    private DocumentDao(Context context) {
        this.context = context;
    }

    /**
     * Checks each server page against its local copy and reports the document as conflicted if any
     * page conflicts. Pages with no local copy, or with a local copy at least as new as the
     * server's, never cause a conflict.
     */
    private ParseUploadSyncResponse.UploadResponse checkChildLevelConflicts(ParseUploadSyncResponse.DocumentEntitySync documentEntitySync, int localDocumentId, int position)
            throws CloudError {
        ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();
        for (ParseUploadSyncResponse.PageEntitySync pageSync : documentEntitySync.pageEntitySyncList) {
            PageEntity page = null;
            try {
                page = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPageWithServerId(pageSync.serverId);
                // Equal dates count as up to date, so only a strictly newer server page goes on to
                // the conflict check.
                if (page.getLastModifiedDate() >= pageSync.updateDate) {
                    InkLog.i(TAG, "Page details are up to date. Skipping Sync for this Page.");
                    continue;
                }
            } catch (CloudError cloudError) {
                // Only error code 4001 is swallowed, which leaves page null so it is skipped
                // below. Any other error aborts the whole check.
                if (cloudError.getErrorCode() != 4001) {
                    throw cloudError;
                }
            }

            if (page == null) {
                continue;
            }

            ParseUploadSyncResponse.UploadResponse pageCheckStatus = new ParseUploadSyncResponse.UploadResponse();
            boolean isPageEditedLocally = false;
            // A change in the page's children counts as a local edit, so such a page is also
            // checked against the server.
            if (page.getEditStatus() == 1 || page.getPageChildEditStatus() == 1) {
                isPageEditedLocally = true;
            }
            if (isPageEditedLocally || page.getPagePropertyEditStatus() == 1) {
                pageCheckStatus = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).checkPageLevelConflicts(pageSync, page, position);
            }
            // pageCheckStatus starts as a fresh response, so a page not edited locally can never
            // mark the document conflicted. The flag is only ever set to true, so one conflicted
            // page is enough.
            if (pageCheckStatus.isConflicted()) {
                uploadResponse.setConflicted(true);
            }
        }
        return uploadResponse;
    }

    /**
     * Creates the single instance on first use. The context from that first call is kept, and
     * contexts passed later are ignored.
     */
    public static DocumentDao getInstance(Context context) {
        if (documentDao == null) {
            documentDao = new DocumentDao(context);
        }
        return documentDao;
    }

    /**
     * True when either edit flag is 1 or either local edit date is later than serverUpdateDate.
     * Example: flags 0, local_edit_date 1500, serverUpdateDate 1000 gives true. With both dates at
     * or below 1000 it gives false.
     */
    private boolean isDocumentHaveLocalEdits(int documentId, long serverUpdateDate) throws CloudError {
            boolean isLocalEdited;
            InkSpaceDBHelper inkSpaceDBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            if (!inkSpaceDBHelper.initDB()) {
                InkLog.d(TAG,"InkSpace - Failed to initiate database");
                throw CloudError.INTERNAL_ERROR;
            }

            SQLiteDatabase db = inkSpaceDBHelper.getDB();
            String[] projection = {"edit_status",
                    "document_property_edit_status",
                    "local_edit_date",
                    "local_property_edit_date"};

            // Selection criteria
            String selection = "local_id = ?";

            String[] selectionArgs = new String[1];
            selectionArgs[0] = String.valueOf(documentId);

            // Query
            Cursor cursor = db.query(
                    "document",               // The table to query
                    projection,               // The array of columns to return (pass null to get all)
                    selection,                // The columns for the WHERE clause
                    selectionArgs,            // The values for the WHERE clause
                    null,                     // don't group the rows
                    null,                     // don't filter by row groups
                    null                      // The sort order
            );
            // No row for documentId is treated as having no local edits.
            if (cursor.moveToFirst()) {
                int documentEditStatus = cursor.getInt(0);
                int documentPropertyEditStatus = cursor.getInt(1);
                long documentLocalEditDate = cursor.getLong(2);
                long documentPropertyLocalEditDate = cursor.getLong(3);
                // Edited if flagged as edited or edited locally after the given date.
                isLocalEdited = !((documentEditStatus != 1 && documentPropertyEditStatus != 1)
                        && (documentLocalEditDate <= serverUpdateDate && documentPropertyLocalEditDate <= serverUpdateDate));
            } else {
                isLocalEdited = false;
            }

            InkSpaceDBHelper.closeCursor(cursor);
        return isLocalEdited;
    }

    /**
     * Marks both the page and its document as conflicted in the base tables, and queues both ids
     * in the conflict-status lists of ParseDownloadSyncResponse.
     */
    private void setPageConflictStatus(InkSpaceSyncDBHelper dbHelper, int documentId, int pageId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("conflict_status", Short.valueOf((short) 1));
        dbHelper.getDB().update("page_base", contentValues, "local_id = ?", new String[]{String.valueOf(pageId)});
        dbHelper.getDB().update("document_base", contentValues, "local_id = ?", new String[]{String.valueOf(documentId)});
        ParseDownloadSyncResponse.addToUpdateConflictStatusList(ParseDownloadSyncResponse.CONFLICT_TYPE.DOCUMENT, documentId);
        ParseDownloadSyncResponse.addToUpdateConflictStatusList(ParseDownloadSyncResponse.CONFLICT_TYPE.PAGE, pageId);
    }

    /**
     * Applies the server's pages to the local tables and fills notificationDocument. The result
     * carries anyPagesUpdated, conflicted and needToRetry for the whole document.
     */
    private ParseUploadSyncResponse.UploadResponse updateChildLevelChangesFromServer(InkSpaceSyncDBHelper dbHelper,
                                                                                      ParseUploadSyncResponse.DocumentEntitySync documentEntitySync, int documentId, int position,
                                                                                      NotificationData.Document notificationDocument, boolean isDocumentConflicted) throws CloudError {
        NotificationData.Page notificationPage;
        ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();
        for (ParseUploadSyncResponse.PageEntitySync pageSync : documentEntitySync.pageEntitySyncList) {
            PageEntity page = null;
            try {
                page = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPageWithServerId(pageSync.serverId);
                if (page.getLastModifiedDate() >= pageSync.updateDate) {
                    InkLog.i(TAG, "Page details are up to date. Skipping Sync for this Page.");
                    continue;
                }
            } catch (CloudError cloudError) {
                if (cloudError.getErrorCode() != 4001) {
                    throw cloudError;
                }
            }

            // The entry is added before the insert or update so the PageDao call can fill it in.
            notificationPage = new NotificationData.Page();
            notificationDocument.addPage(notificationPage);
            if (page == null) {
                // A page known only to the server has no local edits to clash with, so it is
                // inserted directly and counted as an update.
                PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).insertPageFromServer(documentId, dbHelper, pageSync, position, !isDocumentConflicted, notificationPage);
                uploadResponse.setAnyPagesUpdated(true);
                continue;
            }
            if (page.getLastModifiedDate() < pageSync.updateDate) {
                uploadResponse.setAnyPagesUpdated(true);
            }
            ParseUploadSyncResponse.UploadResponse uploadPageResponse = new ParseUploadSyncResponse.UploadResponse();
            notificationPage.setPageId(page.getLocalId());
            notificationPage.setAction((byte) 1);

            boolean isLocalEdited = false;
            if ((page.getEditStatus() == 1 || page.getPagePropertyEditStatus() == 1)) {
                isLocalEdited = true;
            }
            // Flag 1 when either the server's page date or its property date is newer than the
            // local one. Example: server pageUpdateDate 20 against local 10 gives 1, even if the
            // property dates match.
            notificationPage.setPageDetailsUpdate(pageSync.pageUpdateDate <= page.getPageUpdateDate()
                    && pageSync.propertyUpdateDate <= page.getPagePropertyUpdateDate() ? (byte) 0 : (byte) 1);

            // Pages edited locally, or belonging to a conflicted document, go through the conflict path
            if (!isLocalEdited && page.getPageChildEditStatus() != 1 && (!isDocumentConflicted)) {
                uploadPageResponse = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updatePageFromServer(dbHelper, pageSync, page, position, notificationPage);
            } else {
                uploadPageResponse = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateConflictedPageFromServer(dbHelper, pageSync, page, position, notificationPage, isDocumentConflicted);
            }

            // Each conflicted page rewrites the server document row. For position 1 the conflict
            // row also records which page conflicted.
            if (uploadPageResponse.isConflicted()) {
                insertDocumentFromServerToTable(dbHelper, documentEntitySync, documentId, false);
                if (position == 1) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("page_id", Integer.valueOf(page.getLocalId()));
                    dbHelper.getDB().update("document_conflict", contentValues, "local_id = ?", new String[]{String.valueOf(documentId)});
                }
                // Uses the page's own document id rather than the documentId parameter.
                setPageConflictStatus(dbHelper, page.getDocumentId(), page.getLocalId());
                uploadResponse.setConflicted(true);
                // Each conflicted page overwrites needToRetry, so the last conflicted page decides
                // it.
                uploadResponse.setNeedToRetry(uploadPageResponse.isNeedToRetry());
            }
        }

        // This second pass covers local pages the server list cannot describe. It adds
        // notifications for new pages never uploaded (server id -1) and for edited pages marked
        // deleted.
        List<PageEntity> pageList = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAllPageList(documentId);
        for (PageEntity page : pageList) {
            if (page.getEditStatus() == 1
                    && page.getServerId() == -1L) {
                // Create New Entry in Pages Notification Data
                notificationPage = new NotificationData.Page();
                notificationPage.setPageId(page.getLocalId());
                notificationPage.setAction((byte) 3);
                notificationDocument.addPage(notificationPage);
            } else if (page.getEditStatus() == 1 && page.getDeleteStatus() == 1) {
                // Create New Entry in Pages Notification Data
                notificationPage = new NotificationData.Page();
                notificationPage.setPageId(page.getLocalId());
                notificationPage.setAction((byte) 5);
                notificationDocument.addPage(notificationPage);
            }
        }
        return uploadResponse;
    }

    /**
     * An empty name, preview status or content URL from the server leaves the local column
     * unchanged. file_size changes only together with file_path. Rows are matched by server_id, so
     * nothing changes if no base row carries it.
     */
    private void updateDocumentLevelChangesFromServer(InkSpaceSyncDBHelper dbHelper, ParseUploadSyncResponse.DocumentEntitySync documentEntitySync) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("document_update_date", documentEntitySync.documentUpdateDate);
        if (documentEntitySync.name.length() > 0) {
            contentValues.put("name", documentEntitySync.name);
        }
        if (documentEntitySync.previewImageStatus.length() > 0) {
            contentValues.put("preview_image_status", documentEntitySync.previewImageStatus);
        }
        if (documentEntitySync.contentUrl.length() > 0) {
            contentValues.put("file_path", documentEntitySync.contentUrl);
            contentValues.put("file_size", documentEntitySync.contentFileSize);
        }
        dbHelper.getDB().update("document_base", contentValues, "server_id = ?", new String[]{String.valueOf(documentEntitySync.serverId)});
    }

    /**
     * When the server sent properties, they replace the rows for documentId: in
     * document_property_base when conflicted, otherwise in document_property_conflict. Null values
     * are skipped. Without server properties, and when not conflicted, the base properties are
     * copied into the conflict table so it holds a full set.
     */
    private void updatePropertyLevelChangesFromServer(InkSpaceSyncDBHelper dbHelper, ParseUploadSyncResponse.DocumentEntitySync documentEntitySync, int documentId, boolean isDocumentConflicted)
            throws CloudError {
        if (documentEntitySync.properties != null) {
            // Cleaning up the existing Property Data
            dbHelper.getDB().delete(isDocumentConflicted ? "document_property_base" : "document_property_conflict", "document_id = ?", new String[]{String.valueOf(documentId)});

            // Updating Property List from Server
            ContentValues contentValues = new ContentValues();
            // The same ContentValues is reused for each insert. property and value are overwritten
            // each time, while document_id stays.
            contentValues.put("document_id", documentId);
            for (String property : documentEntitySync.properties.keySet()) {
                String propertyValue = documentEntitySync.properties.get(property);
                if (propertyValue == null) {
                    continue;
                }
                contentValues.put("property", property);
                contentValues.put("value", propertyValue);
                dbHelper.getDB().insert(isDocumentConflicted ? "document_property_base" : "document_property_conflict", "", contentValues);
            }
        } else if (!isDocumentConflicted) {

            // Since there is no property update from server adding local base properties to conflict table
            List<MetaDataEntity> metaDataList = getMetaDataListBase(documentId, dbHelper);
            ContentValues contentValues = new ContentValues();
            contentValues.put("document_id", documentId);
            for (MetaDataEntity metaDataEntity : metaDataList) {
                contentValues.put("property", metaDataEntity.getProperty());
                contentValues.put("value", metaDataEntity.getValue());
                dbHelper.getDB().insert("document_property_conflict", "", contentValues);
            }
        }

        // The server's property date is written to document_base only in the conflicted case.
        if (isDocumentConflicted) {
            // Store the server's property update date in the base table
            ContentValues contentValues = new ContentValues();
            contentValues.put("document_property_update_date", documentEntitySync.propertyUpdateDate);
            dbHelper.getDB().update("document_base", contentValues, "server_id = ?", new String[]{String.valueOf(documentEntitySync.serverId)});
        }
    }

    /**
     * Inserts or updates one property in document_property and marks the document as
     * property-edited, both in one transaction. The document is first copied from base to main,
     * and a failed copy throws INTERNAL_ERROR before anything is written.
     */
    public void addMetaData(String cloudId, int documentId, String property, String value) throws CloudError {
        if(!copyDocumentFromBaseToMain(documentId)){
            throw CloudError.INTERNAL_ERROR;
        }

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
                throw CloudError.INTERNAL_ERROR;
        }

        try {
            InkSpaceFileManager.SyncStatus newSyncStatus = InkSpaceFileManager.SyncStatus.SYNCING;
            InkSpaceFileManager.SyncStatus curSyncStatus = getDocumentSyncStatus(documentId);
            // A document that is currently syncing stays SYNCING, so a running sync is not shown
            // as idle. Any other status becomes NOT_SYNCED.
            if (curSyncStatus != InkSpaceFileManager.SyncStatus.SYNCING) {
                newSyncStatus = InkSpaceFileManager.SyncStatus.NOT_SYNCED;
            }

            ContentValues contentValues = new ContentValues();
            contentValues.put("document_id", documentId);
            contentValues.put("property", property);
            contentValues.put("value", value);
            int rows = 0;
            // Possibility that metadata entry is already there, so try to update it.
            String selection = "document_id = ? AND property = ? ";
            String[] selectionArgs = {String.valueOf(documentId), property};
            // The transaction starts before the update so that the property write and the
            // edit-status change commit together.
            dbHelper.getDB().beginTransactionNonExclusive();
            rows = dbHelper.getDB().update(
                    "document_property",
                    contentValues,
                    selection,
                    selectionArgs);
            if (rows > 0) {
                InkLog.i(TAG, "Successfully updated metadata for document @" + documentId + " [" + contentValues.toString() + "]");
                // Updating Document Edit Status
                ContentValues fileContentValues = new ContentValues();
                fileContentValues.put("sync_status", newSyncStatus.ordinal());
                fileContentValues.put("document_property_edit_status", 1);
                fileContentValues.put("local_property_edit_date", System.currentTimeMillis());
                rows = updateDocumentEditStatusWithValues(dbHelper, documentId, fileContentValues);
                if (rows <= 0) {
                    InkLog.i(TAG, "Failed to add metadata for document @" + documentId + " [" + contentValues.toString() + "]");
                    throw CloudError.INTERNAL_ERROR;
                }
                // The return still runs the finally block, which ends the transaction and commits
                // it.
                dbHelper.getDB().setTransactionSuccessful();
                return;
            }
            long insertId = dbHelper.getDB().insert("document_property", "", contentValues);
            if (insertId <= 0) {
                InkLog.i(TAG, "Failed to add metadata for document @" + documentId + " [" + contentValues.toString() + "]");
                throw CloudError.INTERNAL_ERROR;
            } else {
                InkLog.i(TAG, "Successfully added metadata for document @" + documentId + " [" + contentValues.toString() + "]");
            }
            // Updating Document Edit Status
            ContentValues fileContentValues = new ContentValues();
            fileContentValues.put("sync_status", newSyncStatus.ordinal());
            fileContentValues.put("document_property_edit_status", 1);
            fileContentValues.put("local_property_edit_date", System.currentTimeMillis());
            rows = updateDocumentEditStatusWithValues(dbHelper, documentId, fileContentValues);
            if (rows <= 0) {
                return;
            }
            dbHelper.getDB().setTransactionSuccessful();
        } catch (Exception e) {
            if (e instanceof CloudError) {
                throw (CloudError) e;
            } else {
                throw CloudError.INTERNAL_ERROR;
            }
        } finally {
            // The check is needed because getDocumentSyncStatus can throw before any transaction
            // has begun.
            if (dbHelper.getDB().inTransaction()) {
                dbHelper.getDB().endTransaction();
            }
        }
    }


    /**
     * Both sides deleted means no conflict. A server delete of a document not deleted locally is a
     * conflict. Otherwise a conflict needs a newer server date together with the matching local
     * edit flag, or a conflicted page. Example: server documentUpdateDate 200, local 150 and edit
     * status 1 gives a conflict.
     */
    public ParseUploadSyncResponse.UploadResponse checkIsDocumentConflicted(ParseUploadSyncResponse.DocumentEntitySync documentSync, DocumentEntity document) throws CloudError {
        ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();
        if (!documentSync.isDeleted || document.getDeleteStatus() != 1) {
            if (documentSync.isDeleted && document.getDeleteStatus() == 0) // Checking Document is deleted or not
            {
                uploadResponse.setConflicted(true);
            } else {
                if (documentSync.documentUpdateDate > document.getDocumentUpdateDate()) { // Checking whether the file was modified on cloud
                    if (document.getEditStatus() == 1) { // Checking whether file was edited locally
                        uploadResponse.setConflicted(true);
                    }
                }

                if (documentSync.propertyUpdateDate > document.getDocumentPropertyUpdateDate()) { // Checking whether the document properties were modified on cloud
                    if (document.getDocumentPropertyEditStatus() == 1) { // Checking whether document properties were edited locally
                        uploadResponse.setConflicted(true);
                    }
                }
                int position = document.getDocumentType() == 1
                        ? 1
                        : 0;
                ParseUploadSyncResponse.UploadResponse childLevelConflictsResponse = checkChildLevelConflicts(documentSync, document.getLocalId(), position);
                if (childLevelConflictsResponse.isConflicted()) {
                    uploadResponse.setConflicted(childLevelConflictsResponse.isConflicted());
                }
            }
        }
        return uploadResponse;
    }

    /**
     * Pages are cleared first, then properties. Only the number of deleted document_base rows is
     * returned.
     */
    public int clearBaseDocuments(InkSpaceSyncDBHelper dbHelper) throws CloudError {
        PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).clearBasePages(dbHelper);
        dbHelper.getDB().delete("document_property_base", null, null);
        return dbHelper.getDB().delete("document_base", null, null);
    }

    public int clearConflictDocuments(InkSpaceSyncDBHelper dbHelper) throws CloudError {
        PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).clearConflictPages(dbHelper);
        dbHelper.getDB().delete("document_property_conflict", null, null);
        return dbHelper.getDB().delete("document_conflict", null, null);
    }

    /**
     * Empties the locally editable tables through the non-sync helper. The count covers the
     * document table only.
     */
    public int clearEditDocuments(InkSpaceDBHelper dbHelper) throws CloudError {
        PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).clearEditPages(dbHelper);
        dbHelper.getDB().delete("document_property", null, null);
        return dbHelper.getDB().delete("document", null, null);
    }

}
