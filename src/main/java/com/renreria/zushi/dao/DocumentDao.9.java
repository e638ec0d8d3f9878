package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.classes.ConflictedCanvasDocument;
import com.renreria.zushi.classes.ConflictedInkSpaceDocument;
import com.renreria.zushi.classes.ConflictedInkSpacePage;
import com.renreria.zushi.classes.ConflictedPageDocument;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.NotificationData;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Manages document records in the local database: inserting server data, handling
// conflicts and reading document lists.
public class DocumentDao {

    private Context context;
    private InkSpaceDBHelper dbHelper;


    /**
     * This method will insert Document details to table.
     * If {@param document} is null, only the local id (and the delete marking, if requested)
     * is written for the provided local document.
     *
     * @param inkSpaceSyncDBHelper (table is decided upon isBase)
     */
    public boolean insertDocumentFromServerToTable(InkSpaceSyncDBHelper inkSpaceSyncDBHelper,
                                                   ParseUploadSyncResponse.DocumentEntitySync document,
                                                   int localId, boolean isBase, boolean markAsDeleted)
            throws CloudError {
        ContentValues values = new ContentValues();
        values.put("user_id", UserDao.getInstance(CloudInkSpace
                .getCloudInkSpaceContext()).getUserId());
        values.put("local_id", localId);

        DocumentEntity documentEntity = null;
        if (document != null) {
            try {
                // Error code 4000 is swallowed, so documentEntity stays null and the name and
                // preview fallbacks below skip it. Any other error aborts before anything is
                // written.
                documentEntity = getDocument(localId);
            } catch (CloudError ce) {
                if (ce.getErrorCode() == 4000) {
                    // Do nothing
                } else {
                    throw ce;
                }
            }

            // This stays empty when the base lookup fails with code 4000, so the base-name
            // fallback is skipped.
            String baseDocName = "";
            try {
                baseDocName = getBaseDocumentName(localId);
            } catch (CloudError ce) {
                if (ce.getErrorCode() == 4000) {
                    // this is new base document fetched from server
                } else {
                    throw ce;
                }
            }

            values.put("server_id", document.serverId);
            // The name comes from the server if it is non-empty, otherwise from the base table,
            // otherwise from the existing entity. If all are empty, no name column is written, so
            // an update keeps the stored name. document.name must not be null here.
            if (document.name.length() > 0) {
                values.put("name", document.name);
            } else {
                // maintaining older document name if it existing document from server.
                if (baseDocName.length() > 0) {
                    values.put("name", baseDocName);
                } else if (documentEntity != null) {
                    values.put("name", documentEntity.getDocumentName());
                }
            }
            values.put("version", document.version);
            values.put("last_modified_date", document.updateDate);
            values.put("created_date", document.createDate);
            // map the server file type to the local document type
            short documentType = 0;
            // Server type 1 maps to 0 and 2 maps to 1. Every other value, including 0 or
            // negatives, maps to 2.
            if (document.type == 1) {
                documentType = (short) 0;
            } else if (document.type == 2) {
                documentType = (short) 1;
            } else {
                documentType = (short) 2;
            }
            values.put("document_type", documentType);
            // The same fallback as the name applies: an empty server status keeps the existing
            // entity's status, or writes nothing if there is none.
            if (document.previewImageStatus.length() > 0) {
                values.put("preview_image_status", document.previewImageStatus);
            } else if (documentEntity != null) {
                values.put("preview_image_status", documentEntity.getPreviewImageStatus());
            }
            // Update the document update date , document property update date
            values.put("document_update_date", document.documentUpdateDate);
            values.put("document_property_update_date", document.propertyUpdateDate);
            values.put("sync_status", InkSpaceFileManager
                    .SyncStatus.SYNCED.ordinal());
            // Update the file path
            values.put("file_path", document.contentUrl);
            values.put("file_size", document.contentFileSize);
            values.put("delete_status", (document.isDeleted) ? 1 : 0);
        }
        // NOTE : Since both BASE & CONFLICT document tables having deletion marking
        // column we need to update the marking as deleted.
        if (markAsDeleted) {
            // This put comes after the delete_status taken from the server, so it replaces it.
            // markAsDeleted therefore wins over document.isDeleted, and it also applies when
            // document is null.
            values.put("delete_status", 1);
        }

        SQLiteDatabase database = inkSpaceSyncDBHelper.getDB();
        Cursor cursor = database.query((isBase) ? "document_base" :
                        "document_conflict", new String[]{"COUNT(*)"},
                "local_id = ?", new String[]{String.valueOf(localId)},
                null, null, null);
        // A failed moveToFirst counts as "not present", which leads to an insert.
        boolean exists = cursor.moveToFirst() && cursor.getInt(0) > 0;
        InkSpaceDBHelper.closeCursor(cursor);

        int result = -1;
        if (exists) {
            // The same values go to either table, chosen by isBase. The row is updated if it
            // exists and inserted otherwise.
            result = inkSpaceSyncDBHelper.getDB().update((isBase) ? "document_base" : "document_conflict",
                    values,
                    "local_id = ?",
                    new String[]{String.valueOf(localId)});
        } else {
            // since this may be new document
            if (document == null) {
                // A new row created without server data holds only user_id, local_id, this type
                // and possibly delete_status. Existing rows keep their type because only the
                // insert path sets it.
                values.put("document_type", (short) 2);
            }
            result = (int) inkSpaceSyncDBHelper.getDB().insert((isBase) ? "document_base" :
                    "document_conflict", "", values);
        }

        // update property level changes for the conflict document
        if (!isBase && document != null) {
            // Property rows are refreshed only for the conflict table and only when server data
            // was given.
            updatePropertyLevelChangesFromServer(inkSpaceSyncDBHelper, document, localId, isBase);
        }
        // update returns the number of affected rows and insert returns the new row id, or -1 on
        // failure. Either way, only a positive value counts as success.
        return result > 0;
    }

