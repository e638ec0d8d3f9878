/*
 * Keeps each document in up to three places and moves it between them: the edit table document in
 * the database opened by InkSpaceDBHelper, and document_base and document_conflict in the database
 * opened by InkSpaceSyncDBHelper, each with a matching property table. Local edits such as
 * renaming, saving content or changing metadata first call copyDocumentFromBaseToMain so an edit
 * row exists, then write the change with an edit flag, a local edit date and a sync status. Server
 * payloads arrive as DocumentEntitySync objects; the update methods compare server dates with
 * local dates and edit flags, write either to the base tables or to the conflict tables, hand page
 * work to PageDao and record actions in NotificationData objects. Read methods such as getDocument
 * and getDocumentList start from the base row and overlay edit-row fields whenever the edit row's
 * local edit date is later. The single shared instance keeps one dbHelper field that most
 * edit-database methods reassign before use.
 */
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
import java.util.ArrayList;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.helpers.CacheFile;
import com.renreria.zushi.helpers.Utilities;
import com.renreria.zushi.classes.ConflictedInkSpaceDocument;
import com.renreria.zushi.helpers.NotificationManager;
import java.io.File;
import java.util.LinkedHashMap;
import com.renreria.zushi.classes.ConflictedCanvasDocument;
import com.renreria.zushi.classes.ConflictedInkSpacePage;
import com.renreria.zushi.classes.ConflictedPageDocument;
import java.util.Map;

// Manages document records in the local database: inserting server data, handling
// conflicts and reading document lists.
/**
 * Moves document rows and their property rows between the base and conflict tables of the sync
 * database and the main document table.
 *
 * Covers document rows in two databases. The edited tables (document, page, document_property)
 * live in InkSpaceDBHelper. The base and conflict tables live in InkSpaceSyncDBHelper. Methods
 * that take a helper as a parameter open no transaction of their own and run inside the caller's.
 *
 * Data access for documents kept in two SQLite databases: the edit database through
 * InkSpaceDBHelper (table document) and the sync database through InkSpaceSyncDBHelper (tables
 * document_base, document_conflict and their property tables).
 *
 * Data access object class for Document table
 *
 * Data access for documents across two stores: the main "document" table through InkSpaceDBHelper
 * and the "document_base" table through InkSpaceSyncDBHelper. Base rows hold the last synced copy,
 * and main rows hold local edits.
 */
public class DocumentDao {

    /**
     * Log tag used by the sync-check helpers near the top of the class; most other log calls pass
     * the same text as a literal.
     */
    private static final String TAG = "InkSpace-DocumentDao";

    /**
     * Created on the first getInstance call and then returned to every later caller.
     */
    private static DocumentDao documentDao;

    /**
     * Used to obtain the database helper instances; several methods use
     * CloudInkSpace.getCloudInkSpaceContext instead.
     */
    private Context context;

    /**
     * Each method reassigns this from InkSpaceDBHelper.getInstance before using it.
     * Reassigned by each method that uses the edit database.
     * This field is reassigned by createDocument, deleteDocument and deleteMetaData. Only
     * deleteDocument is synchronized.
     */
    private InkSpaceDBHelper dbHelper;

    /**
     * Private, so instances come only from getInstance.
     */
    private DocumentDao(Context context) {
        this.context = context;
    }