    /**
     * Method used to insert unique document ids to db
     */
    public void insertUniqueDocumentId(SQLiteDatabase database, ContentValues values)
            throws CloudError {
        long result = database.insert("document_ids", "",
                values);
        // SQLiteDatabase.insert returns -1 on failure. Any non-positive id is treated as a
        // failure.
        if (result <= 0) {
            // Some error while inserting unique document id, throw error
            InkLog.e("InkSpace-DocumentDao", "Failed to insert document id to Table.DOCUMENT_IDS");
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Method used to get Meta Data List
     */
    public List<MetaDataEntity> getMetaDataListBase(int documentId, InkSpaceSyncDBHelper syncDBHelper)
            throws CloudError {
        // Unlike the conflicted variant, this method opens the connection itself and throws if
        // that fails.
        if (!syncDBHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        List<MetaDataEntity> metaDataItems = null;
        Cursor mSearchResult = syncDBHelper.getDB().rawQuery(
                "SELECT * FROM document_property_base WHERE document_id = ?",
                new String[]{String.valueOf(documentId)});

        // The list is empty, never null, when the document has no properties.
        metaDataItems = new ArrayList<>();
        if (mSearchResult.moveToFirst()) {
            do {
                MetaDataEntity data = new MetaDataEntity(mSearchResult);
                metaDataItems.add(data);
            } while (mSearchResult.moveToNext());
        }
        syncDBHelper.closeCursor(mSearchResult);
        return metaDataItems;
    }

    /**
     * Reads conflict-table properties for one document. The caller must already have initialised
     * syncDBHelper, since this method does not call initDB. An empty result gives an empty list.
     */
    public List<MetaDataEntity> getMetaDataListConflicted(InkSpaceSyncDBHelper syncDBHelper,
                                                          int documentId) throws CloudError {
        Cursor mSearchResult = syncDBHelper.getDB().rawQuery(
                "SELECT * FROM document_property_conflict WHERE document_id = ?",
                new String[]{String.valueOf(documentId)});

        List<MetaDataEntity> metaDataItems = new ArrayList<>();
        if (mSearchResult.moveToFirst()) {
            do {
                MetaDataEntity data = new MetaDataEntity(mSearchResult);
                metaDataItems.add(data);
            } while (mSearchResult.moveToNext());
        }
        // close cursor after loading completed records
        syncDBHelper.closeCursor(mSearchResult);
        return metaDataItems;
    }

    /**
     * Clears conflict marks on child elements and pages first, then on the document. It then
     * removes the conflict copy and any rows in the edit database.
     */
    public void resolveConflictOnDocument(InkSpaceSyncDBHelper dbHelper, DocumentEntity documentEntity)
            throws CloudError {
        // disable conflict for children
        ContentValues values = new ContentValues();
        values.put("conflict_status", (short) 0);

        dbHelper.getDB().update("element_base", values,
                "document_id = ?",
                new String[]{String.valueOf(documentEntity.getLocalId())});

        dbHelper.getDB().update("page_base", values,
                "document_id = ?",
                new String[]{String.valueOf(documentEntity.getLocalId())});

        // set conflict status as non-conflict on InkSpaceDocument
        values.put("document_conflict_status", (short) 0);
        dbHelper.getDB().update("document_base", values,
                "local_id = ?",
                new String[]{String.valueOf(documentEntity.getLocalId())});

        int result = deleteConflictedDocumentReferences(dbHelper, documentEntity.getLocalId());
        InkLog.i("InkSpace-DocumentDao", "Deleted #" + result + " records from " +
                "DOCUMENT_CONFLICT table.");

        // delete the local edits

        // Since the conflicting document deleted , we need to delete the edited
        // document object which is resolved from conflicting state and currently another two
        // different objects persist same page for editing purpose.
        InkSpaceDBHelper dbHelper1 = InkSpaceDBHelper.getInstance(CloudInkSpace
                .getCloudInkSpaceContext());
        // If the edit database cannot be opened, the edit rows are left in place without an error.
        if (dbHelper1.initDB()) {
            result = deleteEditedDocumentReferencesForceFully(dbHelper1,
                    documentEntity.getLocalId());
            InkLog.i("InkSpace-DocumentDao", "Deleted #" + result + " records from " +
                    "DOCUMENT edit table.");
        }
    }

    /**
     * Replaces the base document with its conflict-table copy, including metadata. It then
     * resolves conflicted child pages, builds notification data, clears conflict and delete marks,
     * and reindexes the pages.
     */
    public void manageConflictWithServerVersion(InkSpaceSyncDBHelper dbHelper,
                                                ConflictedInkSpaceDocument conflictedDocument,
                                                boolean syncAfter,
                                                NotificationData.Document notifyDocument)
            throws CloudError {

        DocumentEntity documentConflictedEntity = getConflictedDocument(conflictedDocument.getId());
        try {
            // user checked deletion so we should delete the conflict table entity from
            // base along with base's and conflict children records
            if (documentConflictedEntity.getDeleteStatus() == 1) {
                resolveConflictOnDocument(dbHelper, documentConflictedEntity);
                int result = deleteBaseDocumentReferences(dbHelper,
                        documentConflictedEntity.getLocalId());
                InkLog.i("InkSpace-DocumentDao", "Deleted #" + result + " records from " +
                        "DOCUMENT_BASE table.");
                // notify about the deleted document to reflect in UI
                notifyDocument.setDocumentId(documentConflictedEntity.getLocalId());
                notifyDocument.setDocumentDetailsUpdate((byte) 0);
                notifyDocument.setDocumentDetailsConflict((byte) 0);
                notifyDocument.setAction((byte) 4);
                // Returning here skips the syncAfter step at the end, so a resolved deletion never
                // triggers a sync.
                return;
            }

            // The base row is read before it is overwritten below. Its update dates and local edit
            // date therefore describe the state before resolving, which the notification check
            // further down relies on.
            DocumentEntity baseDocumentEntity = getBaseDocument(
                    documentConflictedEntity.getLocalId(), dbHelper);

            ContentValues values = new ContentValues();
            values.put("local_id", documentConflictedEntity.getLocalId());
            values.put("server_id", documentConflictedEntity.getServerId());
            values.put("user_id", documentConflictedEntity.getUserId());
            values.put("version", documentConflictedEntity.getVersion());
            values.put("document_type", documentConflictedEntity.getDocumentType());

            if (documentConflictedEntity.getDocumentName() != null &&
                    documentConflictedEntity.getDocumentName().length() > 0) {
                // An empty or null conflict name leaves the stored base name untouched on update.
                values.put("name", documentConflictedEntity.getDocumentName());
            }

            // while resolve the conflict the local edit values that used to sync those changes
            // of page details and content will be reset. so check local sync status to mark
            // if there is any changes to sync
            if (documentConflictedEntity.getEditStatus() == 0 &&
                    documentConflictedEntity.getDocumentPropertyEditStatus() == 0 &&
                    documentConflictedEntity.getDocumentChildEditStatus() == 0 &&
                    documentConflictedEntity.getSyncStatus() ==
                            InkSpaceFileManager.SyncStatus.SYNCED.ordinal()) {
                values.put("edit_status", (short) 0);
            } else {
                values.put("edit_status", (short) 1);
            }

            values.put("delete_status", documentConflictedEntity.getDeleteStatus());
            values.put("sync_status", documentConflictedEntity.getSyncStatus());
            values.put("conflict_status",
                    documentConflictedEntity.getConflictStatus());
            values.put("upload_status", documentConflictedEntity.getUploadStatus());
            values.put("preview_image_status",
                    documentConflictedEntity.getPreviewImageStatus());
            values.put("preview_image_path",
                    documentConflictedEntity.getPreviewImagePath());
            values.put("file_size", documentConflictedEntity.getFileSize());
            values.put("file_path", documentConflictedEntity.getFilePath());
            values.put("last_sync_date", documentConflictedEntity.getLastSyncDate());
            values.put("created_date", documentConflictedEntity.getCreatedDate());
            values.put("last_modified_date", documentConflictedEntity.getModifiedDate());
            values.put("file_updated_status",
                    documentConflictedEntity.getFileUpdatedStatus());
            values.put("document_property_edit_status",
                    documentConflictedEntity.getDocumentPropertyEditStatus());
            // Update the page ids as well.
            values.put("page_id", documentConflictedEntity.getPageId());
            values.put("document_child_edit_status",
                    documentConflictedEntity.getDocumentChildEditStatus());
            // Update the document update date , document property update date
            values.put("document_update_date",
                    documentConflictedEntity.getDocumentUpdateDate());
            values.put("document_property_update_date",
                    documentConflictedEntity.getDocumentPropertyUpdateDate());

            // Make sure to store local edit dates to the time of 'resolve conflict'
            //, because these dates are used to calculate differences. So new dates make differences to zero.
            values.put("local_edit_date", System.currentTimeMillis());
            // Each call reads the clock separately, so the three dates can differ by a few
            // milliseconds.
            values.put("local_property_edit_date", System.currentTimeMillis());
            values.put("local_child_edit_date", System.currentTimeMillis());

            // Check if this document exists in the base table or not.
            // If exist update the record else insert the same as a new record
            String[] whereArgs = new String[1];
            whereArgs[0] = String
                    .valueOf(documentConflictedEntity.getLocalId());

            int result = dbHelper.getDB().update(
                    "document_base", values,
                    "local_id = ? ", whereArgs);
            // Exactly one updated row means the base row existed. Otherwise the conflict copy is
            // inserted as a new base row, and a failed insert aborts.
            if (result == 1) {
                InkLog.i("InkSpace-DocumentDao", "Successfully updated a base document with values from a " +
                        "conflict table, document of type = "
                        + documentConflictedEntity.getDocumentType() + " (doc#"
                        + documentConflictedEntity.getLocalId()
                        + " : page#" + documentConflictedEntity.getPageId() + ")");
            } else {
                int resultOfInsertion = (int) dbHelper.getDB().insert(
                        "document_base", "", values);
                if (resultOfInsertion > 0) {
                    InkLog.i("InkSpace-DocumentDao",
                            "Successfully inserted a document into base table from " +
                                    "conflict table with values, document of type = "
                                    + documentConflictedEntity.getDocumentType() + " (doc#"
                                    + documentConflictedEntity.getLocalId()
                                    + " : page#" + documentConflictedEntity.getPageId() + ")");
                } else {
                    InkLog.e("InkSpace-DocumentDao",
                            "Failed to  inserted a document into base table from conflict table.");
                    throw CloudError.INTERNAL_ERROR;
                }
            }

            // Before we delete the base document meta data we need to preserve the same
            // from conflict table.
            List<MetaDataEntity> metaDataItems = getMetaDataListConflicted(dbHelper,
                    documentConflictedEntity.getLocalId());
            // delete the base meta data
            long deletedCount = dbHelper.getDB().delete("document_property_base",
                    "document_id =? ", new String[]{
                            String.valueOf(documentConflictedEntity.getLocalId())
                    });

            InkLog.i("InkSpace-DocumentDao", "Successfully deleted metadata from base document " +
                    "(document_id = "
                    + documentConflictedEntity.getLocalId()
                    + ") deleted Count : " + deletedCount);
            // Insert the conflicted document metadata to base table
            for (MetaDataEntity metadata : metaDataItems) {
                ContentValues transportValues = new ContentValues();
                transportValues.put("document_id",
                        documentConflictedEntity.getLocalId());
                transportValues.put("property", metadata.getProperty());
                transportValues.put("value", metadata.getValue());

                long metaId = dbHelper.getDB().insert(
                        "document_property_base", "", transportValues);

                // insert returns -1 on failure. Throwing here stops the loop, and rows inserted
                // earlier in it stay in place.
                if (metaId < 0) {
                    InkLog.i("InkSpace-DocumentDao", "Failed to add metadata for base document @"
                            + documentConflictedEntity.getLocalId()
                            + " ["
                            + transportValues.toString() + "]");
                    throw CloudError.INTERNAL_ERROR;
                }
            }

            // prepare notification data for updated document.
            notifyDocument.setDocumentId(documentConflictedEntity.getLocalId());
            notifyDocument.setAction((byte) 1);

            // Document details are flagged as updated if the conflict copy is newer than the
            // pre-resolve base in content or properties, or if the base document still has local
            // edits.
            if (documentConflictedEntity.getDocumentUpdateDate() > baseDocumentEntity.getDocumentUpdateDate() ||
                    documentConflictedEntity.getDocumentPropertyUpdateDate() > baseDocumentEntity.getDocumentPropertyUpdateDate() ||
                    isDocumentHaveLocalEdits(baseDocumentEntity.getLocalId(), baseDocumentEntity.getLocalEditDate())) {
                notifyDocument.setDocumentDetailsUpdate((byte) 1);
            } else {
                notifyDocument.setDocumentDetailsUpdate((byte) 0);
            }


            // Now that document is resolved, it's time to resolve children if they are conflicted
            if (conflictedDocument instanceof ConflictedPageDocument) {
                // Resolve children pages if there is any.
                List<PageEntity> pages = PageDao.getInstance(CloudInkSpace
                        .getCloudInkSpaceContext()).getConflictedPagesOnly(
                        documentConflictedEntity.getLocalId(),
                        dbHelper);
                for (PageEntity page : pages) {
                    NotificationData.Page notifyPage = new NotificationData.Page();
                    ConflictedInkSpacePage document = new ConflictedInkSpacePage(page);
                    PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                            .manageConflictWithServerVersion(dbHelper, document, true, notifyPage);
                    // add page details to notification document object
                    notifyDocument.addPage(notifyPage);
                }
            } else if (conflictedDocument instanceof ConflictedCanvasDocument) {
                // This will be a canvas document entity, resolve only that page if its conflicted.
                int toResolvePage = documentConflictedEntity.getPageId();
                PageEntity conflictPage = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                        .getConflictedPageOnly(dbHelper, toResolvePage);

                if (conflictPage != null) {
                    NotificationData.Page notifyPage = new NotificationData.Page();
                    ConflictedInkSpacePage document = new ConflictedInkSpacePage(conflictPage);
                    PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                            .manageConflictWithServerVersion(dbHelper, document, true, notifyPage);
                    // add page details to notification document object
                    notifyDocument.addPage(notifyPage);
                }
            }

            // prepare notification data for locally edited pages
            List<PageEntity> pageEntities = PageDao.getInstance(CloudInkSpace
                    .getCloudInkSpaceContext()).getPagesEdited(
                    documentConflictedEntity.getLocalId());

            // Edited pages are merged into the notification through addOrUpdatePage, so pages
            // added by the resolution above are updated rather than duplicated.
            for (PageEntity page : pageEntities) {
                NotificationData.Page notifyPage = new NotificationData.Page();
                notifyPage.setPageId(page.getLocalId());
                // A page with a server id that is marked deleted gets action 2. Any other page
                // with a server id gets action 1, and its details are flagged if its properties
                // were edited or it has a preview path. Pages with server_id -1 get action 5.
                if (page.getServerId() != -1 && page.getDeleteStatus() == 1) {
                    notifyPage.setAction((byte) 2);
                } else if (page.getServerId() != -1) {
                    notifyPage.setAction((byte) 1);
                    if (page.getPagePropertyEditStatus() == 1 ||
                            page.getPreviewImagePath().length() > 0) {
                        notifyPage.setPageDetailsUpdate((byte) 1);
                    }
                } else {
                    notifyPage.setAction((byte) 5);
                }
                // prepare notification data for page
                PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                        .prepareLocalEditedNotificationData(notifyPage, page.getDocumentId(), page.getLocalId());
                // Add page notification object it to document notification object
                notifyDocument.addOrUpdatePage(notifyPage);
            }

            // As part of resolve conflict , make the document marked as no edit
            resolveConflictOnDocument(dbHelper, documentConflictedEntity);

            // mark all pages/ice objects marked as deleted as non-deleted and without pending edits.
            String[] whereArgs1 = new String[1];
            // Only pages and elements already known to the server (server_id != -1) have their
            // delete mark and pending edits cleared. Local-only deleted items keep their marks.
            whereArgs1[0] = String.valueOf(documentConflictedEntity.getLocalId());
            values = new ContentValues();
            values.put("delete_status", (short) 0);
            values.put("edit_status", (short) 0);
            values.put("page_child_edit_status", (short) 0);
            values.put("page_property_edit_status", (short) 0);

            dbHelper.getDB().update(
                    "page_base", values,
                    "document_id = ? AND delete_status = 1 AND server_id != -1", whereArgs1);

            values = new ContentValues();
            values.put("delete_status", (short) 0);
            values.put("edit_status", (short) 0);
            values.put("element_property_edit_status", (short) 0);

            dbHelper.getDB().update(
                    "element_base", values,
                    "document_id = ? AND delete_status = 1 AND server_id != -1", new String[]{
                            String.valueOf(documentConflictedEntity.getLocalId())});

            // START PAGE INDEXING
            int docId = documentConflictedEntity.getLocalId();
            // This runs anytime when there is a 'resolve conflict'. So indexing the pages
            String[] selectionArgs = new String[]{String.valueOf(docId)};
            // Pages are renumbered from 1 in ascending server_id order. For example, server ids 7,
            // 3 and -1 get page_index 3, 2 and 1, so pages with server_id -1 always sort first.
            String defaultOrderBy = "server_id";

            Cursor documentPagesCursor = dbHelper.getDB().query("page_base",
                    new String[]{"local_id"},
                    "document_id = ?",
                    selectionArgs, null, null,
                    defaultOrderBy);

            if (documentPagesCursor.moveToFirst()) {
                // One ContentValues is reused. page_index is overwritten on each pass, so each
                // update carries only that page's index.
                ContentValues pageUpdateValues = new ContentValues();
                int index = 0;
                do {
                    int localId = documentPagesCursor.getInt(0);
                    index++;
                    pageUpdateValues.put("page_index", index);
                    PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                            .updateBasePage(pageUpdateValues, localId, dbHelper);
                } while (documentPagesCursor.moveToNext());
            }
            InkSpaceDBHelper.closeCursor(documentPagesCursor);
            // END PAGE INDEXING
        } catch (CloudError ce) {
            // A CloudError passes through unchanged. Any other exception is logged and reported as
            // INTERNAL_ERROR.
            throw ce;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }

        // Sync starts only after the whole resolution above has completed without an error.
        if (syncAfter) {
            syncDocumentAfterResolveConflict(documentConflictedEntity.getLocalId());
        }
    }

    /**
     * Method used to get DocumentList based on params
     *
     * @param documentIdList params
     * @return DocumentList
     */
    public List<DocumentEntity> getDocumentList(List<Integer> documentIdList) throws CloudError {
        List<DocumentEntity> documentList;
        // A LinkedHashMap keyed by local id lets rows from the edit database replace base rows
        // with the same id while keeping their original position. Documents found only in the edit
        // database are appended at the end.
        Map<Integer, DocumentEntity> documentMap = new LinkedHashMap<>();
        String arguments = "";
        // Builds a comma-separated id list. For example, [4, 9, 12] becomes "4,9,12" and then "
        // where local_id in(4,9,12)".
        for (int i = 0; i < documentIdList.size(); i++) {
            // append each value
            arguments = arguments + "" + documentIdList.get(i);
            // append comma if it's not last value
            if (i + 1 < documentIdList.size()) {
                arguments = arguments + ",";
            }
        }
        String argument = " where local_id in(" + arguments + ")";
        // get document from base document table
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (syncDBHelper.initDB()) {
            Cursor cursor = syncDBHelper.getDB().rawQuery(
                    "select * from document_base" + argument, null);

            DocumentEntity document;
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                do {
                    document = new DocumentEntity(cursor);
                    documentMap.put(document.getLocalId(), document);
                } while (cursor.moveToNext());
                InkSpaceDBHelper.closeCursor(cursor);
            }
            syncDBHelper.closeCursor(cursor);
        } else {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        // This assigns the dbHelper field, so later uses of the field see this instance.
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            Cursor cursor =
                    dbHelper.getDB().rawQuery(
                            "select * from document" + argument, null);

            DocumentEntity document;
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                do {
                    document = new DocumentEntity(cursor);
                    documentMap.put(document.getLocalId(), document);
                } while (cursor.moveToNext());
                InkSpaceDBHelper.closeCursor(cursor);
            }
            InkSpaceDBHelper.closeCursor(cursor);
        } else {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        // The result order follows the base query first, then documents found only in the edit
        // database. Requested ids that match no row are simply absent.
        documentList = new ArrayList<>(documentMap.values());
        return documentList;
    }

}