    /**
     * Decides whether any page listed in the server payload conflicts with the matching local
     * page. Each server page is matched by server id through PageDao; pages unknown locally, pages
     * that are up to date and pages with no local edit flag are not examined further, and the rest
     * go to PageDao.checkPageLevelConflicts with the given position. The returned response is
     * conflicted if at least one page was; nothing is written to the database here.
     */
    private ParseUploadSyncResponse.UploadResponse checkChildLevelConflicts(ParseUploadSyncResponse.DocumentEntitySync documentEntitySync, int localDocumentId, int position)
            throws CloudError {
        ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();
        for (ParseUploadSyncResponse.PageEntitySync pageSync : documentEntitySync.pageEntitySyncList) {
            PageEntity page = null;
            try {
                page = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPageWithServerId(pageSync.serverId);
                // A local page whose last modified date is at or after the server's update date is
                // skipped: local 500 against server 400, or 400 against 400, both continue to the
                // next page.
                if (page.getLastModifiedDate() >= pageSync.updateDate) {
                    InkLog.i(TAG, "Page details are up to date. Skipping Sync for this Page.");
                    continue;
                }
            } catch (CloudError cloudError) {
                // Only error code 4001 is absorbed; page then stays null and is skipped below. Any
                // other CloudError aborts the whole check.
                if (cloudError.getErrorCode() != 4001) {
                    throw cloudError;
                }
            }

            if (page == null) {
                continue;
            }

            // Built fresh for each page, so one page's outcome cannot carry over to the next; only
            // a conflicted page changes the overall result.
            ParseUploadSyncResponse.UploadResponse pageCheckStatus = new ParseUploadSyncResponse.UploadResponse();
            boolean isPageEditedLocally = false;
            // A page counts as locally edited when its own edit flag or its child edit flag is 1.
            if (page.getEditStatus() == 1 || page.getPageChildEditStatus() == 1) {
                isPageEditedLocally = true;
            }
            // A property edit alone also sends the page to checkPageLevelConflicts; a page with no
            // flag set keeps the freshly built response, whose default state then decides the
            // check below.
            if (isPageEditedLocally || page.getPagePropertyEditStatus() == 1) {
                pageCheckStatus = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).checkPageLevelConflicts(pageSync, page, position);
            }
            // Conflicts accumulate: once any page reports one, the returned response stays
            // conflicted even if later pages are clean.
            if (pageCheckStatus.isConflicted()) {
                uploadResponse.setConflicted(true);
            }
        }
        return uploadResponse;
    }

    /**
     * Returns the one shared instance, creating it on the first call. The context passed on that
     * first call is the one kept; contexts passed later are not used.
     */
    public static DocumentDao getInstance(Context context) {
        if (documentDao == null) {
            documentDao = new DocumentDao(context);
        }
        return documentDao;
    }

    /**
     * Reports whether the edit-table row for documentId holds changes the given server date does
     * not cover, using its two edit flags and two local edit dates. No matching row means nothing
     * local exists, so the answer is false. Its caller passes the old base row's local edit date,
     * so a later local edit date counts as an edit made after the last base copy.
     */
    private boolean isDocumentHaveLocalEdits(int documentId, long serverUpdateDate) throws CloudError {
            boolean isLocalEdited;
            // initDB must succeed before getDB can be queried; failure is reported as
            // INTERNAL_ERROR.
            InkSpaceDBHelper inkSpaceDBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            if (!inkSpaceDBHelper.initDB()) {
                InkLog.d(TAG,"InkSpace - Failed to initiate database");
                throw CloudError.INTERNAL_ERROR;
            }

            SQLiteDatabase db = inkSpaceDBHelper.getDB();
            // Column order here fixes the cursor indexes read below: 0 and 1 are the flags, 2 and
            // 3 are the dates.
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
            if (cursor.moveToFirst()) {
                // Only the first matching row is read; local_id is the key, so one row is
                // expected.
                int documentEditStatus = cursor.getInt(0);
                int documentPropertyEditStatus = cursor.getInt(1);
                long documentLocalEditDate = cursor.getLong(2);
                // Example: flags 0 and 0, dates 100 and 200, serverUpdateDate 150. Neither flag is
                // 1, but 200 is after 150, so the negated test yields true. With dates 100 and 150
                // the result is false, because a date equal to the server date counts as covered.
                long documentPropertyLocalEditDate = cursor.getLong(3);
                // Edited if flagged as edited or edited locally after the given date.
                isLocalEdited = !((documentEditStatus != 1 && documentPropertyEditStatus != 1)
                        && (documentLocalEditDate <= serverUpdateDate && documentPropertyLocalEditDate <= serverUpdateDate));
            } else {
                isLocalEdited = false;
            }

            // The cursor is closed on both branches before the result is returned.
            InkSpaceDBHelper.closeCursor(cursor);
        return isLocalEdited;
    }

    /**
     * Flags one page and its document as conflicted in page_base and document_base and queues both
     * ids on ParseDownloadSyncResponse's conflict-status lists. It writes through the caller's
     * sync helper without opening a transaction, so both updates commit or roll back with the
     * caller's work. A missing row is not reported; the update then touches zero rows.
     */
    private void setPageConflictStatus(InkSpaceSyncDBHelper dbHelper, int documentId, int pageId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("conflict_status", Short.valueOf((short) 1));
        dbHelper.getDB().update("page_base", contentValues, "local_id = ?", new String[]{String.valueOf(pageId)});
        dbHelper.getDB().update("document_base", contentValues, "local_id = ?", new String[]{String.valueOf(documentId)});
        // Document and page ids go to the list matching their CONFLICT_TYPE, one entry each per
        // call.
        ParseDownloadSyncResponse.addToUpdateConflictStatusList(ParseDownloadSyncResponse.CONFLICT_TYPE.DOCUMENT, documentId);
        ParseDownloadSyncResponse.addToUpdateConflictStatusList(ParseDownloadSyncResponse.CONFLICT_TYPE.PAGE, pageId);
    }

    /**
     * Applies the server's page list to one document and reports whether any page was added,
     * changed or conflicted. Unknown pages are inserted, clean pages are updated directly, and
     * locally edited pages or any page of a conflicted document go through PageDao's conflict
     * path. A page conflict also writes the document into document_conflict and flags the base
     * rows. A second pass over the document's local pages adds notification entries for local-only
     * and locally deleted pages.
     */
    private ParseUploadSyncResponse.UploadResponse updateChildLevelChangesFromServer(InkSpaceSyncDBHelper dbHelper,
                                                                                      ParseUploadSyncResponse.DocumentEntitySync documentEntitySync, int documentId, int position,
                                                                                      NotificationData.Document notificationDocument, boolean isDocumentConflicted) throws CloudError {
        NotificationData.Page notificationPage;
        ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();
        for (ParseUploadSyncResponse.PageEntitySync pageSync : documentEntitySync.pageEntitySyncList) {
            PageEntity page = null;
            try {
                // The lookup is by server id, so a page that exists only locally is never found
                // here; those are covered by the second pass after the loop.
                page = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPageWithServerId(pageSync.serverId);
                if (page.getLastModifiedDate() >= pageSync.updateDate) {
                    InkLog.i(TAG, "Page details are up to date. Skipping Sync for this Page.");
                    continue;
                }
            } catch (CloudError cloudError) {
                // Error 4001 from the lookup leaves page null, which below leads to inserting the
                // server page; other errors stop the whole update.
                if (cloudError.getErrorCode() != 4001) {
                    throw cloudError;
                }
            }

            // A notification entry is created only after the up-to-date check, so skipped pages
            // add nothing to notificationDocument.
            notificationPage = new NotificationData.Page();
            notificationDocument.addPage(notificationPage);
            if (page == null) {
                // The fifth argument is true only when the document is not conflicted. A newly
                // inserted page also marks the response as having updated pages.
                PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).insertPageFromServer(documentId, dbHelper, pageSync, position, !isDocumentConflicted, notificationPage);
                uploadResponse.setAnyPagesUpdated(true);
                continue;
            }
            // Any existing page reaching this point has already failed the up-to-date check, so
            // its last modified date is earlier and the response is marked as having updated
            // pages.
            if (page.getLastModifiedDate() < pageSync.updateDate) {
                uploadResponse.setAnyPagesUpdated(true);
            }
            ParseUploadSyncResponse.UploadResponse uploadPageResponse = new ParseUploadSyncResponse.UploadResponse();
            // Action 1 is set on every existing page that reaches here; the page-level update
            // below may add more to the same notification object.
            notificationPage.setPageId(page.getLocalId());
            notificationPage.setAction((byte) 1);

            // A page edit or page property edit counts here; the child edit flag is tested
            // separately in the branch condition below.
            boolean isLocalEdited = false;
            if ((page.getEditStatus() == 1 || page.getPagePropertyEditStatus() == 1)) {
                isLocalEdited = true;
            }
            // Details are flagged only when a server date is newer. Example: server page date 300
            // against local 300 alone gives 0, but a server property date of 50 against local 40
            // makes the whole expression 1.
            notificationPage.setPageDetailsUpdate(pageSync.pageUpdateDate <= page.getPageUpdateDate()
                    && pageSync.propertyUpdateDate <= page.getPagePropertyUpdateDate() ? (byte) 0 : (byte) 1);

            // Pages edited locally, or belonging to a conflicted document, go through the conflict path
            if (!isLocalEdited && page.getPageChildEditStatus() != 1 && (!isDocumentConflicted)) {
                uploadPageResponse = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updatePageFromServer(dbHelper, pageSync, page, position, notificationPage);
            } else {
                // Receives isDocumentConflicted as well, because this path is taken both for
                // locally edited pages and for clean pages of an already conflicted document.
                uploadPageResponse = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateConflictedPageFromServer(dbHelper, pageSync, page, position, notificationPage, isDocumentConflicted);
            }

            // A conflicted page makes the whole document conflicted. The retry flag is overwritten
            // on each conflicted page, so after the loop it reflects the last one.
            if (uploadPageResponse.isConflicted()) {
                // With the fourth argument false the document row goes to document_conflict, and
                // that call also writes the server properties to document_property_conflict.
                insertDocumentFromServerToTable(dbHelper, documentEntitySync, documentId, false);
                // Position 1 is what documents of type 1 use throughout this class; for them the
                // conflict row records which page caused the conflict.
                if (position == 1) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("page_id", Integer.valueOf(page.getLocalId()));
                    dbHelper.getDB().update("document_conflict", contentValues, "local_id = ?", new String[]{String.valueOf(documentId)});
                }
                // Uses the document id stored on the page entity when flagging the base rows.
                setPageConflictStatus(dbHelper, page.getDocumentId(), page.getLocalId());
                uploadResponse.setConflicted(true);
                uploadResponse.setNeedToRetry(uploadPageResponse.isNeedToRetry());
            }
        }

        // Second pass over every local page of the document, independent of what the server sent,
        // to report local-only changes in the notification.
        List<PageEntity> pageList = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAllPageList(documentId);
        for (PageEntity page : pageList) {
            // An edited page whose server id is -1 is reported with action 3; an edited page
            // marked deleted is reported with action 5. The first test wins when both hold.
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
        // Only the conflict, retry and pages-updated fields are set; the caller copies them into
        // its own response.
        return uploadResponse;
    }

    /**
     * Writes server document-level fields into the document_base row matched by server_id.
     * document_update_date is always written; name, preview status and content location only when
     * the server sent a non-empty string, so an empty string keeps the stored value. file_size
     * travels with file_path, so a size is never written alone. All three strings must be
     * non-null, since length() is called on each.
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
        // Matching by server_id means a base row that does not yet hold this server id is not
        // touched.
        dbHelper.getDB().update("document_base", contentValues, "server_id = ?", new String[]{String.valueOf(documentEntitySync.serverId)});
    }

    /**
     * Writes the server's document properties and, when isDocumentConflicted is true, the property
     * update date. The flag picks the table: true writes to document_property_base, false to
     * document_property_conflict. updateDocumentFromServer and the clean branch of
     * updateConflictedDocumentFromServer pass true; the conflict branches and
     * insertDocumentFromServerToTable's conflict path pass false. Runs inside the caller's
     * transaction.
     */
    private void updatePropertyLevelChangesFromServer(InkSpaceSyncDBHelper dbHelper, ParseUploadSyncResponse.DocumentEntitySync documentEntitySync, int documentId, boolean isDocumentConflicted)
            throws CloudError {
        // With a property map from the server, every existing row in the chosen table for this
        // document is deleted and replaced, so a property the server dropped disappears.
        if (documentEntitySync.properties != null) {
            // Cleaning up the existing Property Data
            dbHelper.getDB().delete(isDocumentConflicted ? "document_property_base" : "document_property_conflict", "document_id = ?", new String[]{String.valueOf(documentId)});

            // Updating Property List from Server
            ContentValues contentValues = new ContentValues();
            // One ContentValues is reused across the loop; document_id stays set while property
            // and value are overwritten before each insert.
            contentValues.put("document_id", documentId);
            for (String property : documentEntitySync.properties.keySet()) {
                String propertyValue = documentEntitySync.properties.get(property);
                // A null value is skipped, so that property is absent from the table after the
                // delete above.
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
            // Without server properties the conflict table is filled from the base properties, so
            // the conflict version still has a property set. This branch inserts without deleting
            // first, so rows already present for the document stay alongside the copies.
            ContentValues contentValues = new ContentValues();
            contentValues.put("document_id", documentId);
            for (MetaDataEntity metaDataEntity : metaDataList) {
                contentValues.put("property", metaDataEntity.getProperty());
                contentValues.put("value", metaDataEntity.getValue());
                dbHelper.getDB().insert("document_property_conflict", "", contentValues);
            }
        }

        // The server's property date is stored only on the base path; on the conflict path
        // document_base keeps its older date for later comparisons.
        if (isDocumentConflicted) {
            // Store the server's property update date in the base table
            ContentValues contentValues = new ContentValues();
            contentValues.put("document_property_update_date", documentEntitySync.propertyUpdateDate);
            dbHelper.getDB().update("document_base", contentValues, "server_id = ?", new String[]{String.valueOf(documentEntitySync.serverId)});
        }
    }

    /**
     * Sets one property on a document in the edit database, updating the row if the property
     * exists and inserting it otherwise, then marks the document's properties as edited.
     * copyDocumentFromBaseToMain runs first so an edit row exists, together with the base
     * properties when it had to be created. The property write and the status change share one
     * transaction, so both commit or neither does.
     */
    public void addMetaData(String cloudId, int documentId, String property, String value) throws CloudError {
        // A false return from the copy becomes INTERNAL_ERROR before anything is written.
        if(!copyDocumentFromBaseToMain(documentId)){
            throw CloudError.INTERNAL_ERROR;
        }

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
                throw CloudError.INTERNAL_ERROR;
        }

        try {
            // Example: a document currently SYNCING keeps SYNCING, while SYNCED, NOT_SYNCED or
            // ERROR all become NOT_SYNCED.
            InkSpaceFileManager.SyncStatus newSyncStatus = InkSpaceFileManager.SyncStatus.SYNCING;
            // Read before the transaction starts; getDocumentSyncStatus falls back to
            // document_base when no edit row exists.
            InkSpaceFileManager.SyncStatus curSyncStatus = getDocumentSyncStatus(documentId);
            if (curSyncStatus != InkSpaceFileManager.SyncStatus.SYNCING) {
                newSyncStatus = InkSpaceFileManager.SyncStatus.NOT_SYNCED;
            }

            // The same values serve the update and the insert, so on update document_id is
            // rewritten with its existing value.
            ContentValues contentValues = new ContentValues();
            contentValues.put("document_id", documentId);
            contentValues.put("property", property);
            contentValues.put("value", value);
            int rows = 0;
            // Possibility that metadata entry is already there, so try to update it.
            String selection = "document_id = ? AND property = ? ";
            String[] selectionArgs = {String.valueOf(documentId), property};
            // The update, the possible insert and the status change all run inside this one
            // transaction.
            dbHelper.getDB().beginTransactionNonExclusive();
            // Update first; a positive row count means the property already existed for this
            // document.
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
                // updateDocument throws DOCUMENT_NOT_FOUND when no edit row matches, and that
                // error passes through the catch below unchanged.
                rows = updateDocumentEditStatusWithValues(dbHelper, documentId, fileContentValues);
                if (rows <= 0) {
                    InkLog.i(TAG, "Failed to add metadata for document @" + documentId + " [" + contentValues.toString() + "]");
                    throw CloudError.INTERNAL_ERROR;
                }
                // Marked successful before returning, so the finally block commits instead of
                // rolling back.
                dbHelper.getDB().setTransactionSuccessful();
                return;
            }
            // Reached only when no existing row matched, so this path keeps each property name
            // once per document.
            long insertId = dbHelper.getDB().insert("document_property", "", contentValues);
            // insert returns -1 on failure; the thrown error leaves the transaction unmarked, so
            // the finally block rolls everything back.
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
            // Same status write as the update branch, here after a fresh insert.
            rows = updateDocumentEditStatusWithValues(dbHelper, documentId, fileContentValues);
            // Returning without marking the transaction successful makes the finally block roll
            // back the inserted property too.
            if (rows <= 0) {
                return;
            }
            dbHelper.getDB().setTransactionSuccessful();
        } catch (Exception e) {
            // CloudErrors pass through unchanged; any other exception, such as an SQLite error,
            // becomes INTERNAL_ERROR.
            if (e instanceof CloudError) {
                throw (CloudError) e;
            } else {
                throw CloudError.INTERNAL_ERROR;
            }
        } finally {
            // Guarded because an error before beginTransactionNonExclusive leaves no transaction
            // to end.
            if (dbHelper.getDB().inTransaction()) {
                dbHelper.getDB().endTransaction();
            }
        }
    }


    /**
     * Decides from a server payload and a local document whether the two conflict; nothing is
     * written. Both sides deleted is never a conflict, while a server deletion of a document not
     * deleted locally always is. Otherwise a conflict needs a newer server date together with a
     * local edit flag, at document or property level, or a conflicting page found by
     * checkChildLevelConflicts.
     */
    public ParseUploadSyncResponse.UploadResponse checkIsDocumentConflicted(ParseUploadSyncResponse.DocumentEntitySync documentSync, DocumentEntity document) throws CloudError {
        ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();
        // Skips every check when the server deleted the document and the local delete status is 1.
        if (!documentSync.isDeleted || document.getDeleteStatus() != 1) {
            // A local delete status other than 0 or 1 is not treated as a deletion conflict and
            // falls through to the date checks.
            if (documentSync.isDeleted && document.getDeleteStatus() == 0) // Checking Document is deleted or not
            {
                uploadResponse.setConflicted(true);
            } else {
                // Example: server document date 900 against local 800 with local edit flag 1 is a
                // conflict; the same dates with edit flag 0 are not.
                if (documentSync.documentUpdateDate > document.getDocumentUpdateDate()) { // Checking whether the file was modified on cloud
                    if (document.getEditStatus() == 1) { // Checking whether file was edited locally
                        uploadResponse.setConflicted(true);
                    }
                }

                // The property check is independent, so a document can conflict on properties
                // alone.
                if (documentSync.propertyUpdateDate > document.getDocumentPropertyUpdateDate()) { // Checking whether the document properties were modified on cloud
                    if (document.getDocumentPropertyEditStatus() == 1) { // Checking whether document properties were edited locally
                        uploadResponse.setConflicted(true);
                    }
                }
                // Position is 1 for documents of type 1 and 0 for every other type; it is passed
                // through to the page-level checks.
                int position = document.getDocumentType() == 1
                        ? 1
                        : 0;
                // Pages are checked even when a document-level conflict was already found.
                ParseUploadSyncResponse.UploadResponse childLevelConflictsResponse = checkChildLevelConflicts(documentSync, document.getLocalId(), position);
                if (childLevelConflictsResponse.isConflicted()) {
                    uploadResponse.setConflicted(childLevelConflictsResponse.isConflicted());
                }
            }
        }
        // Only the conflicted flag is ever set on this response.
        return uploadResponse;
    }

    /**
     * Empties document_base and document_property_base for every user, after PageDao clears the
     * base page tables. Returns the number of document_base rows deleted and opens no transaction
     * of its own.
     */
    public int clearBaseDocuments(InkSpaceSyncDBHelper dbHelper) throws CloudError {
        PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).clearBasePages(dbHelper);
        // A null where clause deletes every row in the table.
        dbHelper.getDB().delete("document_property_base", null, null);
        return dbHelper.getDB().delete("document_base", null, null);
    }

    /**
     * Same pattern for the conflict tables; returns the count of deleted document_conflict rows.
     */
    public int clearConflictDocuments(InkSpaceSyncDBHelper dbHelper) throws CloudError {
        PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).clearConflictPages(dbHelper);
        dbHelper.getDB().delete("document_property_conflict", null, null);
        return dbHelper.getDB().delete("document_conflict", null, null);
    }

    /**
     * Same pattern for the edit database: pages through PageDao, then document_property, then
     * document. Returns the count of deleted document rows.
     */
    public int clearEditDocuments(InkSpaceDBHelper dbHelper) throws CloudError {
        PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).clearEditPages(dbHelper);
        dbHelper.getDB().delete("document_property", null, null);
        return dbHelper.getDB().delete("document", null, null);
    }

    /**
     * Method(s) which copies the base document to the conflict document table, if it is not already there
     */
    public synchronized boolean copyDocumentFromBaseToConflict(InkSpaceSyncDBHelper syncDbHelper, int localId) throws CloudError {
        // No transaction is opened here; the caller's transaction on the sync database covers the
        // document insert and the property inserts. An existing conflict row is left exactly as it
        // is. Returns true in every case that does not throw.
        SQLiteDatabase syncDb = syncDbHelper.getDB();

        // COUNT(*) always yields one row, so presence depends on a non-zero count rather than on
        // moveToFirst alone.
        String[] docCountProjection = {"COUNT (*)"};
        String[] selectionArgs = {String.valueOf(localId)};

        Cursor docCountCursor = syncDb.query("document_conflict", docCountProjection, "local_id = ?", selectionArgs, null, null, null);

        boolean isDocumentPresent = (docCountCursor.moveToFirst() && docCountCursor.getInt(0) != 0);
        InkSpaceDBHelper.closeCursor(docCountCursor);

        InkLog.i("InkSpace-DocumentDao", "Is Document Present In Conflict Table : " + isDocumentPresent);

        if (!isDocumentPresent) {

            // Fetching base document, and copying it to conflict document table.
            DocumentEntity baseDocument = getBaseDocument(localId, syncDbHelper);

            // getBaseDocument runs just before this try and throws DOCUMENT_NOT_FOUND when there
            // is no base row, so that error reaches the caller untouched.
            try {
                /* Inserting base document into conflict document table */
                ContentValues baseDocValues = new ContentValues();

                // Columns are copied one by one; any column of document_conflict not listed here
                // takes its table default.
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

                // insert returns the new row id, or -1 on failure, so a positive value means
                // success.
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

                // Each base property becomes one row in document_property_conflict under the same
                // document id.
                for (MetaDataEntity metaDataEntity : metaDataEntityList) {

                    ContentValues values = new ContentValues();
                    values.put("document_id", localId);
                    values.put("property", metaDataEntity.getProperty());
                    values.put("value", metaDataEntity.getValue());

                    // Rows inserted before a failure stay unless the caller's transaction is
                    // rolled back.
                    if (syncDbHelper.getDB().insert("document_property_conflict", "", values) < 0) {
                        InkLog.i("InkSpace-DocumentDao", "Failed to copy metadata for document @" + localId + " [" + values.toString() + "]");
                        throw CloudError.INTERNAL_ERROR;
                    }
                }

                // Reached after a fresh copy; the outer return covers the case where a conflict
                // row already existed.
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
        // Makes sure an edit row exists before a local change. If the edit table already has the
        // document, nothing happens. Otherwise the base row and base properties are copied into
        // document and document_property, and document_base gets edit_status 1. With no base row
        // either, true is returned and nothing is copied, so a later updateDocument finds no row.
        // Returns false only when the base flag could not be set. Synchronized, so two threads
        // cannot both find the row missing and copy it twice.
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String[] docCountProjection = {"COUNT (*)"};
        String selection = "local_id = ?";
        String[] selectionArgs = {String.valueOf(localId)};

        // The cursor is closed in the outer finally, whatever path is taken.
        Cursor docCountCursor = dbHelper.getDB().query("document", docCountProjection, selection, selectionArgs, null, null, null);

        try {
            boolean isDocumentPresent = (docCountCursor.moveToFirst() && docCountCursor.getInt(0) != 0);

            InkLog.i("InkSpace-DocumentDao", "Is Document Present In Edit Table : " + isDocumentPresent);

            // Only the copy path needs the sync database, so it is opened here.
            if (!isDocumentPresent) {

                // Initiating Sync SQLiteDatabase Connection
                InkSpaceSyncDBHelper syncDbHelper = InkSpaceSyncDBHelper.getInstance(context);
                if (!syncDbHelper.initDB()) {
                    InkLog.e("InkSpace-DocumentDao", "Failed to initiate sync-database connection.");
                    throw CloudError.INTERNAL_ERROR;
                }

                // Fetching base document, and copying it to main document table.
                DocumentEntity baseDocument;
                try {
                    baseDocument = getBaseDocument(localId, syncDbHelper);
                } catch (CloudError ce) {
                    // A not-found error (code 4000) means there is no base row to copy; that
                    // counts as success.
                    if (ce.getErrorCode() == 4000) {
                        return true;
                    }

                    throw ce;
                }

                try {
                    // The transaction covers the edit database only; the edit_status write to
                    // document_base below goes to the sync database and is not rolled back with
                    // it.
                    dbHelper.getDB().beginTransactionNonExclusive();

                    /* Inserting base document into main document table */
                    ContentValues baseDocValues = new ContentValues();

                    // The edit row keeps the base row's local_id, so both tables refer to the
                    // document by the same id.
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

                    // Properties are copied after the document row inside the same transaction, so
                    // a failure on any property undoes the row copy too.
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
                        // deleteEditedDocumentReferences and its forced variant set this base flag
                        // back to 0 when they remove the edit row.
                        ContentValues values = new ContentValues();
                        values.put("edit_status", 1);

                        int updateCount = updateBaseDocument(localId, values, syncDbHelper);

                        // If the base row was not updated exactly once, returning here skips
                        // setTransactionSuccessful, so the finally block rolls back the copied
                        // rows; callers turn false into INTERNAL_ERROR.
                        if (updateCount != 1) {
                            return false;
                        }

                        dbHelper.getDB().setTransactionSuccessful();
                    }
                } catch (CloudError cloudError) {
                    throw cloudError;
                } catch (Exception e) {
                    InkLog.printStackTrace(e);
                    throw CloudError.INTERNAL_ERROR;
                } finally {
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

        // True both when the edit row already existed and after a completed copy.
        return true;
    }

    /**
     * Turns the conflict version of a document into the new base version. getConflictedDocument
     * falls back to the base row when no conflict row exists. A version marked deleted removes
     * both the conflict and base records, files included. Otherwise the base row is upserted from
     * the conflict values, base properties are replaced, conflicted pages are copied through
     * PageDao, conflict records are removed and base pages are renumbered. Runs on the caller's
     * sync helper without a transaction of its own.
     */
    public void copyDocumentFromConflictToBaseTable(InkSpaceSyncDBHelper dbHelper, int localId) throws CloudError {
        DocumentEntity conflictedDocument = getConflictedDocument(localId);

        try {
            // Delete status 1 ends the work here: nothing is copied to base, and the document
            // leaves both sync tables.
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
                // One ContentValues built from the conflict entity serves both the update and the
                // fallback insert below.
                ContentValues values = new ContentValues();

                values.put("local_id", conflictedDocument.getLocalId());
                values.put("server_id", conflictedDocument.getServerId());
                values.put("user_id", conflictedDocument.getUserId());

                values.put("version", conflictedDocument.getVersion());
                values.put("document_type", conflictedDocument.getDocumentType());

                // A null or empty name leaves the base name unchanged on update, and the column at
                // its default on insert.
                if (!(conflictedDocument.getDocumentName() == null || conflictedDocument.getDocumentName().length() <= 0)) {
                    values.put("name", conflictedDocument.getDocumentName());
                }

                // Example: all three edit flags 0 and sync status SYNCED give edit_status 0; a
                // single flag of 1, or any other sync status, gives 1.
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

                // All three local edit dates are set to now. getDocument compares edit-table dates
                // against these base dates, so only edits made after this moment read as newer.
                values.put("local_edit_date", System.currentTimeMillis());
                values.put("local_property_edit_date", System.currentTimeMillis());
                values.put("local_child_edit_date", System.currentTimeMillis());

                String where = "local_id = ? ";
                String localIdArgs = String.valueOf(conflictedDocument.getLocalId());
                String[] whereArgs = new String[]{localIdArgs};

                // Update first; local_id is the key, so one updated row means the base row
                // existed.
                int updateCount = dbHelper.getDB().update("document_base", values, where, whereArgs);

                if (updateCount == 1) {
                    String message = "Successfully updated a base document with values from a conflict table, document of type = " + conflictedDocument.getDocumentType();
                    message += " (doc#" + conflictedDocument.getLocalId() + " : page#" + conflictedDocument.getPageId() + ")";
                    InkLog.i("InkSpace-DocumentDao", message);
                } else {
                    // No base row matched, so the same values are inserted as a new row.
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
            // Base properties are deleted before the conflict properties are written, so a
            // property missing on the conflict side disappears from base.
            long deletedCount = dbHelper.getDB().delete("document_property_base", where, whereArgs);

            InkLog.i("InkSpace-DocumentDao", "Successfully deleted metadata from base document (document_id = " + conflictedDocument.getLocalId() + ") deleted Count : " + deletedCount);

            // Copying the metadata from document_property_conflict table to document_property_base table.
            for (MetaDataEntity metaDataEntity : metaDataEntityList) {

                ContentValues values = new ContentValues();
                values.put("document_id", conflictedDocument.getLocalId());
                values.put("property", metaDataEntity.getProperty());
                values.put("value", metaDataEntity.getValue());

                // A failed insert aborts with INTERNAL_ERROR; earlier writes remain unless the
                // caller rolls back.
                if (dbHelper.getDB().insert("document_property_base", "", values) < 0) {
                    InkLog.i("InkSpace-DocumentDao", "Failed to add metadata for base document @" + conflictedDocument.getLocalId() + " [" + values.toString() + "]");
                    throw CloudError.INTERNAL_ERROR;
                }
            }

            // Check if current document is 'note'
            if (conflictedDocument.getDocumentType() == 0) {

                // Syncing all associated pages of given note
                List<PageEntity> conflictedPages = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getConflictedPagesOnly(conflictedDocument.getLocalId(), dbHelper);

                // Documents of type 0 copy every conflicted page; documents of type 1 copy only
                // the page named by page_id; other types copy no pages.
                for (PageEntity conflictedPageEntity : conflictedPages) {
                    PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).copyPageFromConflictToBaseTable(dbHelper, conflictedPageEntity.getLocalId());
                }
            } else if (conflictedDocument.getDocumentType() == 1) {

                // Syncing the single page of a page document

                int pageId = conflictedDocument.getPageId();

                // A null result means the single page has no conflict row, so there is nothing to
                // copy.
                PageEntity conflictedPageEntity = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getConflictedPageOnly(dbHelper, pageId);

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

            // Base pages are renumbered from 1 in ascending server_id order. Example: pages with
            // server ids 30, 10 and 20 receive page_index 3, 1 and 2.
            Cursor documentCursor = dbHelper.getDB().query("page_base", new String[]{"local_id"}, selection, selectionArgs, null, null, "server_id");

            if (documentCursor.moveToFirst()) {
                ContentValues cv = new ContentValues();
                int pageIndex = 0;
                do {
                    int localPageId = documentCursor.getInt(0);

                    // The pre-increment makes the first index 1; one ContentValues is reused with
                    // page_index overwritten each time.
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
        // One transaction covers every insert; any failed insert or other exception rolls the
        // whole copy back and surfaces as INTERNAL_ERROR. The given database must hold
        // document_base and document_ids, since the read and the writes both use it.
        try {
            dbReference.beginTransactionNonExclusive();

            /* Fetching current user id */
            UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            // The current user id both filters which base documents are read and is written into
            // every new row.
            String userId = userDao.getUserId();

            /* Fetching all sync-ed documents of the user */
            ArrayList<DocumentEntity> allDocuments = getAllSyncedDocuments(userId, dbReference);

            /* Copying document & page ids */
            for (DocumentEntity documentEntity : allDocuments) {
                ContentValues documentIdContentValues = new ContentValues();

                documentIdContentValues.put("id", documentEntity.getLocalId());
                documentIdContentValues.put("server_id", documentEntity.getServerId());
                documentIdContentValues.put("user_id", userId);

                /* Inserting a row into the unique document id table */
                insertUniqueDocumentId(dbReference, documentIdContentValues);

                // Page ids are copied per document inside the same transaction.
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

    /**
     * After an upload, moves the uploaded state of a document from the edit tables into the base
     * tables: the document row, its pages, elements and all three kinds of properties. Rows are
     * upserted by local id; properties are replaced from the sync payload when it carries a map.
     * Entities left with no pending edit and sync status 2 have their edit rows deleted after
     * their paths are cleared. Each synced server id is registered in the unique id tables. A
     * missing edit document ends the call quietly.
     */
    public void copyValuesFromMainToBaseTable(
            ParseUploadSyncResponse.DocumentEntitySync documentEntitySync, InkSpaceSyncDBHelper inkSpaceSyncDBHelper,
            boolean isDocumentUpdate) throws CloudError {

        DocumentEntity documentEntity;

        //Get document edited in main table
        try {
            // The edit row supplies local state such as paths and flags; the sync payload supplies
            // server ids, names and dates.
            documentEntity = getDocumentEdited(documentEntitySync.localId);

        } catch (CloudError cloudError) {
            // No edit row (error 4000) means nothing local to move, so the call ends without
            // error.
            if (cloudError.getErrorCode() == 4000) {
                return;
            }
            throw cloudError;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }

        try {

            //Start of base document
            ContentValues baseDocumentValues = new ContentValues();

            // Server version and dates are copied only for an update; otherwise the base row keeps
            // its stored values, or table defaults on insert.
            if (isDocumentUpdate) {
                baseDocumentValues.put("version", documentEntitySync.version);
                baseDocumentValues.put("created_date", documentEntitySync.createDate);
                baseDocumentValues.put("last_modified_date", documentEntitySync.updateDate);
                baseDocumentValues.put("document_update_date", documentEntitySync.documentUpdateDate);
                baseDocumentValues.put("document_property_update_date", documentEntitySync.propertyUpdateDate);
            }

            baseDocumentValues.put("local_id", documentEntity.getLocalId());
            // The document's server id comes from the payload, while pages below take theirs from
            // the edit row.
            baseDocumentValues.put("server_id", documentEntitySync.serverId);
            baseDocumentValues.put("user_id", documentEntity.getUserId());
            baseDocumentValues.put("document_type", documentEntity.getDocumentType());

            // A missing or empty server name leaves the base name unchanged on update.
            if (documentEntitySync.name != null && documentEntitySync.name.length() > 0)
                baseDocumentValues.put("name", documentEntitySync.name);

            // Example: flags 0, 0, 0 and sync status SYNCED give edit_status 0; a pending child
            // edit alone gives 1.
            if (documentEntity.getEditStatus() == 0 && documentEntity.getDocumentPropertyEditStatus() == 0 &&
                    documentEntity.getDocumentChildEditStatus() == 0 && documentEntity.getSyncStatus() == InkSpaceFileManager.SyncStatus.SYNCED.ordinal())
                baseDocumentValues.put("edit_status", (short) 0);

            else
                baseDocumentValues.put("edit_status", (short) 1);

            baseDocumentValues.put("delete_status", documentEntity.getDeleteStatus());
            baseDocumentValues.put("sync_status", documentEntity.getSyncStatus());
            baseDocumentValues.put("upload_status", documentEntity.getUploadStatus());

            //Mark preview image file status
            if (documentEntitySync.previewImageStatus != null && documentEntitySync.previewImageStatus.length() > 0)
                baseDocumentValues.put("preview_image_status", documentEntitySync.previewImageStatus);

            //update the local address of the preview image
            baseDocumentValues.put("preview_image_path", documentEntity.getPreviewImagePath());

            // File and preview paths come from the edit row, so after this copy both rows name the
            // same files; the path clearing further down depends on that.
            baseDocumentValues.put("file_size", documentEntity.getFileSize());
            baseDocumentValues.put("file_path", documentEntity.getFilePath());
            baseDocumentValues.put("last_sync_date", documentEntity.getLastSyncDate());
            baseDocumentValues.put("file_updated_status", documentEntity.getFileUpdatedStatus());

            baseDocumentValues.put("document_property_edit_status", documentEntity.getDocumentPropertyEditStatus());
            baseDocumentValues.put("page_id", documentEntity.getPageId());
            baseDocumentValues.put("document_child_edit_status", documentEntity.getDocumentChildEditStatus());

            //local edit dates are copied only when the entity is not marked as edited
            if (documentEntity.getEditStatus() != 1) {
                // Example: an edit row with edit_status 1 leaves base local_edit_date unchanged,
                // so the edit row's later date still reads as a pending edit when getDocument
                // compares the two.
                baseDocumentValues.put("local_edit_date", documentEntity.getLocalEditDate());
            }
            if (documentEntity.getDocumentPropertyEditStatus() != 1) {
                baseDocumentValues.put("local_property_edit_date", documentEntity.getLocalPropertyEditDate());
            }
            if (documentEntity.getDocumentChildEditStatus() != 1) {
                baseDocumentValues.put("local_child_edit_date", documentEntity.getLocalChildEditDate());
            }

            String where = "local_id = ? ";
            String[] args1 = {String.valueOf(documentEntitySync.localId)};

            // Upsert: update by local id first, insert when no row was updated.
            int result = inkSpaceSyncDBHelper.getDB().update("document_base", baseDocumentValues, where, args1);

            if (result == 1) {
                InkLog.i("InkSpace-DocumentDao", "Successfully updated a base document with values from a main table, document of type = " + documentEntity.getDocumentType() + " (doc#" + documentEntity.getLocalId() + " : page#" + documentEntity.getPageId() + ")");
            } else { //insert into base table
                long insertResult = inkSpaceSyncDBHelper.getDB().insert("document_base", "", baseDocumentValues);

                if ((int) insertResult > 0) {
                    InkLog.i("InkSpace-DocumentDao", "Successfully inserted a document into base table from main table with values, document of type = " + documentEntity.getDocumentType() + " (doc#" + documentEntity.getLocalId() + " : page#" + documentEntity.getPageId() + ")");
                } else {
                    InkLog.e("InkSpace-DocumentDao", "Failed to  inserted a document into base table from main table.");
                    throw CloudError.INTERNAL_ERROR;
                }
            }

            //Start - document property
            if (documentEntitySync.properties != null && documentEntitySync.properties.size() >= 0) {

                // Properties are replaced only when the payload carries a map; a null map keeps
                // the existing base properties.
                long deleteValues = inkSpaceSyncDBHelper.getDB().delete("document_property_base",
                        "document_id =? ", new String[]{String.valueOf(documentEntitySync.localId)});

                InkLog.i("InkSpace-DocumentDao", "Successfully deleted metadata from base document (document_id = " + documentEntitySync.localId + ") deleted Count : " + deleteValues);

                // Unlike the download paths, a null value is written as NULL here rather than
                // skipped.
                for (String propertyKey : documentEntitySync.properties.keySet()) {

                    ContentValues values = new ContentValues();
                    values.put("document_id", documentEntitySync.localId);
                    values.put("property", propertyKey);
                    values.put("value", documentEntitySync.properties.get(propertyKey));

                    long result1 = inkSpaceSyncDBHelper.getDB().insert("document_property_base",
                            "", values);

                    if (result1 < 0) {
                        InkLog.i("InkSpace-DocumentDao", "Failed to add metadata for base document "
                                + "@" + documentEntitySync.localId + " [" + values.toString() + "]");

                        throw CloudError.INTERNAL_ERROR;
                    }
                }
            }
            //End - document property

            //Start - page + Element + element properties
            for (ParseUploadSyncResponse.PageEntitySync pageEntitySync : documentEntitySync.pageEntitySyncList) {

                // Pages the payload marks deleted are not copied; their base rows are left as they
                // are.
                if (pageEntitySync.isDeleted)
                    continue;

                PageEntity pageEntity;
                PageDao pageDao = PageDao.getInstance(context);

                try {
                    // A page with no edit row (error 4001) is skipped; other errors abort the
                    // whole copy.
                    pageEntity = pageDao.getPageEdited(pageEntitySync.localId);

                } catch (CloudError cloudError) {
                    if (cloudError.getErrorCode() == 4001) {
                        continue;
                    }
                    throw cloudError;
                } catch (Exception e) {
                    InkLog.printStackTrace(e);
                    throw CloudError.INTERNAL_ERROR;
                }

                ContentValues basePageValue = new ContentValues();

                basePageValue.put("local_id", pageEntity.getLocalId());
                // Page server id, index and dates come from the edit row, not from the payload.
                basePageValue.put("server_id", pageEntity.getServerId());
                basePageValue.put("document_id", pageEntity.getDocumentId());
                basePageValue.put("page_index", pageEntity.getPageIndex());
                basePageValue.put("version", pageEntity.getVersion());

                basePageValue.put("preview_image_path", pageEntity.getPreviewImagePath());

                // Same edit_status rule as for the document, using the page's own three flags.
                if (pageEntity.getEditStatus() == 0 && pageEntity.getPagePropertyEditStatus() == 0 &&
                        pageEntity.getPageChildEditStatus() == 0 && pageEntity.getSyncStatus() == InkSpaceFileManager.SyncStatus.SYNCED.ordinal())
                    basePageValue.put("edit_status", (short) 0);
                else
                    basePageValue.put("edit_status", (short) 1);

                basePageValue.put("delete_status", pageEntity.getDeleteStatus());
                basePageValue.put("sync_status", pageEntity.getSyncStatus());
                basePageValue.put("conflict_status", pageEntity.getConflictStatus());
                basePageValue.put("upload_status", pageEntity.getUploadStatus());

                basePageValue.put("last_sync_date", pageEntity.getLastSyncDate());

                basePageValue.put("created_date", pageEntity.getCreatedDate());
                basePageValue.put("last_modified_date", pageEntity.getLastModifiedDate());
                basePageValue.put("page_property_edit_status", pageEntity.getPagePropertyEditStatus());
                basePageValue.put("page_child_edit_status", pageEntity.getPageChildEditStatus());
                basePageValue.put("page_update_date", pageEntity.getPageUpdateDate());
                basePageValue.put("page_property_update_date", pageEntity.getPagePropertyUpdateDate());

                //local edit dates are copied only when the entity is not marked as edited
                if (pageEntity.getEditStatus() != 1) {
                    basePageValue.put("local_edit_date", pageEntity.getLocalEditDate());
                }
                if (pageEntity.getPagePropertyEditStatus() != 1) {
                    basePageValue.put("local_property_edit_date", pageEntity.getLocalPropertyEditDate());
                }
                if (pageEntity.getPageChildEditStatus() != 1) {
                    basePageValue.put("local_child_edit_date", pageEntity.getLocalChildEditDate());
                }

                String where0 = "local_id = ? ";
                String[] args_0 = {String.valueOf(pageEntitySync.localId)};

                // Matched by the payload's local id; a missing base page is inserted below.
                int res1 = inkSpaceSyncDBHelper.getDB().update("page_base", basePageValue, where0, args_0);

                if (res1 == 1) {
                    InkLog.i("InkSpace-DocumentDao", "Successfully updated a base page with values from a main table, pageID#" + pageEntity.getLocalId() + " : of document#" + pageEntity.getDocumentId() + ")");
                } else { //insert into base table
                    long res2 = inkSpaceSyncDBHelper.getDB().insert("page_base", "", basePageValue);

                    if ((int) res2 > 0) {
                        InkLog.i("InkSpace-DocumentDao", "Successfully inserted a page into base table from main table with values, pageID#" + pageEntity.getLocalId() + " : document#" + pageEntity.getDocumentId() + ")");
                    } else {
                        InkLog.e("InkSpace-DocumentDao", "Failed to insert page into base table from main table");
                        throw CloudError.INTERNAL_ERROR;
                    }
                }

                //Start - page property
                if (pageEntitySync.properties != null && pageEntitySync.properties.size() >= 0) {

                    // Page properties follow the document rule: replaced only when the payload
                    // sends a map.
                    long deleteValues = inkSpaceSyncDBHelper.getDB().delete("page_property_base",
                            "page_id =? ", new String[]{String.valueOf(pageEntitySync.localId)});

                    InkLog.i("InkSpace-DocumentDao", "Successfully deleted metadata from base page (page_id = " + pageEntitySync.localId + ") deleted Count : " + deleteValues);

                    for (String propertyKey : pageEntitySync.properties.keySet()) {

                        ContentValues values = new ContentValues();
                        values.put("page_id", pageEntitySync.localId);
                        values.put("property", propertyKey);
                        values.put("value", pageEntitySync.properties.get(propertyKey));

                        long result1 = inkSpaceSyncDBHelper.getDB().insert("page_property_base",
                                "", values);

                        if (result1 < 0) {
                            InkLog.i("InkSpace-DocumentDao", "Failed to add metadata for base page "
                                    + "@" + pageEntitySync.localId + " [" + values.toString() + "]");

                            throw CloudError.INTERNAL_ERROR;
                        }
                    }
                }
                //End - page property

                //Start - element

                for (ParseUploadSyncResponse.ElementEntitySync elementEntitySync : pageEntitySync.elementEntitySyncList) {

                    if (elementEntitySync.isDeleted)
                        continue;

                    ElementEntity elementEntity;
                    ElementDao elementDao = ElementDao.getInstance(context);

                    try {
                        // Error 4002 means the element is skipped; other errors abort the copy.
                        elementEntity = elementDao.getElementEdited(elementEntitySync.localId);

                    } catch (CloudError cloudError) {
                        if (cloudError.getErrorCode() == 4002) {
                            continue;
                        }
                        throw cloudError;
                    }

                    ContentValues values1 = new ContentValues();

                    values1.put("local_id", elementEntity.getLocalId());
                    values1.put("server_id", elementEntity.getServerId());
                    values1.put("document_id", elementEntity.getDocumentId());
                    values1.put("page_id", elementEntity.getPageId());
                    // Enum fields are stored by ordinal, so reordering those enums would change
                    // the meaning of stored rows.
                    values1.put("parent_type", elementEntity.getParentType().ordinal());
                    values1.put("version", elementEntity.getVersion());
                    values1.put("content_type", elementEntity.getContentType().ordinal());

                    values1.put("data_path", elementEntity.getDataPath());

                    // Elements carry a single edit flag, so only it and the sync status decide
                    // edit_status.
                    if (elementEntity.getEditStatus() == 0 && elementEntity.getSyncStatus() == InkSpaceFileManager.SyncStatus.SYNCED.ordinal())
                        values1.put("edit_status", (short) 0);
                    else
                        values1.put("edit_status", (short) 1);

                    values1.put("delete_status", elementEntity.getDeleteStatus());
                    values1.put("sync_status", elementEntity.getSyncStatus());
                    values1.put("conflict_status", elementEntity.getConflictStatus());
                    values1.put("upload_status", elementEntity.getUploadStatus());
                    values1.put("last_sync_date", elementEntity.getLastSyncDate());
                    values1.put("created_date", elementEntity.getCreatedDate());
                    values1.put("last_modified_date", elementEntity.getLastModifiedDate());
                    values1.put("file_size", elementEntity.getFileSize());
                    values1.put("file_updated_status", elementEntity.getFileUpdatedStatus());

                    //local edit date is copied only when the entity is not marked as edited
                    if (elementEntity.getEditStatus() != 1) {
                        values1.put("local_edit_date", elementEntity.getLocalEditDate());
                    }

                    String where3 = "local_id = ? ";
                    String[] args_3 = {String.valueOf(elementEntitySync.localId)};

                    // Same upsert pattern by local id on element_base.
                    int res3 = inkSpaceSyncDBHelper.getDB().update("element_base",
                            values1, where3, args_3);

                    if (res3 == 1) {
                        InkLog.i("InkSpace-DocumentDao", "Successfully updated a base element with values from a main table, pageID#" + elementEntity.getLocalId() + " : of document#" + elementEntity.getDocumentId() + ")");

                    } else {
                        long res4 = inkSpaceSyncDBHelper.getDB().insert("element_base", "", values1);

                        if ((int) res4 > 0) {
                            InkLog.i("InkSpace-DocumentDao", "Successfully inserted a element into base table from main table with values, elementID#" + elementEntity.getLocalId() + " : pageID#" + elementEntity.getPageId() + " : documentID#" + elementEntity.getDocumentId() + ")");
                        } else {
                            InkLog.e("InkSpace-DocumentDao", "Failed to inserted a element into base table from main table.");
                            throw CloudError.INTERNAL_ERROR;
                        }
                    }

                    //Start - element property
                    if (elementEntitySync.properties != null && elementEntitySync.properties.size() >= 0) {
                        // Element properties are replaced from the payload the same way as page
                        // properties.
                        long deleteValues1 = inkSpaceSyncDBHelper.getDB().delete("element_property_base",
                                "element_id =? ", new String[]{String.valueOf(elementEntitySync.localId)});

                        InkLog.i("InkSpace-DocumentDao", "Successfully deleted metadata from element (element_id = " + elementEntitySync.localId + ") deleted Count : " + deleteValues1);
                        for (String propertyKey : elementEntitySync.properties.keySet()) {

                            ContentValues values = new ContentValues();
                            values.put("element_id", elementEntitySync.localId);
                            values.put("property", propertyKey);
                            values.put("value", elementEntitySync.properties.get(propertyKey));

                            long result1 = inkSpaceSyncDBHelper.getDB().insert("element_property_base",
                                    "", values);

                            if (result1 < 0) {
                                InkLog.i("InkSpace-DocumentDao", "Failed to add metadata for element "
                                        + "@" + elementEntitySync.localId + " [" + values.toString() + "]");

                                throw CloudError.INTERNAL_ERROR;
                            }
                        }
                    }
                    //End - element property

                    if (elementEntity.getEditStatus() == 0 &&
                            elementEntity.getSyncStatus() == 2) {
                        // element_base now shares the data file, so the main row lets go of it first.
                        ContentValues pathValues = new ContentValues();
                        pathValues.putNull("data_path");
                        elementDao.updateElement(InkSpaceDBHelper.getInstance(context), pathValues, elementEntity.getLocalId());
                        // The edit element row is removed only when it had edit flag 0 and sync
                        // status 2, after its path was cleared above.
                        elementDao.deleteElement(elementEntity.getLocalId());
                    }

                    // The unique element id is registered only when the lookup for this server id
                    // returns -1, so repeated uploads add no second row.
                    if (elementDao.getUniqueElementId(inkSpaceSyncDBHelper, elementEntitySync.serverId) == -1) {
                        ContentValues values = new ContentValues();
                        values.put("id", elementEntity.getLocalId());
                        values.put("server_id", elementEntitySync.serverId);
                        values.put("user_id", documentEntity.getUserId());

                        elementDao.insertUniqueElementId(inkSpaceSyncDBHelper, values);
                    }
                }
                //End  - element

                if (pageEntity.getEditStatus() == 0 && pageEntity.getPagePropertyEditStatus() == 0 &&
                        pageEntity.getSyncStatus() == 2) {
                    // page_base now shares the preview file, so the main row lets go of it first.
                    ContentValues pathValues = new ContentValues();
                    pathValues.putNull("preview_image_path");
                    pageDao.updatePage(InkSpaceDBHelper.getInstance(context), pathValues, pageEntity.getLocalId());
                    // Same handling for the page: with no page or property edit pending and sync
                    // status 2, the edit page row is removed.
                    pageDao.deletePage(pageEntity.getLocalId());
                }

                // Page ids are registered in their unique id table the same way, keyed by the
                // payload's server id.
                if (pageDao.getUniquePageId(inkSpaceSyncDBHelper, pageEntitySync.serverId) == -1) {
                    ContentValues values = new ContentValues();
                    values.put("id", pageEntity.getLocalId());
                    values.put("server_id", pageEntitySync.serverId);
                    values.put("user_id", documentEntity.getUserId());

                    pageDao.insertUniquePageId(inkSpaceSyncDBHelper, values);
                }

            }
            //End - page

            if (documentEntity.getEditStatus() == 0 && documentEntity.getDocumentPropertyEditStatus() == 0 &&
                    documentEntity.getSyncStatus() == 2) {

                // The base row now shares the file and preview paths, so the main row lets go of
                // them first and the forced delete leaves the files in place.
                ContentValues pathValues = new ContentValues();
                pathValues.putNull("file_path");
                pathValues.putNull("preview_image_path");
                updateDocument(InkSpaceDBHelper.getInstance(context), documentEntity.getLocalId(), pathValues);
                // deleteDocument opens its own transaction on the edit database and runs the
                // forced delete, which also removes any remaining edit pages and sets base
                // edit_status to 0.
                deleteDocument(documentEntity.getLocalId());
            }

            // Registers the document's server id once; getUniqueDocumentId returns -1 when it is
            // not yet in document_ids.
            if (getUniqueDocumentId(inkSpaceSyncDBHelper, documentEntitySync.serverId) == -1) {
                ContentValues values = new ContentValues();
                values.put("id", documentEntity.getLocalId());
                values.put("server_id", documentEntitySync.serverId);
                values.put("user_id", documentEntity.getUserId());

                documentDao.insertUniqueDocumentId(inkSpaceSyncDBHelper, values);
            }

        } catch (CloudError cloudError) {
            // CloudErrors keep their code; anything else becomes INTERNAL_ERROR after the stack
            // trace is logged.
            throw cloudError;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Creates a new document in the edit tables and returns it as read back. document_type must be
     * 0, 1 or 2. The id is the next free one across the edit and base tables, and local_edit_date
     * records the creation time. Type 1 documents also get one page with index 1, linked through
     * the document's page_id. The caller's ContentValues is modified: local_id and local_edit_date
     * are added to it.
     */
    public DocumentEntity createDocument(ContentValues documentValues) throws CloudError {

        // MARK: Initial Evaluation Block - To decide the processing
        {
            Integer documentType = documentValues.getAsInteger("document_type");
            // A null, negative or above-2 type is rejected before the database is opened.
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

            // Chosen before the transaction begins. Example: with the edit table's counter at 12
            // and document_base's at 15, the new document gets id 16.
            int documentIdToInsert = getDocumentIdToInsert();

            dbHelper.getDB().beginTransactionNonExclusive();

            documentValues.put("local_id", documentIdToInsert);
            documentValues.put("local_edit_date", System.currentTimeMillis()); // Epoch time in milliseconds - the created time

            // The row id returned by insert is used from here on as the document id, for the page
            // link and the final read.
            int lDocumentLocalId = (int) dbHelper.getDB().insert("document", "", documentValues);

            if (lDocumentLocalId <= 0) {
                InkLog.i("InkSpace-DocumentDao", "Failed to create Document");
                throw CloudError.INTERNAL_ERROR;
            }

            // MARK : For document type 1 - create a page and associate it with it, for other types - do nothing
            if (documentValues.getAsInteger("document_type") == 1) {

                ContentValues pageValues = new ContentValues();
                // Page ids come from PageDao's own allocator; the page starts with edit_status 1,
                // so edit-flag checks such as getEditedChildCount count it.
                pageValues.put("local_id", PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPageIdToInsert());
                pageValues.put("document_id", lDocumentLocalId);
                pageValues.put("page_index", 1);
                pageValues.put("edit_status", 1);
                pageValues.put("local_edit_date", System.currentTimeMillis());

                // The page insert shares the document's transaction, so a failure here also
                // removes the document row.
                int lPageLocalId = (int) dbHelper.getDB().insert("page", "", pageValues);
                if (lPageLocalId <= 0) {
                    InkLog.i("InkSpace-DocumentDao", "Failed to create Document");
                    throw CloudError.INTERNAL_ERROR;
                }

                ContentValues docValues = new ContentValues();
                docValues.put("page_id", lPageLocalId);

                // Links the document to its page; exactly one updated row is expected.
                int rowCount = dbHelper.getDB().update("document", docValues, "local_id = ?", new String[]{String.valueOf(lDocumentLocalId)});
                if (rowCount != 1) {
                    InkLog.i("InkSpace-DocumentDao", "Failed to create Document");
                    throw CloudError.INTERNAL_ERROR;
                } else {
                    // The transaction is marked successful only after the link succeeds.
                    dbHelper.getDB().setTransactionSuccessful();
                    InkLog.i("InkSpace-DocumentDao", "Successfully created a document of type = " + documentValues.getAsInteger("document_type") + " (doc#" + lDocumentLocalId + " : pag#" + lPageLocalId + ")");
                }
            } else {
                dbHelper.getDB().setTransactionSuccessful();
                InkLog.i("InkSpace-DocumentDao", "Successfully created a document of type = " + documentValues.getAsInteger("document_type") + " (doc#" + lDocumentLocalId + ")");
            }

            // Read back before the finally block ends the transaction; it uses the same edit
            // connection, so the new row is visible.
            return getDocumentEdited(lDocumentLocalId);

        } catch (Exception e) {

            // Any failure leaves the transaction unmarked, and the finally block rolls it back.
            if (e instanceof CloudError) {
                throw ((CloudError) e);
            }
            throw CloudError.INTERNAL_ERROR;

        } finally {
            if (dbHelper.getDB().inTransaction()) {
                dbHelper.getDB().endTransaction();
            }
        }
    }

    /**
     * Wipes all rows of the base, conflict and edit document tables, with their page and property
     * tables and processed upload entries, for every user. Both databases get a transaction; the
     * sync side is marked successful only after the edit work succeeds, so a failure on either
     * side leaves both unchanged. Errors are only printed; the method returns normally either way.
     */
    public void deleteAllDocuments() throws CloudError {
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);

        // If the sync database cannot be opened, nothing is deleted and no error is raised.
        if (syncDBHelper.initDB()) {
            try {
                syncDBHelper.getDB().beginTransactionNonExclusive();
                int rowCount = clearBaseDocuments(syncDBHelper);
                InkLog.i("InkSpace-DocumentDao", "Document Base Table - Deleted rows count =" + rowCount);
                rowCount = clearConflictDocuments(syncDBHelper);
                InkLog.i("InkSpace-DocumentDao", "Document Conflict Table - Deleted rows count =" + rowCount);

                // For Common tables
                {
                    dbHelper = InkSpaceDBHelper.getInstance(context);
                    // If the edit database cannot be opened, neither transaction is marked
                    // successful, so the base and conflict deletions roll back too.
                    if (dbHelper.initDB()) {
                        dbHelper.getDB().beginTransactionNonExclusive();
                        rowCount = clearEditDocuments(dbHelper);
                        InkLog.i("InkSpace-DocumentDao", "Document Edit Table - Deleted rows count =" + rowCount);

                        // Processed upload entries are cleared inside the same edit transaction.
                        UploadSyncManager.getInstance(context).deleteProcessedDataEntriesFromDB(dbHelper);

                        // Edit side is marked first, then sync; the finally block ends them in the
                        // same order.
                        dbHelper.getDB().setTransactionSuccessful();
                        syncDBHelper.getDB().setTransactionSuccessful();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The dbHelper field can still be null when the sync work failed before it was
                // ever assigned, hence the null check.
                if (dbHelper != null && dbHelper.getDB().inTransaction()) {
                    dbHelper.getDB().endTransaction();
                }
                if (syncDBHelper.getDB().inTransaction()) {
                    syncDBHelper.getDB().endTransaction();
                }
            }
        }
    }

    /**
     * Removes a base document with everything under it: each base page through PageDao, the
     * document's content and preview files, its base properties and finally the row. Returns the
     * number of document_base rows deleted, 0 when the row was already gone; pages and properties
     * are removed even then. Files are deleted from storage at once, so rolling back the caller's
     * transaction restores rows but not files.
     */
    public int deleteBaseDocumentReferences(InkSpaceSyncDBHelper dbHelper, int docBaseId) throws CloudError {

        Cursor basePageCursor = dbHelper.getDB().query("page_base", new String[]{"local_id"}, "document_id = ?", new String[]{String.valueOf(docBaseId)}, null, null, null);
        if (basePageCursor.moveToFirst()) {
            PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            do {
                // A null local_id is passed on as page id 0.
                int pageBaseId = 0;
                if (!basePageCursor.isNull(0)) {
                    pageBaseId = basePageCursor.getInt(0);
                }
                // delete page base from db
                pageDao.deleteBasePageReferences(dbHelper, pageBaseId);

            } while (basePageCursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(basePageCursor);

        // Paths are read before the row is deleted; null paths are left out of the list.
        Cursor baseDocumentCursor = dbHelper.getDB().query("document_base", new String[]{"file_path", "preview_image_path"}, "local_id = ?", new String[]{String.valueOf(docBaseId)}, null, null, null);
        if (baseDocumentCursor.moveToFirst()) {
            ArrayList<String> filePaths = new ArrayList<String>();

            if (!baseDocumentCursor.isNull(0)) {
                filePaths.add(baseDocumentCursor.getString(0));
            }
            if (!baseDocumentCursor.isNull(1)) {
                filePaths.add(baseDocumentCursor.getString(1));
            }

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
     * Same cascade for the conflict tables: conflicted pages through PageDao, the conflict row's
     * files, document_property_conflict rows and the document_conflict row. Returns the deleted
     * row count, or 0 when no conflict row existed.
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
     * Force-deletes the edit copy of a document in its own transaction on the edit database and
     * returns the number of edit rows removed, 0 when there was none. Only a failed database open
     * throws; any other error is printed, the transaction rolls back and 0 is returned.
     */
    public synchronized int deleteDocument(int documentId) throws CloudError {

        dbHelper = InkSpaceDBHelper.getInstance(context);

        if (dbHelper.initDB()) {
            try {
                dbHelper.getDB().beginTransactionNonExclusive();

                // The forced delete also writes edit_status 0 into document_base through the sync
                // database, which this transaction does not cover.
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

    /**
     * Deletes a base document and everything under it in one sync-database transaction. A missing
     * row raises DOCUMENT_NOT_FOUND and rolls back the page and property deletions. Returns the
     * count of deleted base rows.
     */
    public int deleteDocumentBase(int baseDocumentId) throws CloudError {
        // Every path that does not return a positive count throws, so callers see a positive count
        // on success.
        int count = -1;

        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);

        if (syncDBHelper.initDB()) {
            try {
                syncDBHelper.getDB().beginTransactionNonExclusive();

                count = deleteBaseDocumentReferences(syncDBHelper, baseDocumentId);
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
     * Removes the edit copy of a document only as far as it holds no pending edits. Every edit
     * page goes to PageDao's non-forced delete. Files are deleted only when file_updated_status is
     * 0, and the row with its properties only when all three edit flags are 0, in which case
     * document_base gets edit_status 0. Returns the rows removed; if the row is kept, the last
     * page delete's count is returned instead, or 0 with no pages.
     */
    public int deleteEditedDocumentReferences(InkSpaceDBHelper dbHelper, int documentId) throws CloudError {
        int rowCount = 0;

        // Null when no edit row exists; the page step still runs, while the file and row steps are
        // skipped.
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
                // Each iteration overwrites rowCount, so only the last page's result survives.
                rowCount = pageDao.deleteEditedPageReferences(dbHelper, pageId);

            } while (editedPageCursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(editedPageCursor);

        // saveData sets file_updated_status to 1, so a document whose content was saved locally
        // keeps its files here.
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

        // Example: edit flags 0, 1, 0 keep the row, because a property change is still pending.
        if (document != null
                    && document.getEditStatus() == 0
                    && document.getDocumentPropertyEditStatus() == 0
                    && document.getDocumentChildEditStatus() == 0) {
            ContentValues values = new ContentValues();
            values.put("edit_status", (short) 0);

            // The sync helper is used without calling initDB, so the sync database must already be
            // open.
            InkSpaceSyncDBHelper dbBaseHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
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
     * Removes the edit copy of a document regardless of pending edits: every edit page through
     * PageDao's forced delete, the content and preview files named by the edit row, its properties
     * and the row itself. document_base always gets edit_status 0. Returns the count of deleted
     * document rows, 0 if none.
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

        // As in the non-forced variant, the sync helper is used without initDB.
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
     * Deletes one property from the edit copy of a document and marks its properties as edited.
     * When no edit row exists yet, copyDocumentFromBaseToMain first copies the base properties
     * across, so a base property can then be deleted here. Deleting a property that is not in
     * document_property raises INTERNAL_ERROR and rolls back.
     */
    public void deleteMetaData(String docUserID, int evidDocId, String metaDataName) throws CloudError {


        if (copyDocumentFromBaseToMain(evidDocId)) {
            dbHelper = InkSpaceDBHelper.getInstance(context);
            if (dbHelper.initDB()) {
                try {
                    dbHelper.getDB().beginTransactionNonExclusive();

                    int rowCount = dbHelper.getDB().delete("document_property", "document_id = ? AND property = ? ", new String[]{String.valueOf(evidDocId), metaDataName});
                    if (rowCount <= 0) {
                        InkLog.i("InkSpace-DocumentDao", "Failed to delete metadata from document (document_id = " + evidDocId + ") name : " + metaDataName);
                        throw CloudError.INTERNAL_ERROR;
                    }


                    // Status read inside the transaction; SYNCING is kept, any other status
                    // becomes NOT_SYNCED.
                    InkSpaceFileManager.SyncStatus docSyncStatus = getDocumentSyncStatus(evidDocId);
                    if (docSyncStatus != InkSpaceFileManager.SyncStatus.SYNCING) {
                        docSyncStatus = InkSpaceFileManager.SyncStatus.NOT_SYNCED;
                    }

                    ContentValues values = new ContentValues();
                    values.put("sync_status", docSyncStatus.ordinal());
                    // The current time becomes the property edit date that getDocument and
                    // getDocumentList compare against the base row's date.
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
                    // Ends the transaction in every case; it commits only if
                    // setTransactionSuccessful was reached.
                    dbHelper.getDB().endTransaction();
                }
            } else {
                throw CloudError.INTERNAL_ERROR;
            }
        } else {
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Reads a stored file's bytes through Utilities; isPNGImage is passed on unchanged.
     */
    public byte[] fetchData(String filePath, boolean isPNGImage) {
        return Utilities.fetchDataFromStorageSpace(filePath, isPNGImage);
    }

    /**
     * Returns every document_base row of the given user from the supplied database, in table
     * order; no sync_status filter is applied.
     */
    public ArrayList<DocumentEntity> getAllSyncedDocuments(String userId, SQLiteDatabase db) throws CloudError {

        String selectDocument = " where user_id = ?";
        ArrayList<DocumentEntity> listDocument = new ArrayList<>();
        Cursor c = db.rawQuery("select * from document_base" + selectDocument, new String[]{String.valueOf(userId)});

        // An empty result yields an empty list.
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

    /**
     * Looks up one property of a base document; returns the first matching row, or null when the
     * property is absent.
     */
    public MetaDataEntity getBaseMetaData(int localId, String propertyName) throws CloudError {
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);

        if (!syncDBHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String propertyQuery = "SELECT * FROM document_property_base WHERE document_id = ? AND property = ?";
        String[] selectionArgs = {String.valueOf(localId), propertyName};

        Cursor propertyCursor = syncDBHelper.getDB().rawQuery(propertyQuery,selectionArgs);

        MetaDataEntity metaDataEntity;
        if (propertyCursor.moveToFirst()) {
            metaDataEntity = new MetaDataEntity(propertyCursor);
        } else {
            InkLog.e("InkSpace-DocumentDao", "Base Document -No MetaData Found !");
            metaDataEntity = null;
        }
        syncDBHelper.closeCursor(propertyCursor);

        return metaDataEntity;
    }

    /**
     * Looks up one property, preferring document_property_conflict and falling back to
     * document_property_base. Returns null when neither table has it.
     */
    public MetaDataEntity getConflictedMetaData(int localId, String propertyName) throws CloudError {
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);

        if (!syncDBHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        MetaDataEntity metaDataEntity;

        String propertyQuery = "SELECT * FROM document_property_conflict WHERE document_id = ? AND property = ?";
        String[] selectionArgs = {String.valueOf(localId), propertyName};
        Cursor propertyCursor = syncDBHelper.getDB().rawQuery(propertyQuery,selectionArgs);

        if (propertyCursor.moveToFirst()) {
            metaDataEntity = new MetaDataEntity(propertyCursor);
            syncDBHelper.closeCursor(propertyCursor);
            return metaDataEntity;
        }
        InkLog.e("InkSpace-DocumentDao", "Conflicted DOCUMENT -No MetaData Found !");

        // The same selection arguments are reused for the base lookup.
        propertyQuery = "SELECT * FROM document_property_base WHERE document_id = ? AND property = ?";
        propertyCursor = syncDBHelper.getDB().rawQuery(propertyQuery,selectionArgs);

        if (propertyCursor.moveToFirst()) {
            metaDataEntity = new MetaDataEntity(propertyCursor);
            syncDBHelper.closeCursor(propertyCursor);
        } else {
            InkLog.e("InkSpace-DocumentDao", "Base DOCUMENT -No MetaData Found !");
            metaDataEntity = null;
        }
        InkSpaceDBHelper.closeCursor(propertyCursor);

        return metaDataEntity;
    }

    /**
     * Returns the document as it currently stands, merging base and edit rows. With only a base
     * row, that row is returned as stored. With only an edit row, the document is treated as new
     * and its three edit flags come from whether each local date is -1. With both, the base entity
     * is returned with edit-side fields overlaid where the edit date is later and all three flags
     * recomputed. With neither, DOCUMENT_NOT_FOUND is thrown.
     */
    public DocumentEntity getDocument(int localId) throws CloudError {
        DocumentEntity baseDocumentEntity = null;
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);

        if (!syncDBHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        // localId is an int, so concatenating it into the SQL text yields a plain number.
        String baseSql = "select * from document_base where local_id= "	+ localId;
        Cursor baseCursor = syncDBHelper.getDB().rawQuery(baseSql, null);

        if (baseCursor != null && baseCursor.getCount() > 0) {
            baseCursor.moveToFirst();
            baseDocumentEntity = new DocumentEntity(baseCursor);
            syncDBHelper.closeCursor(baseCursor);
        } else {
            syncDBHelper.closeCursor(baseCursor);
            InkLog.e("InkSpace-DocumentDao", "Base Document Not found !!!");
        }

        dbHelper = InkSpaceDBHelper.getInstance(context);

        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String sql = "select * from document where local_id= "	+ localId;
        Cursor cursor = dbHelper.getDB().rawQuery(sql, null);

        DocumentEntity documentEntity = null;

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            documentEntity = new DocumentEntity(cursor);

            if (baseDocumentEntity == null) {
                // this is a new document
                InkSpaceDBHelper.closeCursor(cursor);

                // Example: local_edit_date 1700 sets edit status 1; a stored -1 sets 0. The
                // property and child flags follow the same rule on their own dates.
                if (documentEntity.getLocalEditDate() != -1) {
                    documentEntity.setEditStatus(1);
                } else {
                    documentEntity.setEditStatus(0);
                }

                if (documentEntity.getLocalPropertyEditDate() != -1) {
                    documentEntity.setDocumentPropertyEditStatus(1);
                } else {
                    documentEntity.setDocumentPropertyEditStatus(0);
                }

                if (documentEntity.getLocalChildEditDate() != -1) {
                    documentEntity.setDocumentChildEditStatus(1);
                } else {
                    documentEntity.setDocumentChildEditStatus(0);
                }

                return documentEntity;
            } else if (documentEntity.getLocalEditDate() > baseDocumentEntity.getLocalEditDate()) {
                // Example: base local_edit_date 1000 against edit 1500 takes name, preview status,
                // file path, file-updated status and delete status from the edit row; 1000 against
                // 1000 keeps the base values and clears the edit flag.
                baseDocumentEntity.setDocumentName(documentEntity.getDocumentName());
                baseDocumentEntity.setPreviewImageStatus(documentEntity.getPreviewImageStatus());
                baseDocumentEntity.setFilePath(documentEntity.getFilePath());
                baseDocumentEntity.setFileUpdatedStatus(documentEntity.getFileUpdatedStatus());
                baseDocumentEntity.setDeleteStatus(documentEntity.getDeleteStatus());

                baseDocumentEntity.setEditStatus(1);
                // Only documents of type 1 take the edit row's preview path.
                if (baseDocumentEntity.getDocumentType() == 1) {
                    baseDocumentEntity.setPreviewImagePath(documentEntity.getPreviewImagePath());
                }
            } else {
                baseDocumentEntity.setEditStatus(0);
            }

            // Each flag is compared on its own date, so a document can show a property edit
            // without a document-level edit.
            if (documentEntity.getLocalPropertyEditDate() > baseDocumentEntity.getLocalPropertyEditDate()) {
                baseDocumentEntity.setDocumentPropertyEditStatus(1);
            } else {
                baseDocumentEntity.setDocumentPropertyEditStatus(0);
            }

            if (documentEntity.getLocalChildEditDate() > baseDocumentEntity.getLocalChildEditDate()) {
                baseDocumentEntity.setDocumentChildEditStatus(1);
            } else {
                baseDocumentEntity.setDocumentChildEditStatus(0);
            }
            // resolve_conflict always comes from the edit row when one exists.
            baseDocumentEntity.setResolveConflict(documentEntity.getResolveConflict());
            InkSpaceDBHelper.closeCursor(cursor);
            return baseDocumentEntity;
        } else {
            InkSpaceDBHelper.closeCursor(cursor);
            InkLog.e("InkSpace-DocumentDao", "Edit Document Not found !!!");
            // Edit row missing but base row present: the base row is returned unchanged, with its
            // stored flags.
            if (baseDocumentEntity != null) {
                return baseDocumentEntity;
            } else {
                throw CloudError.DOCUMENT_NOT_FOUND;
            }
        }
    }

    /**
     * Returns the edit-table row for localId without merging base data; throws DOCUMENT_NOT_FOUND
     * when there is none.
     */
    public DocumentEntity getDocumentEdited(int localId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        String sql = "select * from document where local_id= "	+ localId;
        Cursor cursor = dbHelper.getDB().rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            DocumentEntity documentEntity = new DocumentEntity(cursor);
            InkSpaceDBHelper.closeCursor(cursor);
            return documentEntity;
        } else {
            InkSpaceDBHelper.closeCursor(cursor);
            InkLog.e("InkSpace-DocumentDao", "Edit Document Not found !!!");
            throw CloudError.DOCUMENT_NOT_FOUND;
        }
    }

    /**
     * Returns the document_base row read through the given helper, calling initDB on it first;
     * throws DOCUMENT_NOT_FOUND when there is none.
     */
    public DocumentEntity getBaseDocument(int localId, InkSpaceSyncDBHelper dbHelper) throws CloudError {
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        String baseSql = "select * from document_base where local_id= "	+ localId;
        Cursor baseCursor = dbHelper.getDB().rawQuery(baseSql, null);
        if (baseCursor != null && baseCursor.getCount() > 0) {
            baseCursor.moveToFirst();
            DocumentEntity baseDocumentEntity = new DocumentEntity(baseCursor);
            dbHelper.closeCursor(baseCursor);
            return baseDocumentEntity;
        } else {
            dbHelper.closeCursor(baseCursor);
            InkLog.e("InkSpace-DocumentDao", "Base Document Not found !!!");
            throw CloudError.DOCUMENT_NOT_FOUND;
        }
    }

    /**
     * Picks the next document id so the edit and base tables do not hand out the same one. It
     * reads the counters SQLite keeps in sqlite_sequence for AUTOINCREMENT tables, for document
     * and document_base, and returns the larger plus one. A table with no counter row counts as 0.
     */
    public int getDocumentIdToInsert() throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String autoQuery = "select seq from SQLITE_SEQUENCE where name='document'";
        Cursor cursor = dbHelper.getDB().rawQuery(autoQuery,null);
        int editTableId = 0;
        int syncTableId = 0;
        if (cursor.moveToFirst()) {
            editTableId = cursor.getInt(0);
        }
        InkSpaceDBHelper.closeCursor(cursor);

        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);

        if (!syncDBHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        autoQuery = "select seq from SQLITE_SEQUENCE where name='document_base'";
        cursor = syncDBHelper.getDB().rawQuery(autoQuery,null);
        if (cursor.moveToFirst()) {
            syncTableId = cursor.getInt(0);
        }
        syncDBHelper.closeCursor(cursor);

        // Example: edit counter 12 and base counter 15 give 16; with both counters missing the
        // result is 1.
        if (syncTableId < editTableId) {
            return editTableId+1;
        } else {
            return syncTableId+1;
        }
    }

    /**
     * Returns every undeleted document of the user without paging: document id -1 adds no id
     * filter, and a limit of -1 means no limit in SQLite.
     */
    public ArrayList<DocumentEntity> getDocumentList(String userId, InkSpaceFileManager.SortOrder order) throws CloudError {
        return getDocumentList(userId, -1, -1, order);
    }

    /**
     * Returns the sync status from the edit row if present, otherwise from document_base; throws
     * DOCUMENT_NOT_FOUND when neither exists. The stored integer indexes SyncStatus.values(), so a
     * value outside the enum raises ArrayIndexOutOfBoundsException.
     */
    public InkSpaceFileManager.SyncStatus getDocumentSyncStatus(int localId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        String sql = "select sync_status from document where local_id = " + localId;
        Cursor cursor = dbHelper.getDB().rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            InkSpaceFileManager.SyncStatus syncStatus = InkSpaceFileManager.SyncStatus.values()[cursor.getInt(0)];
            InkSpaceDBHelper.closeCursor(cursor);
            return syncStatus;
        }
        InkSpaceDBHelper.closeCursor(cursor);
        InkLog.w("InkSpace-DocumentDao", "Edit Document Not Found");

        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);

        if (!syncDBHelper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        String baseSql = "select sync_status from document_base where local_id = " + localId;
        Cursor baseCursor = syncDBHelper.getDB().rawQuery(baseSql, null);
        if (!baseCursor.moveToFirst()) {
            InkLog.d("InkSpace-DocumentDao", "Base Document Not Found");
            syncDBHelper.closeCursor(baseCursor);
            throw CloudError.DOCUMENT_NOT_FOUND;
        }
        InkSpaceFileManager.SyncStatus syncStatus = InkSpaceFileManager.SyncStatus.values()[baseCursor.getInt(0)];
        syncDBHelper.closeCursor(baseCursor);
        return syncStatus;
    }

    /**
     * Returns the base row's name, null if the column is NULL; throws DOCUMENT_NOT_FOUND when the
     * row is missing.
     */
    public String getBaseDocumentName(int localId) throws CloudError {
        InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance(context);

        if (!dbHelper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        Cursor cursor = dbHelper.getDB().rawQuery("SELECT name FROM document_base WHERE local_id = ?",
                new String[]{String.valueOf(localId)});
        String documentName;

        if (cursor != null && cursor.moveToFirst()) {
            documentName = cursor.getString(0);
        } else {
            dbHelper.closeCursor(cursor);
            InkLog.d("InkSpace-DocumentDao", "Base Document Not Found !!!");
            throw CloudError.DOCUMENT_NOT_FOUND;
        }
        dbHelper.closeCursor(cursor);
        return documentName;
    }

    /**
     * Counts edit rows marked deleted that have a server id above 0, across all users; documents
     * present only in document_base are not counted.
     */
    public int getDeleteDocumentCount() throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        int count = 0;
        String query = "select count(*) from document where delete_status = 1  and server_id > 0 ";
        Cursor cursor = dbHelper.getDB().rawQuery(query, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }
        InkSpaceDBHelper.closeCursor(cursor);
        return count;
    }

    /**
     * Returns the user's edit rows with delete_status 1, whatever their server id.
     */
    public ArrayList<DocumentEntity> getDeletedDocumentList(String userId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        String selectionQuery = " where user_id = ?";
        ArrayList<DocumentEntity> docList = new ArrayList<DocumentEntity>();

        String query = "select * from document";
        query += selectionQuery + " and delete_status = 1 ";
        Cursor cursor = dbHelper.getDB().rawQuery(query, new String[]{String.valueOf(userId)});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                DocumentEntity doc = new DocumentEntity(cursor);
                docList.add(doc);
            } while (cursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(cursor);
        return docList;
    }

    /**
     * Returns the version from document_base, falling back to the edit table, and -1 when neither
     * has the document. A stored base version of -1 also triggers the fallback.
     */
    public int getBaseVersionOfDocument(int id) throws CloudError {
        int documentVersion = -1;
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);

        if (!syncDBHelper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        String sql = "select version from document_base where local_id = " + id;
        Cursor cursor = syncDBHelper.getDB().rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            documentVersion = cursor.getInt(0);
        } else {
            InkLog.d("InkSpace-DocumentDao", "Base Document Not Found !!!");
        }
        InkSpaceDBHelper.closeCursor(cursor);

        if (documentVersion != -1) {
            return documentVersion;
        }

        // fall back to the edit table
        InkSpaceDBHelper editDBHelper = InkSpaceDBHelper.getInstance(context);

        if (!editDBHelper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        sql = "select version from document where local_id = " + id;
        cursor = editDBHelper.getDB().rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            documentVersion = cursor.getInt(0);
        } else {
            InkLog.d("InkSpace-DocumentDao", "Edit Document Not Found !!!");
        }
        InkSpaceDBHelper.closeCursor(cursor);

        return documentVersion;
    }

    /**
     * Returns the conflict row when present, otherwise the base row; throws DOCUMENT_NOT_FOUND
     * only when both are missing. getConflictedDocumentOnly is the form without the fallback.
     */
    public DocumentEntity getConflictedDocument(int localId) throws CloudError {
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);

        if (!syncDBHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String conflictSql = "select * from document_conflict where local_id= "	+ localId;
        Cursor conflictCursor = syncDBHelper.getDB().rawQuery(conflictSql, null);

        if (conflictCursor != null && conflictCursor.getCount() > 0) {
            conflictCursor.moveToFirst();
            DocumentEntity conflictEntity = new DocumentEntity(conflictCursor);
            syncDBHelper.closeCursor(conflictCursor);
            return conflictEntity;
        } else {
            syncDBHelper.closeCursor(conflictCursor);
            InkLog.e("InkSpace-DocumentDao", "Conflicted Document Not found !!!");
        }

        String baseSql = "select * from document_base where local_id= "	+ localId;
        Cursor baseCursor = syncDBHelper.getDB().rawQuery(baseSql, null);

        if (baseCursor != null && baseCursor.getCount() > 0) {
            baseCursor.moveToFirst();
            DocumentEntity baseDocumentEntity = new DocumentEntity(baseCursor);
            syncDBHelper.closeCursor(baseCursor);
            return baseDocumentEntity;
        } else {
            syncDBHelper.closeCursor(baseCursor);
            InkLog.e("InkSpace-DocumentDao", "Base Document Not found !!!");
            throw CloudError.DOCUMENT_NOT_FOUND;
        }
    }

    /**
     * Strict form of getConflictedDocument: no fallback to document_base.
     */
    public DocumentEntity getConflictedDocumentOnly(int localId) throws CloudError {
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);

        if (!syncDBHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String conflictSql = "select * from document_conflict where local_id= "	+ localId;
        Cursor conflictCursor = syncDBHelper.getDB().rawQuery(conflictSql, null);

        if (conflictCursor != null && conflictCursor.getCount() > 0) {
            conflictCursor.moveToFirst();
            DocumentEntity conflictEntity = new DocumentEntity(conflictCursor);
            syncDBHelper.closeCursor(conflictCursor);
            return conflictEntity;
        } else {
            syncDBHelper.closeCursor(conflictCursor);
            InkLog.e("InkSpace-DocumentDao", "Conflicted Document Not found !!!");
            throw CloudError.DOCUMENT_NOT_FOUND;
        }
    }

    /**
     * Returns the content file path from the edit row, or from document_base when no edit row
     * exists. A row with a NULL path returns null; no row in either table raises INTERNAL_ERROR
     * rather than DOCUMENT_NOT_FOUND.
     */
    public String getContentPath(int localId) throws CloudError {

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String sql = "select file_path from document where local_id = " + localId;
        Cursor cursor = dbHelper.getDB().rawQuery(sql, null);
        if (cursor != null && cursor.moveToFirst()) {
            String contentPath = cursor.getString(0);
            InkSpaceDBHelper.closeCursor(cursor);
            return contentPath;
        }
        InkLog.e("InkSpace-DocumentDao", "Content path not found in EDIT TABLE !");

        InkSpaceDBHelper.closeCursor(cursor);

        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);

        if (!syncDBHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        String baseSql = "select file_path from document_base where local_id = "	+ localId;
        Cursor baseCursor = syncDBHelper.getDB().rawQuery(baseSql, null);

        if (baseCursor != null && baseCursor.moveToFirst()) {
            String location = baseCursor.getString(0);
            syncDBHelper.closeCursor(baseCursor);
            return location;
        }

        InkLog.e("InkSpace-DocumentDao", "Content path not found in BASE TABLE !");
        syncDBHelper.closeCursor(baseCursor);

        throw CloudError.INTERNAL_ERROR;
    }




    /**
     * This method returns the base document for the given server id, merged with the local edits if there are any
     *
     * @param serverId of the document as per server
     * @return DocumentEntity document object from the db
     * @throws CloudError of type internal error or document not found
     */

    public DocumentEntity getDocumentWithServerId(long serverId) throws CloudError {
        // A base row is required: without one DOCUMENT_NOT_FOUND is thrown even if an edit row
        // with this server id exists. The edit row is optional and, when present, is merged with
        // the same rules as in getDocument.
        InkSpaceSyncDBHelper dbSyncHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!dbSyncHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        String query = "select * from document_base where server_id= " + serverId;
        Cursor cursor = dbSyncHelper.getDB().rawQuery(query, null);
        DocumentEntity documentEntitySync = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            documentEntitySync = new DocumentEntity(cursor);
        } else {
            dbSyncHelper.closeCursor(cursor);
            InkLog.e("InkSpace-DocumentDao", "Base Document Not found !!!");
            throw CloudError.DOCUMENT_NOT_FOUND;
        }
        dbSyncHelper.closeCursor(cursor);

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        String queryEdit = "select * from document where server_id= " + serverId;
        cursor = dbHelper.getDB().rawQuery(queryEdit, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            DocumentEntity documentEdited = new DocumentEntity(cursor);
            // Example: base local_edit_date 2000 against edit 2500 takes the editable fields from
            // the edit row and sets edit status 1.
            if (documentEdited.getLocalEditDate() > documentEntitySync.getLocalEditDate()) {
                documentEntitySync.setDocumentName(documentEdited.getDocumentName());
                documentEntitySync.setPreviewImageStatus(documentEdited.getPreviewImageStatus());
                documentEntitySync.setFilePath(documentEdited.getFilePath());
                documentEntitySync.setFileUpdatedStatus(documentEdited.getFileUpdatedStatus());
                documentEntitySync.setDeleteStatus(documentEdited.getDeleteStatus());
                if (documentEntitySync.getDocumentType() == 1) {
                    documentEntitySync.setPreviewImagePath(documentEdited.getPreviewImagePath());
                }
                documentEntitySync.setEditStatus(1);
            } else {
                documentEntitySync.setEditStatus(0);
            }

            if (documentEdited.getLocalPropertyEditDate() > documentEntitySync.getLocalPropertyEditDate()) {
                documentEntitySync.setDocumentPropertyEditStatus(1);
            } else {
                documentEntitySync.setDocumentPropertyEditStatus(0);
            }

            if (documentEdited.getLocalChildEditDate() > documentEntitySync.getLocalChildEditDate()) {
                documentEntitySync.setDocumentChildEditStatus(1);
            } else {
                documentEntitySync.setDocumentChildEditStatus(0);
            }
            documentEntitySync.setResolveConflict(documentEdited.getResolveConflict());
            InkSpaceDBHelper.closeCursor(cursor);
        } else {
            InkSpaceDBHelper.closeCursor(cursor);
            InkLog.e("InkSpace-DocumentDao", "Edit Document Not found !!!");
        }

        return documentEntitySync;
    }


    /**
     * This method returns a list of documents that are to be syncked to server.
     * These documents are eligible for syncing i.e only the ones that are either modified i.e notsynced or synced with error
     *
     * @param userId
     * @return the list of documents which are modified
     * @throws CloudError
     */
    public ArrayList<DocumentEntity> getDocumentsToSync(String userId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        // Only NOT_SYNCED and ERROR rows of the user match; SYNCING rows and documents present
        // only in document_base are never returned.
        final String WHERE_STATEMENT = "user_id = ? AND (sync_status = ? OR sync_status = ?)";
        String[] whereParams = new String[]{userId, String.valueOf(InkSpaceFileManager.SyncStatus.NOT_SYNCED.ordinal()), String.valueOf(InkSpaceFileManager.SyncStatus.ERROR.ordinal())};
        ArrayList<DocumentEntity> documentsToBeSynched = new ArrayList<>();
        final SQLiteDatabase database = dbHelper.getDB();
        Cursor cursor = database.query("document", null, WHERE_STATEMENT, whereParams, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                DocumentEntity document = new DocumentEntity(cursor);
                documentsToBeSynched.add(document);
            } while (cursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(cursor);
        return documentsToBeSynched;
    }


    /**
     * This method return the number of edited or modified pages of the given documents
     *
     * @param documentLocalId document id of the document
     * @return type int total number of modified pages of the given document
     * @throws CloudError
     */
    public int getEditedChildCount(int documentLocalId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        final String[] COLUMNS = {"COUNT(*)"};
        // Any non-zero flag counts, not only 1, and pages marked deleted but still in the edit
        // table are included.
        final String WHERE_STATEMENT = "document_id = ? AND (edit_status != 0 OR page_child_edit_status != 0 OR page_property_edit_status != 0)";

        String[] whereParams = new String[]{String.valueOf(documentLocalId)};

        int count = 0;
        final SQLiteDatabase database = dbHelper.getDB();
        Cursor cursor = database.query("page", COLUMNS, WHERE_STATEMENT, whereParams, null, null, null);
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        InkSpaceDBHelper.closeCursor(cursor);

        return count;
    }


    /**
     * This method will returns the name of the edited document
     *
     * @param documentId document id of the document whose name is to fetch
     * @return String name of the document
     * @throws CloudError
     */
    public String getEditedDocumentName(int documentId) throws CloudError {
        // Reads the edit table only; a missing row raises DOCUMENT_NOT_FOUND.
        InkSpaceDBHelper helper = InkSpaceDBHelper.getInstance(context);
        if (!helper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate " +
                    "database");
            throw CloudError.INTERNAL_ERROR;
        }

        String query = "SELECT name FROM document WHERE local_id = ?";
        String[] queryParams = new String[]{String.valueOf(documentId)};
        String documentName = null;

        Cursor cursor = helper.getDB().rawQuery(query, queryParams);
        if (cursor != null && cursor.moveToFirst()) {
            documentName = cursor.getString(0);
        } else {
            InkSpaceDBHelper.closeCursor(cursor);
            InkLog.d("InkSpace-DocumentDao", "Base Document Not Found !!!");
            throw CloudError.DOCUMENT_NOT_FOUND;
        }
        InkSpaceDBHelper.closeCursor(cursor);

        return documentName;
    }


    /**
     * This method return the file of the document
     *
     * @param docLocalId id of the document
     * @return String documentFilePath
     * @throws CloudError
     */
    public String getFilePath(int docLocalId) throws CloudError {
        // Edit table only; a missing row raises INTERNAL_ERROR, and a NULL path returns null.
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate " +
                    "database");
            throw CloudError.INTERNAL_ERROR;
        }
        String filePath = null;
        String rawQuery = "select file_path from document where local_id = " + docLocalId;
        Cursor cursor = dbHelper.getDB().rawQuery(rawQuery, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            filePath = cursor.getString(0);
            InkSpaceDBHelper.closeCursor(cursor);
        } else {
            InkSpaceDBHelper.closeCursor(cursor);
            InkLog.d("InkSpace-DocumentDao", "InkSpace - A database error occured");
            throw CloudError.INTERNAL_ERROR;
        }

        return filePath;
    }


    /**
     * This method will return the last sync date of the document
     *
     * @param documentId ID of the document
     * @return long last sync date of the document as per server, -1 if the base document is not found
     * @throws CloudError
     */

    public long getLastSyncDateOfDocument(int documentId) throws CloudError {
        // The value is read from document_base's last_modified_date column; -1 when no base row
        // exists.
        InkSpaceSyncDBHelper helper = InkSpaceSyncDBHelper.getInstance(context);
        if (!helper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate " +
                    "database");
            throw CloudError.INTERNAL_ERROR;
        }

        final String query = "select last_modified_date from document_base where local_id = " + documentId;
        Cursor cursor = helper.getDB().rawQuery(query, null);
        long lastModifiedDate = -1;
        if (cursor.moveToFirst()) {
            lastModifiedDate = cursor.getLong(0);
        } else {
            InkLog.d("InkSpace-DocumentDao", "Base Document Not Found !!!");
        }
        helper.closeCursor(cursor);

        return lastModifiedDate;
    }


    /**
     * This method returns a meta data entity of the document based on its id and property
     *
     * @param id       document id for which the metadata is to be fetched
     * @param property name of the property
     * @return MetaDataEntity for the respective document and property, null if none is found
     * @throws CloudError
     */
    public MetaDataEntity getMetaData(int id, String property) throws CloudError {
        // Edit table only; null when document_property lacks the property, even if
        // document_property_base holds it.
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        final String GET_RAW_QUERY = "SELECT * FROM document_property WHERE document_id = ? AND property = ?";
        String[] selectionArgs = {String.valueOf(id), property};

        final SQLiteDatabase database = dbHelper.getDB();
        Cursor cursor = database.rawQuery(GET_RAW_QUERY, selectionArgs);

        MetaDataEntity entity;
        if (cursor.moveToFirst()) {
            entity = new MetaDataEntity(cursor);
            InkSpaceDBHelper.closeCursor(cursor);
        } else {
            entity = null;
            InkLog.e("InkSpace-DocumentDao", "Edit Document -No MetaData Found !");
            InkSpaceDBHelper.closeCursor(cursor);
        }
        return entity;
    }


    /**
     * This method returns a metadata list of the edited document based on the document id
     *
     * @param id document id for which the metadata is to be fetched
     * @return List<MetaDataEntity> all the metadata of the respective document
     * @throws CloudError
     */
    public List<MetaDataEntity> getMetaDataList(int id) throws CloudError {
        // All edit-table properties of the document in table order; an empty list when none.
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        final String QUERY = "SELECT * FROM document_property WHERE document_id = ?";
        String[] selectionArgs = {String.valueOf(id)};

        final SQLiteDatabase database = dbHelper.getDB();
        Cursor cursor = database.rawQuery(QUERY, selectionArgs);

        List<MetaDataEntity> entityList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                MetaDataEntity entity = new MetaDataEntity(cursor);
                entityList.add(entity);
            } while (cursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(cursor);
        return entityList;
    }

    /**
     * This method return a list of metadata entities at the base level without any edits
     * @param documentId is local id of the document
     * @return allt the metadata of the respective document
     * @throws CloudError
     */
    public List<MetaDataEntity> getMetaDataListBase(int documentId) throws CloudError {
        // Opens the sync database through the application context, then delegates to the
        // two-argument form.
        InkSpaceSyncDBHelper dbSyncHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if(!dbSyncHelper.initDB()) {
            throw CloudError.INTERNAL_ERROR;
        }
        return getMetaDataListBase(documentId, dbSyncHelper);
    }



    /**
     * This method returns a list of conflicting metadata
     *
     * @param documentId indicates the id of the document
     * @return all the metadata that are conflicting
     * @throws CloudError
     */
    public List<MetaDataEntity> getMetaDataListConflicted(int documentId) throws CloudError {
        // Opens the sync database, then reads document_property_conflict only, with no base
        // fallback.
        InkSpaceSyncDBHelper dbSyncHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if(!dbSyncHelper.initDB()) {
            throw CloudError.INTERNAL_ERROR;
        }
        return getMetaDataListConflicted(dbSyncHelper, documentId);
    }


    /**
     * This method returns the number of documents of the user that are not in the synced state
     *
     * @param userId is the unique id of the logged in user
     * @return type int number of the user's documents that are not synced
     * @throws CloudError
     */
    public int getOverallSyncStatus(String userId) throws CloudError {
        // Counts the user's edit rows whose sync_status is not 2; returns 0 when none match, and
        // documents present only in document_base never count.
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        String whereClause = " where user_id= ?";

        String syncedDocumentQuery = "select count(*) from document" + whereClause + " and sync_status != 2";
        Cursor cursor = dbHelper.getDB().rawQuery(syncedDocumentQuery, new String[]{String.valueOf(userId)});

        int overallSyncStatus = 0;
        if (cursor.moveToFirst()) {
            overallSyncStatus = cursor.getInt(0);
        }
        InkSpaceDBHelper.closeCursor(cursor);

        return overallSyncStatus;
    }


    /**
     * This method will return a flag indicating the document conflicts resolution status
     *
     * @param documentId Local Id of a document
     * @return document conflict resolution flag
     * @throws CloudError
     */
    public int getResolveConflictFlag(int documentId) throws CloudError {
        // 0 when the edit row is missing; otherwise the stored flag, which
        // manageConflictWithLocalVersion sets to 1 and manageConflictInsertAsNewRecord writes as 2
        // on a new copy.
        InkSpaceDBHelper helper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if (!helper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate " +
                    "database");
            throw CloudError.INTERNAL_ERROR;
        }

        final String[] COLUMNS = {"resolve_conflict"};
        final String WHERE_STATEMENT = "local_id = ?";
        String[] whereParams = new String[]{String.valueOf(documentId)};
        int resolveConflict = 0;

        final SQLiteDatabase database = helper.getDB();
        Cursor cursor = database.query("document", COLUMNS, WHERE_STATEMENT, whereParams, null, null, null);
        if (cursor.moveToFirst()) {
            resolveConflict = cursor.getInt(0);
        }
        InkSpaceDBHelper.closeCursor(cursor);

        return resolveConflict;

    }


    /**
     * This method returns the serverId for the given local id of a document
     *
     * @param documentLocalId
     * @return type int serverId for the given local id if the document exists in the database else return 0
     * @throws CloudError
     */
    public int getServerId(int documentLocalId) throws CloudError {
        // Returns 0 when no base row exists; the stored server id is read with getInt.
        InkSpaceSyncDBHelper dbSyncHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!dbSyncHelper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }
        String query = "select server_id from document_base where local_id = " + documentLocalId;
        Cursor cursor = dbSyncHelper.getDB().rawQuery(query, null);
        int serverId;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            serverId = cursor.getInt(0);
            dbSyncHelper.closeCursor(cursor);
        } else {
            dbSyncHelper.closeCursor(cursor);
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Document not synced !!!");
            return 0;
        }
        return serverId;
    }


    /**
     * Returns the document id of the document if it exists, else -1
     *
     * @param db       database sync handler of application
     * @param serverId is the id as per server of the document
     * @return type int document id from the database
     * @throws CloudError
     */
    public int getUniqueDocumentId(InkSpaceSyncDBHelper db, long serverId) throws CloudError {
        // Looks the server id up in document_ids and returns the stored local id, or -1 when it is
        // not there.
        String query = "select id from document_ids where server_id = " + serverId;
        int checkId = -1;
        Cursor q = db.getDB().rawQuery(query, null);
        if (q != null && q.getCount() > 0) {
            q.moveToFirst();
            checkId = q.getInt(0);
            db.closeCursor(q);
        } else {
            checkId = -1;
            db.closeCursor(q);
        }
        return checkId;
    }


    /**
     * This method inserts the documents from the server to the database
     *
     * @param db           database sync handler of application
     * @param document     document as received from the server
     * @param notification Notification object that collects the inserted document and its pages
     * @throws CloudError
     */
    public void insertDocumentFromServer(InkSpaceSyncDBHelper db, ParseUploadSyncResponse.DocumentEntitySync document, NotificationData.Document notification) throws CloudError {
        // Adds a document the server reports as new, with its properties and pages, to the base
        // tables; a deleted payload is ignored. The local id is reused from document_ids when the
        // server id is known, or allocated and registered there. Only when the base write succeeds
        // are the notification filled, the id reported to ParseDownloadSyncResponse and properties
        // and pages inserted. Any error, CloudError included, is logged and rethrown as
        // INTERNAL_ERROR.
        if (document.isDeleted) {
            return;
        }
        try {
            int documentId = getUniqueDocumentId(db, document.serverId);
            if (documentId == -1) {
                documentId = getDocumentIdToInsert();
                ContentValues values = new ContentValues();
                values.put("id", documentId);
                values.put("user_id", UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId());
                values.put("server_id", document.serverId);

                insertUniqueDocumentId(db, values);
            }
            // The fourth argument true writes to document_base; that call writes no properties on
            // the base path, so they are inserted below.
            boolean updateBaseDocument = insertDocumentFromServerToTable(db, document, documentId, true);
            // Server type 2 maps to local document type 1 in insertDocumentFromServerToTable, and
            // its pages are inserted with position 1 like other type 1 documents.
            boolean isSmartDocument = document.type == 2 ? true : false;
            if (updateBaseDocument) {
                notification.setDocumentId(documentId);
                notification.setAction((byte) 2);
                ParseDownloadSyncResponse.documentAdded(documentId);
                // Properties are inserted without deleting first, and null values are skipped.
                if (document.properties != null) {
                    ContentValues insertValues = new ContentValues();
                    insertValues.put("document_id", documentId);
                    for (String key : document.properties.keySet()) {
                        String value = document.properties.get(key);
                        if (value == null) {
                            continue;
                        }
                        insertValues.put("property", key);
                        insertValues.put("value", value);
                        db.getDB().insert("document_property_base", "", insertValues);
                    }
                }
                for (ParseUploadSyncResponse.PageEntitySync page : document.pageEntitySyncList) {
                    NotificationData.Page p = new NotificationData.Page();
                    notification.addPage(p);
                    PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    // The fifth argument is true for every page here, unlike the update path where
                    // it depends on the document's conflict state.
                    pageDao.insertPageFromServer(documentId, db, page, isSmartDocument ? 1 : 0, true, p);

                }
            }
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }


    /**
     * This method inserts the documents from the server to local database
     *
     * @param db
     * @param documentSync
     * @param documentId
     * @param addToChangeLog
     * @throws CloudError
     */
    public boolean insertDocumentFromServerToTable(InkSpaceSyncDBHelper db, ParseUploadSyncResponse.DocumentEntitySync documentSync, int documentId, boolean addToChangeLog) throws CloudError {
        // Delegates with markAsDeleted false. The boolean passed here becomes isBase in the
        // five-argument form: true writes to document_base, false to document_conflict.
        return insertDocumentFromServerToTable(db, documentSync, documentId, addToChangeLog, false);
    }


    /**
     * This method insert the document into local database
     *
     * @param db database sync handler of application
     * @param values content values object
     * @throws CloudError
     */
    public void insertUniqueDocumentId(InkSpaceSyncDBHelper db, ContentValues values) throws CloudError {
        // Unwraps the helper's database; a failed insert raises INTERNAL_ERROR.
        insertUniqueDocumentId(db.getDB(), values);
    }


    /**
     * This method fetches the document of the given document id and returns whether its children have been edited
     *
     * @param id is the document id to check
     * @return boolean value whether the children of the document are edited or not
     */
    public boolean isDocumentChildEdited(int id) throws CloudError {
        // Reads the edit row only and tests the stored child flag; a missing edit row raises
        // DOCUMENT_NOT_FOUND.
        DocumentEntity document = getDocumentEdited(id);
        return document.getDocumentChildEditStatus() == 1;
    }



    /**
     * This method takes the localId of the document and checks whether its conflict resolution is in progress
     *
     * @param documentId local id of a document
     * @return boolean conflict resolution status of a document
     * @throws CloudError
     */
    public boolean isDocumentConflictResolvingInProgress(int documentId) throws CloudError {
        // True for any non-zero resolve_conflict on the edit row, so both 1 and 2 count; false
        // when the row is missing.
        InkSpaceDBHelper helper = InkSpaceDBHelper.getInstance(context);
        if (!helper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }
        final String[] COLUMNS = {"resolve_conflict"};
        final String WHERE_STATEMENT = "local_id = ?";

        String[] whereParams = new String[]{String.valueOf(documentId)};
        boolean documentConflictResolvingInProgress = false;

        final SQLiteDatabase database = helper.getDB();
        Cursor cursor = database.query("document", COLUMNS, WHERE_STATEMENT, whereParams, null, null, null);
        if (cursor.moveToFirst()) {
            documentConflictResolvingInProgress = cursor.getInt(0) != 0;
        }
        InkSpaceDBHelper.closeCursor(cursor);

        return documentConflictResolvingInProgress;
    }


    /**
     * This method checks and returns the document conflict status
     *
     * @param documentId Local Id of document
     * @return true if the document is  conflicting else returns false
     * @throws CloudError
     */
    public boolean isDocumentConflicted(int documentId) throws CloudError {
        // True only when document_base stores conflict_status 1; a missing base row gives false.
        InkSpaceSyncDBHelper helper = InkSpaceSyncDBHelper.getInstance(context);
        if (!helper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        final String query = "select conflict_status from document_base where local_id = " + documentId;
        Cursor cursor = helper.getDB().rawQuery(query, null);
        boolean conflict = false;
        if (cursor.moveToFirst()) {
            if (cursor.getInt(0) == 1) {
                conflict = true;
            } else {
                conflict = false;
            }
        } else {
            InkLog.d("InkSpace-DocumentDao", "Base Document Not Found !!!");
        }
        helper.closeCursor(cursor);

        return conflict;
    }


    /**
     * This method takes the document id  and fetches the edited document from the database by passing the document id to it and return whether the document is edited or not
     *
     * @param id
     * @return boolean value whether the document is edited or not
     */

    public boolean isDocumentLevelEdited(int id) throws CloudError {
        // Compares the edit row with the base row; both must exist, or DOCUMENT_NOT_FOUND is
        // thrown. A different name or preview status means edited; failing both, any non-empty
        // preview path on the edit row does.
        InkSpaceSyncDBHelper dbSyncHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        boolean documentEdited = false;
        DocumentEntity documentEdit = getDocumentEdited(id);
        DocumentEntity documentSync = getBaseDocument(id, dbSyncHelper);

        if (!documentSync.getDocumentName().equals(documentEdit.getDocumentName())) {
            documentEdited = true;
        } else if (documentSync.getPreviewImageStatus() != (documentEdit.getPreviewImageStatus())) {
            documentEdited = true;
        } else {
            if (documentEdit.getPreviewImagePath() != null && documentEdit.getPreviewImagePath().length() > 0) {
                documentEdited = true;
            }
        }

        return documentEdited;
    }

    /**
     * This method take the id of the document and check whether the document properties are edited by fetching the edited document from the database
     *
     * @param id
     * @return boolean edited value whether the document properties are edited or not
     */

    public boolean isDocumentPropertyEdited(int id) throws CloudError {
        // Edit row only; true when the stored property flag is 1.
        DocumentEntity document = getDocumentEdited(id);
        return document.getDocumentPropertyEditStatus() == 1;
    }


    /**
     * This method takes a document id and checks whether the conflict resolving of any of its pages is in progress
     *
     * @param documentId of the edited document as per local
     * @return type boolean true if the conflict resolving is in-progress else false
     * @throws CloudError
     */
    public boolean isPageConflictResolvingInProgress(int documentId) throws CloudError {

        // True when at least one edit page of the document is SYNCING with a non-zero
        // resolve_conflict.
        InkSpaceDBHelper helper = InkSpaceDBHelper.getInstance(context);
        if (!helper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }
        final String QUERY_COLUMNS[] = {"COUNT(*)"};
        final String WHERE_STATEMENT = "document_id = ? AND sync_status = ? AND resolve_conflict != ?";
        String[] whereParams = {String.valueOf(documentId), String.valueOf(InkSpaceFileManager.SyncStatus.SYNCING.ordinal()), String.valueOf(0)};

        boolean isPageConflictResolvingInProgress = false;
        final SQLiteDatabase database = helper.getDB();
        Cursor cursor = database.query("page", QUERY_COLUMNS, WHERE_STATEMENT, whereParams, null, null, null);
        if (cursor.moveToFirst()) {
            isPageConflictResolvingInProgress = cursor.getInt(0) != 0;
        }
        InkSpaceDBHelper.closeCursor(cursor);

        return isPageConflictResolvingInProgress;
    }

	/**
	 * Creates a separate local copy of a conflicted document in the edit tables under a new id,
	 * for keeping both versions. Fields come from the merged view of getDocument, edit flags are
	 * set, resolve_conflict is 2 and all local dates are now. Existing preview and content files
	 * are moved to names carrying the new id. Properties come from the edit table when the
	 * property flag is 1, otherwise from base, and every page is copied through PageDao. Runs
	 * inside the caller's transaction; returns the new id.
	 */
	public int manageConflictInsertAsNewRecord(InkSpaceDBHelper dbHelper, int documentId) throws CloudError{
			DocumentEntity entity = getDocument(documentId);
			int newDocumentId = 0;
			try{
				ContentValues documentContentValues = new ContentValues();
				// Allocated from the shared counter so the copy's id is free in both the edit and
				// base tables.
				newDocumentId = getDocumentIdToInsert();
				
				documentContentValues.put("local_id",newDocumentId);
				
				// The copy keeps the original's server id.
				documentContentValues.put("server_id",entity.getServerId());
				documentContentValues.put("user_id",entity.getUserId());
				documentContentValues.put("document_type",entity.getDocumentType());
				documentContentValues.put("name",entity.getDocumentName());
				documentContentValues.put("version",entity.getVersion());
				documentContentValues.put("edit_status",(short)1);
				documentContentValues.put("preview_image_status",entity.getPreviewImageStatus());
				documentContentValues.put("file_size",(double) entity.getFileSize());
				documentContentValues.put("file_path",entity.getFilePath());
				documentContentValues.put("file_updated_status",entity.getFileUpdatedStatus());
				documentContentValues.put("document_property_edit_status",(short)1);
				// Documents of type 2 get child edit flag 0; all other types get 1.
				if(entity.getDocumentType()==2){
					documentContentValues.put("document_child_edit_status",(short)0);
				}else{
					documentContentValues.put("document_child_edit_status",(short)1);	
				}
				
				//Marks this document as the [local copy] made while resolving the conflict
				documentContentValues.put("resolve_conflict",(short)2);
				
				documentContentValues.put("local_edit_date",System.currentTimeMillis());
				documentContentValues.put("local_property_edit_date",System.currentTimeMillis());
				documentContentValues.put("local_child_edit_date",System.currentTimeMillis());
				
				if(entity.getPreviewImagePath()!=null && entity.getPreviewImagePath().length()>0){
					try{
						File file = new File(entity.getPreviewImagePath());
						if(file.exists()){
							// Example: a preview at /dir/p.png for new id 42 moves to
							// /dir/CVSPreview42_l; the content file below goes to /dir/d42_l.
							File newFile = new File(file.getParent()+File.separatorChar+"CVSPreview"+newDocumentId+"_"+"l");
							// When the rename succeeds, the file is gone from the path the
							// original record stores. An exception here is printed and the copy
							// continues without the new path.
							file.renameTo(newFile);
							documentContentValues.put("preview_image_path",newFile.getAbsolutePath());
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				
				if(entity.getFilePath()!=null && entity.getFilePath().length()>0){
					try{
						File file = new File(entity.getFilePath());
						if(file.exists()){
							File newFile = new File(file.getParent()+File.separatorChar+"d"+newDocumentId+"_l");
							file.renameTo(newFile);
							documentContentValues.put("file_path",newFile.getAbsolutePath());
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
	
				// Inserted inside the caller's transaction on the edit database; a failure aborts
				// with INTERNAL_ERROR.
				int status = (int) dbHelper.getDB().insert("document", "", documentContentValues);
				if(status<=0){
					InkLog.e("InkSpace-DocumentDao","Failed to  inserted a document into document table with [local copy] values.");
					throw CloudError.INTERNAL_ERROR;
				}else{
					InkLog.i("InkSpace-DocumentDao","Successfully inserted a document into document table with [local copy] values");
					List<MetaDataEntity> metaList = null;
					// With property flag 1 the edit table holds the current properties; otherwise
					// document_property_base does.
					if(entity.getDocumentPropertyEditStatus()==1)
						metaList = getMetaDataList(entity.getLocalId());
					else
						metaList = getMetaDataListBase(entity.getLocalId());
					
					for(MetaDataEntity metaData : metaList){
							ContentValues values = new ContentValues();
							values.put("document_id",newDocumentId);
							values.put("property",metaData.getProperty());
							values.put("value",metaData.getValue());
							
							long metaStatus = dbHelper.getDB().insert("document_property", "", values);
							if (metaStatus < 0) {
								InkLog.i("InkSpace-DocumentDao","Failed to add metadata for [new] document @" + newDocumentId+ " ["+values.toString()+"]");
								throw CloudError.INTERNAL_ERROR;
								}
					}
					
					int newPageId = -1;
					// Each page is copied under the new document id; the last returned page id is
					// kept for the type 1 link below.
					for(PageEntity pageEntity:PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPageList(entity.getLocalId())){
						newPageId = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).manageConflictInsertAsNewRecord(dbHelper, pageEntity, newDocumentId,false);
					}
					
					//For document type 1, store the id of the last copied page on the [new] document.
					if(entity.getDocumentType() == 1){
						ContentValues cv = new ContentValues();
						cv.put("page_id",newPageId);
						dbHelper.getDB().update("document", cv, "local_id=?", new String[]{String.valueOf(newDocumentId)});
					}
				}
					
				
			}catch(CloudError e){
				throw e;
			}catch(Exception e){
				InkLog.printStackTrace(e);
				throw CloudError.INTERNAL_ERROR;
			}
		return newDocumentId;
	}

	
	/**
	 * Keeps both versions of a conflicted document. Inside transactions on both databases it
	 * creates the local copy through manageConflictInsertAsNewRecord, clears pending notifications
	 * of the original, applies the server version to the original without a follow-up upload, and
	 * stores two notifications: action 3 for the copy and the server result for the original.
	 * After both commit, the copy is uploaded, or, when a version update is required, saved as
	 * pending work and VERSION_UPDATE_REQUIRED is thrown.
	 */
	public void manageConflictWithBothVersion(ConflictedInkSpaceDocument conflictDoc) throws CloudError {
		InkSpaceDBHelper localDbHelper =  InkSpaceDBHelper.getInstance(context);
		if(!localDbHelper.initDB()){
			InkLog.d("InkSpace-DocumentDao","InkSpace - Failed to initiate database");
			throw CloudError.INTERNAL_ERROR;
		}
		InkSpaceSyncDBHelper syncDbHelper =  InkSpaceSyncDBHelper.getInstance(context);
		if(!syncDbHelper.initDB()){
			InkLog.d("InkSpace-DocumentDao","InkSpaceSync - Failed to initiate database");
			throw CloudError.INTERNAL_ERROR;
		}
		int newDocumentId = -1;
		try {
			// Sync transaction first, edit second; the finally block ends them in the opposite
			// order.
			syncDbHelper.getDB().beginTransactionNonExclusive();
			localDbHelper.getDB().beginTransactionNonExclusive();
			newDocumentId = manageConflictInsertAsNewRecord(localDbHelper, conflictDoc.getId());
			
			NotificationDao.getInstance(context).deletePendingDocumentNotifications(syncDbHelper, conflictDoc.getId());
			
			NotificationData.Document localNotification = new NotificationData.Document();
			localNotification.setDocumentId(newDocumentId);
			localNotification.setDocumentDetailsUpdate((byte) 0);
			localNotification.setAction((byte) 3);
			
			NotificationData.Document serverNotification = new NotificationData.Document();
			// syncAfter false: the original is not queued here; only the copy is handled after the
			// commit.
			manageConflictWithServerVersion(syncDbHelper, conflictDoc, false, serverNotification);
			
			//Store the notifications and broadcast the resulting download sync id.
			ArrayList<NotificationData.Document> documentNotifications = new ArrayList<NotificationData.Document>();
			documentNotifications.add(localNotification);
			documentNotifications.add(serverNotification);
			// The id under which the notifications were stored is broadcast as a completed
			// download sync.
			int syncId = ParseDownloadSyncResponse.addDocumentToNotificationTable(syncDbHelper, documentNotifications, new ArrayList<>());
			NotificationManager.getInstance().sendDownloadSyncCompletedNotification(syncId);
			
			// Both are marked successful only after every step succeeded; any throw rolls back
			// both.
			localDbHelper.getDB().setTransactionSuccessful();
			syncDbHelper.getDB().setTransactionSuccessful();
		} catch(CloudError e){
			throw e;
		}catch(Exception e){
			// Non-CloudError exceptions become INTERNAL_ERROR.
			throw CloudError.INTERNAL_ERROR;
		}finally{
			if(localDbHelper.getDB().inTransaction())
				localDbHelper.getDB().endTransaction();
			if(syncDbHelper.getDB().inTransaction())
				syncDbHelper.getDB().endTransaction();
		}

		// Runs after both transactions have ended, so it works on committed rows.
		if(newDocumentId>0){
			// When a version update is required, the upload is stored as processed data with
			// SAVE_AS_NEW instead, and the caller learns of it through VERSION_UPDATE_REQUIRED.
			if(UploadSyncManager.isVersionUpdateRequired()){
				UploadSyncManager.ProcessedData data = new UploadSyncManager.ProcessedData();
				data.setDocumentId(newDocumentId);
				data.setType(UploadSyncManager.SYNC_TYPE.DOCUMENT);
				data.setAPIAction(UploadSyncManager.ProcessedData.API_ACTION.SAVE_AS_NEW);
				UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).addProcessedDataToDB(data, false);
				throw CloudError.VERSION_UPDATE_REQUIRED;
			}
			UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocumentResolveConflict(newDocumentId, false, false, true);
		}
	}
	
	/**
	 * Keeps the local version: sets resolve_conflict to 1 on the edit row and starts the conflict
	 * upload. Nothing happens when the edit row is missing. When a version update is required, the
	 * request is stored as processed data with force upload set and VERSION_UPDATE_REQUIRED is
	 * thrown instead.
	 */
	public void manageConflictWithLocalVersion(int documentId) throws CloudError {
		InkSpaceDBHelper localDbHelper =  InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
		if(!localDbHelper.initDB()){
			InkLog.d("InkSpace-DocumentDao","InkSpace - Failed to initiate database");
			throw CloudError.INTERNAL_ERROR;
		}
		
		ContentValues values = new ContentValues();
		values.put("resolve_conflict", (short)1);
		
		int rowsAffected = localDbHelper.getDB().update("document", values, "local_id = ?", new String[]{String.valueOf(documentId)});
		if(rowsAffected>0){
			if(UploadSyncManager.isVersionUpdateRequired()){
				UploadSyncManager.ProcessedData data = new UploadSyncManager.ProcessedData();
				data.setDocumentId(documentId);
				data.setType(UploadSyncManager.SYNC_TYPE.DOCUMENT);
				data.setForceUploadRequest(true);
				UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).addProcessedDataToDB(data, false);
				throw CloudError.VERSION_UPDATE_REQUIRED;
			}
			UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocumentResolveConflict(documentId, false, true, false);
		}
	}
	
	/**
	 * Keeps the conflict-table version in one sync-database transaction: clears pending
	 * notifications, applies it through the four-argument form, stores its notification and
	 * broadcasts the sync id. isServerDWithDelete is passed on as syncAfter. Only CloudError is
	 * caught; unchecked exceptions propagate as they are after the transaction rolls back.
	 */
	public void manageConflictWithServerVersion(ConflictedInkSpaceDocument conflictDoc, boolean isServerDWithDelete) throws CloudError {
		InkSpaceSyncDBHelper syncDbHelper =  InkSpaceSyncDBHelper.getInstance(context);
		if(!syncDbHelper.initDB()){
			InkLog.d("InkSpace-DocumentDao","InkSpaceSync - Failed to initiate database");
			throw CloudError.INTERNAL_ERROR;
		}
		try {
			syncDbHelper.getDB().beginTransactionNonExclusive();
			
			//Clear pending notifications for the document.
			NotificationDao.getInstance(context).deletePendingDocumentNotifications(syncDbHelper, conflictDoc.getId());
			
			//Add document notification for the merged server changes.
			NotificationData.Document serverNotification = new NotificationData.Document();
			manageConflictWithServerVersion(syncDbHelper, conflictDoc, isServerDWithDelete, serverNotification);
			
			//Store the notification and broadcast the resulting download sync id.
			ArrayList<NotificationData.Document> documentNotifications = new ArrayList<NotificationData.Document>();
			documentNotifications.add(serverNotification);
			int syncId = ParseDownloadSyncResponse.addDocumentToNotificationTable(syncDbHelper, documentNotifications, new ArrayList<>());
			NotificationManager.getInstance().sendDownloadSyncCompletedNotification(syncId);
			
			syncDbHelper.getDB().setTransactionSuccessful();
		} catch(CloudError e){
			throw e;
		}finally{
			if(syncDbHelper.getDB().inTransaction())
				syncDbHelper.getDB().endTransaction();
		}
	}
	
	
	/**
	 * Clears resolve_conflict only where it is 1, so a value of 2 on a copied document stays.
	 */
	public void resetResolveConflictFlag(int documentId) throws CloudError {
		InkSpaceDBHelper localDbHelper =  InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
		if(!localDbHelper.initDB()){
			InkLog.d("InkSpace-DocumentDao","InkSpace - Failed to initiate database");
			throw CloudError.INTERNAL_ERROR;
		}
		ContentValues values = new ContentValues();
		values.put("resolve_conflict",(short)0);
		int rowsAffected = localDbHelper.getDB().update("document", values, "local_id = ? AND resolve_conflict = ?", new String[]{String.valueOf(documentId),String.valueOf(1)});
		if(rowsAffected>0){
			InkLog.i("InkSpace-DocumentDao","Reset document conflict flag from KEEP_LOCAL to NOT_SET @DOCUMENT["+documentId+"]");
		}
	}

	
	/**
	 * Clears every conflict marker of the document found by server id: conflict_status on its base
	 * elements and pages, and conflict_status and document_conflict_status on the base row. It
	 * then removes the conflict records, removes the edit copy as far as it has no pending edits,
	 * and deletes pending notifications. The edit copy goes through the non-forced delete, unlike
	 * the overload taking a DocumentEntity.
	 */
	public void resolveConflictOnDocument(long serverId, InkSpaceSyncDBHelper inkSpaceSyncDbHelper) throws CloudError {
		try{
			DocumentEntity entity = getDocumentWithServerId(serverId);
			
			ContentValues contentValues = new ContentValues();
			contentValues.put("conflict_status",(short)0);
			//Clear element and page conflict flags
			inkSpaceSyncDbHelper.getDB().update("element_base", contentValues, "document_id = ?",new String[]{String.valueOf(entity.getLocalId())});
			inkSpaceSyncDbHelper.getDB().update("page_base", contentValues, "document_id = ?",new String[]{String.valueOf(entity.getLocalId())});
			
			// The same ContentValues now carries both columns, so document_base gets
			// conflict_status and document_conflict_status set to 0.
			contentValues.put("document_conflict_status",(short)0);
			inkSpaceSyncDbHelper.getDB().update("document_base", contentValues, "local_id = ?", new String[]{String.valueOf(entity.getLocalId())});
			
			int rowsDeleted = this.deleteConflictedDocumentReferences(inkSpaceSyncDbHelper, entity.getLocalId());
			InkLog.i("InkSpace-DocumentDao","Deleted #"+rowsDeleted+" records from DOCUMENT_CONFLICT table.");
			
			InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
			if(dbHelper.initDB()){
				// If the edit database cannot be opened, the edit copy is left in place and no
				// error is raised.
				rowsDeleted = this.deleteEditedDocumentReferences(dbHelper, entity.getLocalId());
				InkLog.i("InkSpace-DocumentDao","Deleted #"+rowsDeleted+" records from DOCUMENT edit table.");
			}
			
			//Delete all the pending document based notifications.
			NotificationDao.getInstance(context).deletePendingDocumentNotifications(inkSpaceSyncDbHelper, entity.getLocalId());
			
		}catch(CloudError e){
			throw e;
		}catch(Exception e){
			InkLog.printStackTrace(e);
			throw CloudError.INTERNAL_ERROR;
		}
	}

	/**
	 * Stores new content bytes for a document and marks it edited. copyDocumentFromBaseToMain runs
	 * first so an edit row exists, the bytes are written through Utilities, then path, size,
	 * file_updated_status 1, edit flag, sync status and local edit date go into the edit row.
	 * Synchronized, like copyDocumentFromBaseToMain, which it calls on the same lock. Returns the
	 * stored file's path.
	 */
	public synchronized String saveData(byte[] data, int documentId) throws CloudError {
		if(!copyDocumentFromBaseToMain(documentId))
			throw CloudError.INTERNAL_ERROR;
		CacheFile file = Utilities.saveDataToStorageSpace(data, false, documentId, true);
		
		// Example: SYNCING stays SYNCING; SYNCED becomes NOT_SYNCED, so getDocumentsToSync will
		// return the document.
		InkSpaceFileManager.SyncStatus syncStatus = getDocumentSyncStatus(documentId);
		if(syncStatus == InkSpaceFileManager.SyncStatus.SYNCING)
			syncStatus = InkSpaceFileManager.SyncStatus.SYNCING;
		else syncStatus = InkSpaceFileManager.SyncStatus.NOT_SYNCED;
		
		ContentValues values = new ContentValues();
		values.put("file_path",file.getFilePath());
		values.put("file_size",file.getFileSize());
		// With file_updated_status 1, deleteEditedDocumentReferences skips deleting this
		// document's files.
		values.put("file_updated_status",(short)1);
		values.put("edit_status",(short)1);
		values.put("sync_status",syncStatus.ordinal());
		values.put("local_edit_date", System.currentTimeMillis());
		dbHelper = InkSpaceDBHelper.getInstance(context);
		if(!dbHelper.initDB())
			throw CloudError.INTERNAL_ERROR;
		updateDocument(dbHelper,documentId, values);
		return file.getFilePath();
	}

	
	/**
	 * Same flow as saveData for the preview image: copy to main, write the image through
	 * Utilities, then record path, preview_image_status 1, edit flag, sync status and local edit
	 * date. isNew is passed on to Utilities unchanged.
	 */
	public synchronized String savePreviewImage(byte[] data,boolean isNew, int documentId) throws Exception{
		if(!copyDocumentFromBaseToMain(documentId))
			throw CloudError.INTERNAL_ERROR;
		CacheFile file = Utilities.savePreviewImage(data, isNew, documentId);
		
		InkSpaceFileManager.SyncStatus syncStatus = getDocumentSyncStatus(documentId);
		if(syncStatus == InkSpaceFileManager.SyncStatus.SYNCING)
			syncStatus = InkSpaceFileManager.SyncStatus.SYNCING;
		else syncStatus = InkSpaceFileManager.SyncStatus.NOT_SYNCED;
		
		ContentValues values = new ContentValues();
		values.put("preview_image_path",file.getFilePath());
		values.put("preview_image_status",1);
		values.put("edit_status",1);
		values.put("sync_status",syncStatus.ordinal());
		values.put("local_edit_date", System.currentTimeMillis());
				
		dbHelper = InkSpaceDBHelper.getInstance(context);
		if(!dbHelper.initDB())
			throw CloudError.INTERNAL_ERROR;
		updateDocument(dbHelper,documentId, values);
		return file.getFilePath();
	}


	
	/**
	 * Moves the document, its edit pages and its edit elements from SYNCING to ERROR in one
	 * edit-database transaction; rows in any other status are left alone.
	 */
	public void setSynError(int documentId) throws CloudError {
		dbHelper = InkSpaceDBHelper.getInstance(context);
		if(!dbHelper.initDB())
			throw CloudError.INTERNAL_ERROR;
		try{
			dbHelper.getDB().beginTransactionNonExclusive();
			int rows = 0;
			ContentValues values = new ContentValues();
			values.put("sync_status", InkSpaceFileManager.SyncStatus.ERROR.ordinal());
			String strFilter = "local_id = ? AND sync_status = "+InkSpaceFileManager.SyncStatus.SYNCING.ordinal();
			// One argument array serves all three updates; for pages and elements it matches
			// document_id.
			String args [] = new String[]{String.valueOf(documentId)};
			rows = dbHelper.getDB().update("document", values,strFilter, args);
			InkLog.i("InkSpace-DocumentDao", "No.of rows affected with update query @ document#"+documentId+" [document_sync_error] = "+rows+" Values : ["+values.toString()+"]");
			
			strFilter = "document_id = ? AND sync_status = "+InkSpaceFileManager.SyncStatus.SYNCING.ordinal();
			rows = dbHelper.getDB().update("page", values,strFilter, args);
			InkLog.i("InkSpace-DocumentDao", "No.of rows affected with update query @ page#documentID"+documentId+" [page_sync_error] = "+rows+" Values : ["+values.toString()+"]");
			rows = dbHelper.getDB().update("element", values, strFilter, args);
			InkLog.i("InkSpace-DocumentDao", "No.of rows affected with update query @ element#documentId"+documentId+" [element_sync_error] = "+rows+" Values : ["+values.toString()+"]");
			dbHelper.getDB().setTransactionSuccessful();
		}catch(Exception e){
			if(e instanceof CloudError){
				throw (CloudError) e;
			}
			throw e;
		}finally{
			// Always ends the transaction; it commits only if all three updates ran.
			dbHelper.getDB().endTransaction();
		}
	}

    /**
     * Marks the document and its pages and elements that are syncing as not synced.
     *
     * @param localID local id of the document
     */
    public void setSynStatusNotSynced(int localID) throws CloudError {
        // Same pattern as setSynError but to NOT_SYNCED: only rows currently SYNCING change, for
        // the document, its edit pages and its edit elements, in one transaction.
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            throw CloudError.INTERNAL_ERROR;
        }
        try {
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
        // Uploads only when the user's auto-upload status is 1; otherwise nothing is queued here.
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
        // Updates document_base through the given helper and returns the row count, 0 when the row
        // is missing; any exception becomes INTERNAL_ERROR.
        try {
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
        // Applies a server payload to a document that has local edits or is already conflicted,
        // choosing per level between document_base and document_conflict. A server deletion of a
        // locally live document is a conflict with action 4. A newer server document date with a
        // local edit, or in the conflict scenario, writes the server version to the conflict
        // table; otherwise base is updated. Properties follow the same rule on their own date,
        // pages go through updateChildLevelChangesFromServer, and version and modified date are
        // stored last.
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
            // The server values are written into document_conflict and the response is marked
            // deleted; no property or page work follows.
            insertDocumentFromServerToTable(dbHelper, obj, documentEntity.getLocalId(), false);
            response.setDocumentDeleted(true);
            document.setAction((byte) 4);
            document.setDocumentDetailsUpdate((byte) 0);
            return response;
        }

        // Example: server document date 500 against local 400 with edit flag 0 outside the
        // conflict scenario updates document_base directly; with edit flag 1 the server version
        // goes to document_conflict and the response is conflicted.
        if (obj.documentUpdateDate > documentEntity.getDocumentUpdateDate()) {
            if (documentEntity.getEditStatus() == 1 || isDocumentInConflictScenario) {
                // have document level conflict between server and client
                // updates server changes to resolve conflict.
                document.setAction((byte) 1);
                // Holds whether the conflict-table write succeeded; a true value prevents a second
                // write for properties below.
                documentLevelConflictOccurred = insertDocumentFromServerToTable(dbHelper, obj,
                        documentEntity.getLocalId(), false);
                // In the conflict scenario without a local edit, the server version is written to
                // the conflict table but no new conflict is reported.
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
            // Example: server property date 80 against local 60 with property flag 1 reports a
            // conflict and sends properties to document_property_conflict; with flag 0 outside the
            // conflict scenario they go to document_property_base.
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
                    // Writing the conflict row also rewrites the conflict properties, so the
                    // explicit property call that follows writes them once more.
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
        // Pages-updated is always copied; conflict and retry only when a page conflicted, so clean
        // pages never clear a document-level conflict.
        response.setAnyPagesUpdated(newResponse.isAnyPagesUpdated());
        if (newResponse.isConflicted()) {
            response.setConflicted(newResponse.isConflicted());
            response.setNeedToRetry(newResponse.isNeedToRetry());
        }
        // Update data in base table with the same set of values.
        ContentValues values = new ContentValues();
        // Only type 1 documents carry page_id forward from the local entity.
        if (documentEntity.getDocumentType() == 1) {
            values.put("page_id", documentEntity.getPageId());
        }
        values.put("version", obj.version);
        values.put("last_modified_date", obj.updateDate);
        // Version and modified date go to document_conflict in the conflict scenario, otherwise to
        // document_base, matched by server id.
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
        // Marks a document deleted for upload. After copyDocumentFromBaseToMain, the edit row gets
        // delete_status 1, edit flag 1, sync status and local edit date, plus force_delete_status
        // when requested; document_base then gets delete_status 1. Returns the number of edit rows
        // updated.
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
            if (syncStatus != InkSpaceFileManager.SyncStatus.SYNCING) {
                syncStatus = InkSpaceFileManager.SyncStatus.NOT_SYNCED;
            }
            // force_delete_status is written only on request; otherwise the stored value stays.
            ContentValues docDetails = new ContentValues();
            if(isForceDeleteStatus) {
                // Mark the document as Force Delete for the upload manager to delete the respective files
                docDetails.put("force_delete_status", 1);
            }
            docDetails.put("delete_status", 1);
            docDetails.put("edit_status", 1);
            docDetails.put("sync_status", syncStatus.ordinal());
            docDetails.put("local_edit_date", System.currentTimeMillis());
            // updateDocument throws DOCUMENT_NOT_FOUND itself when no row matches, and the finally
            // block rolls back.
            updatedId = updateDocument(dbHelper, documentId, docDetails);

            InkLog.i("InkSpace-DocumentDao", "Delete Documents - No.of rows affected = " + updatedId);
            // no documents/0 affected row found.
            if (updatedId == 0) {
                throw CloudError.DOCUMENT_NOT_FOUND;
            }

            // The base flag is written through the sync database, outside the edit transaction,
            // and is skipped without error if that database cannot be opened.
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
            if (e instanceof CloudError) {
                throw (CloudError) e;
            }
            throw CloudError.INTERNAL_ERROR;
        } finally {
            if (dbHelper.getDB().inTransaction()) {
                dbHelper.getDB().endTransaction();
            }
        }
        return updatedId;
    }

    /**
     * Update the values of the Document.
     *
     * @throws CloudError DOCUMENT_NOT_FOUND when no row was updated
     */
    public synchronized int updateDocument(InkSpaceDBHelper dbHelper, int documentId, ContentValues docDetails)
            throws CloudError {

        // Writes the given columns to the edit row and returns the count. Zero rows raises
        // DOCUMENT_NOT_FOUND, so callers get a positive count on success. It opens no transaction,
        // so it joins any transaction the caller holds on that database.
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
        // Named wrapper around updateDocument with the same behavior.
        return updateDocument(dbHelper, documentId, contentValues);
    }
    /**
     * Receive the document level changes from server.
     */
    public ParseUploadSyncResponse.UploadResponse updateDocumentFromServer(InkSpaceSyncDBHelper dbHelper,
                                                   ParseUploadSyncResponse.DocumentEntitySync obj,
                                                   DocumentEntity documentEntity, NotificationData.Document document)
            throws CloudError {
        // Applies a server payload to a document with no local conflict. A deletion removes the
        // base document and everything under it and reports action 4. Otherwise document fields
        // and properties go straight into document_base and pages through
        // updateChildLevelChangesFromServer. Version and modified date are stored only when no
        // page conflicted.
        ParseUploadSyncResponse.UploadResponse response = new ParseUploadSyncResponse.UploadResponse();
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
        try {
            // Any exception in this block, CloudError included, is logged and rethrown as
            // INTERNAL_ERROR.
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

        // Holding back version and date on a page conflict keeps document_base at its older
        // version.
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
        // Renames a document: copies it into the edit table if needed, then writes the name, edit
        // flag, sync status and current local edit date. Returns the updated row count; a missing
        // row raises DOCUMENT_NOT_FOUND.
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
        // Same flow as updateDocumentName, writing preview_image_status instead of the name.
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
        // Returns one page of the user's undeleted documents. The same filter, order and limit run
        // against document_base and then the edit table; base rows come first, and an edit row
        // either overlays its base entry with the date rules of getDocument or is appended. The
        // limit applies to each query separately, so up to twice the limit can come back: limit 10
        // with 10 base rows and 10 other edit rows gives 20.
        boolean ascendingSortOrder = sortOrder == InkSpaceFileManager.SortOrder.ASCENDING;
        boolean isDocumentIdPresent = documentId > 0;

        String queryStringUser = " where " + "user_id" + " = ?";
        String[] userArgs = {String.valueOf(userId)};
        // documentId works as a paging cursor: ascending returns ids above it, descending ids
        // below it. An id of 0 or less adds no filter.
        String queryStringDocument = (isDocumentIdPresent) ? " and " + "local_id" + ((ascendingSortOrder) ? " > " : " < ") + documentId : "";
        String sortCondition = " order by " + "created_date" + ((ascendingSortOrder) ? " ASC " : " DESC ");
        // A limit of -1 means no limit in SQLite.
        String limitCondition = " limit " + remainingDocCount;
        // Keyed by local id with insertion order kept, so base rows stay in query order and
        // appended edit rows follow them.
        LinkedHashMap<Integer, DocumentEntity> documentList = new LinkedHashMap<>();

        // retrieve from document_base table first.
        InkSpaceSyncDBHelper dbSyncHelper = InkSpaceSyncDBHelper.getInstance((context));
        if (dbSyncHelper.initDB()) {
            Cursor cursor = dbSyncHelper.getDB()
                    .rawQuery("select *" +
                            " from " + "document_base" + queryStringUser +
                            " and " + "delete_status" + " = " + 0 +
                            " " + queryStringDocument + sortCondition + limitCondition, userArgs);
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
                    // An edit row for a document already read from base overlays that entry
                    // instead of adding a second one.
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

                        documentEntityFromMap.setResolveConflict(documentEntity.getResolveConflict());
                    } else {
                        // Edit rows with no base entry are appended after all base rows, so the
                        // combined list is not strictly ordered by created_date.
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
        // Writes a server document into document_base when isBase is true, or document_conflict
        // otherwise, updating the row with this local id or inserting one. With a payload, server
        // fields are mapped onto local columns; without one, only user id, local id and any delete
        // marking are written, and a newly inserted row gets document type 2. On the conflict path
        // with a payload, server properties go to document_property_conflict too. Returns whether
        // a row was written.
        ContentValues values = new ContentValues();
        values.put("user_id", UserDao.getInstance(CloudInkSpace
                .getCloudInkSpaceContext()).getUserId());
        values.put("local_id", localId);

        DocumentEntity documentEntity = null;
        if (document != null) {
            try {
                // getDocument merges base and edit rows; its entity supplies fallbacks for name
                // and preview status.
                documentEntity = getDocument(localId);
            } catch (CloudError ce) {
                if (ce.getErrorCode() == 4000) {
                    // Do nothing
                } else {
                    throw ce;
                }
            }

            String baseDocName = "";
            try {
                // The stored base name is the first fallback when the server sends an empty name.
                baseDocName = getBaseDocumentName(localId);
            } catch (CloudError ce) {
                if (ce.getErrorCode() == 4000) {
                    // this is new base document fetched from server
                } else {
                    throw ce;
                }
            }

            values.put("server_id", document.serverId);
            // Example: empty server name with a stored base name keeps the base name; with no base
            // row the merged entity's name is used; with neither, the name column is left out.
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
            // Example: server type 1 becomes local type 0, server type 2 becomes local type 1, and
            // any other server type becomes local type 2.
            if (document.type == 1) {
                documentType = (short) 0;
            } else if (document.type == 2) {
                documentType = (short) 1;
            } else {
                documentType = (short) 2;
            }
            values.put("document_type", documentType);
            // An empty preview status keeps the local one when a local document exists; otherwise
            // the column is left out.
            if (document.previewImageStatus.length() > 0) {
                values.put("preview_image_status", document.previewImageStatus);
            } else if (documentEntity != null) {
                values.put("preview_image_status", documentEntity.getPreviewImageStatus());
            }
            // Update the document update date , document property update date
            values.put("document_update_date", document.documentUpdateDate);
            values.put("document_property_update_date", document.propertyUpdateDate);
            // The written row is always marked SYNCED.
            values.put("sync_status", InkSpaceFileManager
                    .SyncStatus.SYNCED.ordinal());
            // Update the file path
            values.put("file_path", document.contentUrl);
            values.put("file_size", document.contentFileSize);
            // Delete status follows the payload; markAsDeleted below can override it to 1.
            values.put("delete_status", (document.isDeleted) ? 1 : 0);
        }
        // NOTE : Since both BASE & CONFLICT document tables having deletion marking
        // column we need to update the marking as deleted.
        if (markAsDeleted) {
            values.put("delete_status", 1);
        }

        SQLiteDatabase database = inkSpaceSyncDBHelper.getDB();
        Cursor cursor = database.query((isBase) ? "document_base" :
                        "document_conflict", new String[]{"COUNT(*)"},
                "local_id = ?", new String[]{String.valueOf(localId)},
                null, null, null);
        // COUNT(*) returns one row, so a non-zero count decides update versus insert.
        boolean exists = cursor.moveToFirst() && cursor.getInt(0) > 0;
        InkSpaceDBHelper.closeCursor(cursor);

        int result = -1;
        if (exists) {
            result = inkSpaceSyncDBHelper.getDB().update((isBase) ? "document_base" : "document_conflict",
                    values,
                    "local_id = ?",
                    new String[]{String.valueOf(localId)});
        } else {
            // since this may be new document
            if (document == null) {
                // Only a row inserted without a payload gets type 2; an existing row keeps its
                // type.
                values.put("document_type", (short) 2);
            }
            result = (int) inkSpaceSyncDBHelper.getDB().insert((isBase) ? "document_base" :
                    "document_conflict", "", values);
        }

        // update property level changes for the conflict document
        if (!isBase && document != null) {
            // isBase is false here, so the properties go to document_property_conflict.
            updatePropertyLevelChangesFromServer(inkSpaceSyncDBHelper, document, localId, isBase);
        }
        // Row count on update, row id on insert; both are positive on success.
        return result > 0;
    }

    /**
     * Method used to insert unique document ids to db
     */
    public void insertUniqueDocumentId(SQLiteDatabase database, ContentValues values)
            throws CloudError {
        // insert returns -1 on failure; anything not positive raises INTERNAL_ERROR.
        long result = database.insert("document_ids", "",
                values);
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
        // Opens the helper before reading; returns an empty list when the document has no base
        // properties.
        if (!syncDBHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        List<MetaDataEntity> metaDataItems = null;
        Cursor mSearchResult = syncDBHelper.getDB().rawQuery(
                "SELECT * FROM document_property_base WHERE document_id = ?",
                new String[]{String.valueOf(documentId)});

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
     * Reads without calling initDB, so the helper must already be open; returns an empty list when
     * there are no conflict properties.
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
     * Clears all conflict markers of the document in the base tables and removes its conflict
     * records, then force-deletes the edit copy through the edit database whatever edits it holds.
     * The base writes run in the caller's sync transaction, while the edit-side delete runs
     * outside it.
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
        // values now holds both conflict_status and document_conflict_status, both 0.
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
        // Skipped without error if the edit database cannot be opened.
        if (dbHelper1.initDB()) {
            result = deleteEditedDocumentReferencesForceFully(dbHelper1,
                    documentEntity.getLocalId());
            InkLog.i("InkSpace-DocumentDao", "Deleted #" + result + " records from " +
                    "DOCUMENT edit table.");
        }
    }

    /**
     * Resolves a conflict by taking the conflict-table version. If that version is deleted, the
     * document is cleared from conflict, edit and base records and action 4 is reported. Otherwise
     * document_base is upserted from the conflict row and its properties replaced, pages are
     * resolved through PageDao by document class, notifications are built for locally edited
     * pages, conflict and edit records are removed, deleted base pages and elements are restored
     * and pages renumbered. With syncAfter, the document is then handed to
     * syncDocumentAfterResolveConflict.
     */
    public void manageConflictWithServerVersion(InkSpaceSyncDBHelper dbHelper,
                                                ConflictedInkSpaceDocument conflictedDocument,
                                                boolean syncAfter,
                                                NotificationData.Document notifyDocument)
            throws CloudError {

        // Falls back to the base row when no conflict row exists.
        DocumentEntity documentConflictedEntity = getConflictedDocument(conflictedDocument.getId());
        try {
            // user checked deletion so we should delete the conflict table entity from
            // base along with base's and conflict children records
            if (documentConflictedEntity.getDeleteStatus() == 1) {
                // Conflict flags and records go first, then the forced edit delete inside
                // resolveConflictOnDocument, and finally the base cascade; the early return skips
                // syncAfter.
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
                return;
            }

            // Read before the base row is overwritten below, so its dates can be compared with the
            // conflict version afterwards.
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
                // Same edit_status rule as elsewhere: all flags 0 and SYNCED give 0, anything else
                // 1.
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
            values.put("local_property_edit_date", System.currentTimeMillis());
            values.put("local_child_edit_date", System.currentTimeMillis());

            // Check if this document exists in the base table or not.
            // If exist update the record else insert the same as a new record
            String[] whereArgs = new String[1];
            whereArgs[0] = String
                    .valueOf(documentConflictedEntity.getLocalId());

            // Upsert by local id, as in copyDocumentFromConflictToBaseTable.
            int result = dbHelper.getDB().update(
                    "document_base", values,
                    "local_id = ? ", whereArgs);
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
                // Each conflict property is written back to document_property_base under the same
                // id; a failed insert aborts with INTERNAL_ERROR.
                ContentValues transportValues = new ContentValues();
                transportValues.put("document_id",
                        documentConflictedEntity.getLocalId());
                transportValues.put("property", metadata.getProperty());
                transportValues.put("value", metadata.getValue());

                long metaId = dbHelper.getDB().insert(
                        "document_property_base", "", transportValues);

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

            // Details are flagged when either conflict date is newer than the old base date, or
            // when the edit row changed after the old base local edit date.
            // isDocumentHaveLocalEdits reads the edit row, so this must run before
            // resolveConflictOnDocument deletes it.
            if (documentConflictedEntity.getDocumentUpdateDate() > baseDocumentEntity.getDocumentUpdateDate() ||
                    documentConflictedEntity.getDocumentPropertyUpdateDate() > baseDocumentEntity.getDocumentPropertyUpdateDate() ||
                    isDocumentHaveLocalEdits(baseDocumentEntity.getLocalId(), baseDocumentEntity.getLocalEditDate())) {
                // Example: conflict document date 700 against old base 600 flags details even with
                // no local edits.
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
                // Page documents resolve every page that has a conflict row; each page's
                // notification is added to the document's.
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
                // Canvas documents resolve only the page named by page_id, and only if it has a
                // conflict row.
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

            // The edited pages were read before resolveConflictOnDocument force-deletes the edit
            // pages, so they can still be reported.
            for (PageEntity page : pageEntities) {
                NotificationData.Page notifyPage = new NotificationData.Page();
                notifyPage.setPageId(page.getLocalId());
                // Example: an edited page with server id 77 and delete status 1 gets action 2;
                // with delete status 0 it gets action 1; a page with server id -1 gets action 5.
                if (page.getServerId() != -1 && page.getDeleteStatus() == 1) {
                    notifyPage.setAction((byte) 2);
                } else if (page.getServerId() != -1) {
                    notifyPage.setAction((byte) 1);
                    // A non-empty preview path counts as a details change; the path must not be
                    // null.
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
            whereArgs1[0] = String.valueOf(documentConflictedEntity.getLocalId());
            // Base pages of this document marked deleted but holding a server id other than -1 are
            // restored to delete_status 0 with their edit flags cleared; the same follows for
            // elements.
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
            String defaultOrderBy = "server_id";

            // Page indexing as in copyDocumentFromConflictToBaseTable: ascending server_id,
            // starting at 1.
            Cursor documentPagesCursor = dbHelper.getDB().query("page_base",
                    new String[]{"local_id"},
                    "document_id = ?",
                    selectionArgs, null, null,
                    defaultOrderBy);

            if (documentPagesCursor.moveToFirst()) {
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
            throw ce;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }

        // Reached only after a non-deleted resolution; an error above skips it.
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
        // Loads the listed documents, base rows first, then edit rows. Unlike the paged
        // getDocumentList, an edit row replaces the base entity whole instead of overlaying
        // fields. Ids found in neither table are simply absent from the result.
        List<DocumentEntity> documentList;
        Map<Integer, DocumentEntity> documentMap = new LinkedHashMap<>();
        String arguments = "";
        // Example: ids 3, 7 and 9 build the text 3,7,9 for the IN clause.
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
                    // put on an existing key replaces the value but keeps its original position in
                    // the LinkedHashMap.
                    documentMap.put(document.getLocalId(), document);
                } while (cursor.moveToNext());
                InkSpaceDBHelper.closeCursor(cursor);
            }
            InkSpaceDBHelper.closeCursor(cursor);
        } else {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        // Order is base rows as returned, then edit-only rows; no sort clause is used.
        documentList = new ArrayList<>(documentMap.values());
        return documentList;
    }

}
