package com.renreria.zushi.helpers;

import android.content.ContentValues;
import android.database.Cursor;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.DownloadSyncManager;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.DocumentDao;
import com.renreria.zushi.dao.ElementDao;
import com.renreria.zushi.dao.NotificationDao;
import com.renreria.zushi.dao.PageDao;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.ui.Logout;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseDownloadSyncResponse {

    private static final String TAG = "ParseDownloadSyncResponse";

    /**
     * Page indices gathered through putIndex during one processDocument run. processDocument
     * clears the list on entry and again before every return, so maxTemporaryIndex only sees
     * indices from the current document.
     */
    private static ArrayList<Integer> mTempPageIndicesList = new ArrayList<Integer>();
    /**
     * Local ids gathered through documentAdded. resetDocumentCount clears this list together with
     * the other three document lists.
     */
    private static ArrayList<Integer> DOCUMENTS_ADDED = new ArrayList<Integer>();
    /**
     * Documents whose server changes were applied without conflict.
     * processDocumentDownloadResponse turns them into update rows under a single notification id.
     */
    private static ArrayList<NotificationData.Document> DOCUMENTS_UPDATED = new ArrayList<NotificationData.Document>();
    /**
     * Local ids gathered through documentDeleted. resetDocumentCount clears this list with the
     * others.
     */
    private static ArrayList<Integer> DOCUMENTS_DELETED = new ArrayList<Integer>();
    /**
     * Documents whose incoming changes clashed with local edits. addDocumentToNotificationTable
     * writes them as conflict rows, including their page rows.
     */
    private static ArrayList<NotificationData.Document> DOCUMENTS_CONFLICTED = new ArrayList<NotificationData.Document>();
    /**
     * Queue of {"table": CONFLICT_TYPE ordinal, "localId": id} objects. It is replaced by an empty
     * array at the start of each download response and read after all documents are applied, to
     * set conflict_status to 1 on matching edit DB rows.
     */
    private static JSONArray mUpdateConflictStatusListJSON = new JSONArray();
    /**
     * Download entries held back because their document was in SYNCING state. Each entry keeps
     * local id, version, update date and the raw document JSON. The array is reset per download
     * response and written to download_cache_temp only when the run commits.
     */
    private static JSONArray mTemporaryDonloadResponses = new JSONArray();

    public static void documentAdded(Integer documentId) {
        ParseDownloadSyncResponse.DOCUMENTS_ADDED.add(documentId);
    }

    /**
     * A document id of -1 keeps the entry out of the list, so such a document never gets a
     * notification row.
     */
    public static void documentUpdated(NotificationData.Document document) {
        if(document.getDocumentId() != -1) {
            ParseDownloadSyncResponse.DOCUMENTS_UPDATED.add(document);
        }
    }

    /**
     * Uses the same -1 filter as documentUpdated. Entries that pass are written as conflict rows
     * with their page rows.
     */
    public static void documentConflicted(NotificationData.Document document) {
        if(document.getDocumentId() != -1) {
            ParseDownloadSyncResponse.DOCUMENTS_CONFLICTED.add(document);
        }
    }

    public static void documentDeleted(Integer documentId) {
        ParseDownloadSyncResponse.DOCUMENTS_DELETED.add(documentId);
    }

    /**
     * Called at the start of processDocument and before each of its returns, so index state never
     * outlives one document.
     */
    public static void clearPageIndices() {
        mTempPageIndicesList.clear();
    }

    public static void putIndex(int nPageIndex) {
        mTempPageIndicesList.add(nPageIndex);
    }

    /**
     * Returns 0 when no index was put, otherwise the largest one. For example, with [3, 7, 5]
     * Collections.max yields 7, and with only [-2] the single-element branch returns -2.
     */
    public static int maxTemporaryIndex() {
        int maxIndex = 0;
        if(mTempPageIndicesList.size() > 1) {
            maxIndex = Collections.max(mTempPageIndicesList);
        } else if (mTempPageIndicesList.size() == 1) {
            maxIndex = mTempPageIndicesList.get(0);
        }

        return maxIndex;
    }

    /**
     * Download-sync entry point: no ProcessedData and isUploadSync false, so only the
     * server-driven branch of the full overload runs.
     */
    public static ParseUploadSyncResponse.UploadResponse processDocument(InkSpaceSyncDBHelper dbHelper, ParseUploadSyncResponse.DocumentEntitySync documentEntitySync) throws CloudError {
        return processDocument(dbHelper, documentEntitySync, null, false);
    }

    /**
     * Synchronized on the class, so runs do not interleave on the shared static lists. The upload
     * branch writes the server's reply over local rows. The download branch looks up the local
     * copy by server id. It returns early when the local copy is as new as the incoming one, or
     * when that document is mid-sync. Otherwise it inserts a new document or applies the update,
     * directly or as a conflict, and queues a notification entry. The returned UploadResponse
     * reports retry, page-update and delete flags.
     */
    public static synchronized ParseUploadSyncResponse.UploadResponse processDocument(InkSpaceSyncDBHelper dbHelper, ParseUploadSyncResponse.DocumentEntitySync documentEntitySync, UploadSyncManager.ProcessedData data, boolean isUploadSync) throws CloudError {

        // Clears leftovers from a previous run that may have left indices behind, for example one
        // that threw past a clear.
        clearPageIndices();

        if (isUploadSync) {
            ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();
            processUploadResponse(dbHelper, documentEntitySync, data, uploadResponse);

            clearPageIndices();
            return uploadResponse;
        } else {
            InkLog.i(TAG, "Processing Sync For : " + documentEntitySync.name);

            DocumentEntity documentEntity = null;
            ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();
            try {
                DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                // When no local row has this server id, this throws a CloudError with code 4000,
                // which the catch below absorbs. documentEntity then stays null and the insert
                // branch runs.
                documentEntity = documentDao.getDocumentWithServerId(documentEntitySync.serverId);

                InkLog.i(TAG, "| Sync Status : " + documentEntity.getSyncStatus());
                InkLog.i(TAG, "| Update Date : " + documentEntity.getModifiedDate());
                InkLog.i(TAG, "| Incoming Date : " + documentEntitySync.updateDate);

                // Dates are compared as numbers. With local 1500 and incoming 1500 the document is
                // skipped, while incoming 1600 goes on to be applied.
                if(documentEntity.getModifiedDate() >= documentEntitySync.updateDate) {
                    // Files downloaded for this response are removed because the skip path never
                    // uses them.
                    deleteTempDownloadedFiles(documentEntitySync);

                    InkLog.i(TAG, "Document details are up to date. Skipping Sync for this Document.");

                    uploadResponse.setNeedToRetry(false);

                    clearPageIndices();
                    return uploadResponse;
                }

                // A document being uploaded at this moment is not overwritten. Its response is
                // queued and, once the run commits, stored in download_cache_temp, from where
                // processTemporaryDownloadedDocument can replay it.
                InkSpaceFileManager.SyncStatus syncStatus = documentDao.getDocumentSyncStatus(documentEntity.getLocalId());
                if(syncStatus == InkSpaceFileManager.SyncStatus.SYNCING) {
                    InkLog.i(TAG, "This document is being synced. Skipping Sync for this Document.");
                    addToTemporaryDownloadResponseList(documentEntity.getLocalId(), documentEntitySync.version, documentEntitySync.updateDate, documentEntitySync.documentJson);

                    uploadResponse.setNeedToRetry(false);

                    clearPageIndices();
                    return uploadResponse;
                }

            } catch (CloudError cloudError) {
                // 4000: document does not exist locally
                if(cloudError.getErrorCode() != 4000) {
                    // Any CloudError other than 4000 is rethrown after clearing indices, and
                    // processDocumentDownloadResponse rolls back the whole sync transaction in
                    // that case.
                    clearPageIndices();
                    throw cloudError;
                }
            }

            InkLog.i(TAG, "Processing DB updates for: " + documentEntitySync.name);

            NotificationData.Document documentEdited = new NotificationData.Document();
            // Null here only when lookup failed with 4000, so the server document is inserted. It
            // is queued for notification unless insertDocumentFromServer left its id at -1.
            if (documentEntity == null) {
                DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).insertDocumentFromServer(dbHelper, documentEntitySync, documentEdited);
                documentUpdated(documentEdited);
            } else {
                // For a locally deleted document, nothing is written and no notification is
                // queued. The default UploadResponse created above is returned.
                if(documentEntity.getDeleteStatus() == 1) {
                    InkLog.i(TAG, "Document deleted Locally. Skipping further operations on same document");
                } else {
                    documentEdited.setDocumentId(documentEntity.getLocalId());
                    // Action 1 makes addDocumentToNotificationTable also write a row per page of
                    // this document.
                    documentEdited.setAction((byte) 1);

                    // Own edits cover content or property edits on the document itself. Edits on
                    // its pages or elements are tracked separately by getDocumentChildEditStatus.
                    boolean isLocalChanges = documentEntity.getEditStatus() == 1 || documentEntity.getDocumentPropertyEditStatus() == 1;
                    boolean isConflicting;
                    // A stored conflict stays a conflict. A document with no own or child edits
                    // cannot conflict. Only mixed cases ask checkIsDocumentConflicted to compare
                    // the incoming and local versions.
                    if (documentEntity.getConflictStatus() == 1) {
                        isConflicting = true;
                    } else if (!isLocalChanges && documentEntity.getDocumentChildEditStatus() != 1) {
                        isConflicting = false;
                    } else {
                        isConflicting = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).checkIsDocumentConflicted(documentEntitySync, documentEntity).isConflicted();
                    }

                    // The flag is 1 when either server date is newer. For example, server
                    // documentUpdateDate 200 against local 150 gives 1, even when property dates
                    // are equal.
                    if(documentEntitySync.documentUpdateDate > documentEntity.getDocumentUpdateDate() || documentEntitySync.propertyUpdateDate > documentEntity.getDocumentPropertyUpdateDate()) {
                        documentEdited.setDocumentDetailsUpdate((byte) 1);
                    } else {
                        documentEdited.setDocumentDetailsUpdate((byte) 0);
                    }

                    // The plain update needs no conflict, no own edits and no child edits. The
                    // conflicted-update call also handles documents with local edits but no
                    // conflict, receiving isConflicting as false.
                    if (!isConflicting && !isLocalChanges && documentEntity.getDocumentChildEditStatus() != 1) {
                        uploadResponse = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateDocumentFromServer(dbHelper, documentEntitySync, documentEntity, documentEdited);
                    } else {
                        uploadResponse = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateConflictedDocumentFromServer(dbHelper, documentEntitySync, documentEntity, documentEdited, isConflicting);
                    }

                    // documentEntity still holds the dates read before the update, so these
                    // comparisons tell whether the server moved ahead. The document is queued only
                    // then, or when the update reports changed pages or a deletion.
                    if (documentEntity.getDocumentUpdateDate() < documentEntitySync.documentUpdateDate || documentEntity.getDocumentPropertyUpdateDate() < documentEntitySync.propertyUpdateDate || uploadResponse.isAnyPagesUpdated() || uploadResponse.isDocumentDeleted()) {
                        if(isConflicting) {
                            // Marks the sync DB row now and queues the same local id so the edit
                            // DB "document" table gets conflict_status after all documents are
                            // applied.
                            setDocumentConflictStatus(dbHelper, documentEntity.getLocalId(), uploadResponse.isDocumentLevelConflict());
                            documentConflicted(documentEdited);
                        } else {
                            documentUpdated(documentEdited);
                        }
                    }
                }
            }

            clearPageIndices();
            return uploadResponse;
        }
    }

    /**
     * Sets conflict_status to 1 on the sync DB document_base row. document_conflict_status is 1
     * for a document-level conflict and 0 otherwise. It then queues the id so
     * processDocumentDownloadResponse marks the edit DB "document" row in its second transaction.
     */
    private static void setDocumentConflictStatus(InkSpaceSyncDBHelper dbHelper, int localId, boolean isDocumentConflict) {

        ContentValues values = new ContentValues();
        values.put("conflict_status", (short) 1);
        values.put("document_conflict_status", isDocumentConflict ? (short) 1: (short) 0);

        dbHelper.getDB().update("document_base", values, "local_id = ?", new String[]{String.valueOf(localId)});

        addToUpdateConflictStatusList(CONFLICT_TYPE.DOCUMENT, localId);
    }

    /**
     * Writes an upload reply back to the edit DB. The document row gets server id, optional name,
     * versions and dates. Each returned page and element is updated or deleted in its edited or
     * base table. After that the document values are copied to the base table, conflicts cleared
     * on force upload, and a notification created when the server renamed the document. A reply
     * with isDeleted set changes nothing.
     */
    private static void processUploadResponse(InkSpaceSyncDBHelper dbHelper, ParseUploadSyncResponse.DocumentEntitySync documentEntitySync, UploadSyncManager.ProcessedData data, ParseUploadSyncResponse.UploadResponse uploadResponse) throws CloudError {

        InkLog.i(TAG, "Processing Upload Response");

        // Document Entity
        DocumentEntity documentEntity = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getDocumentEdited(data.getDocumentId());

        NotificationData.Document documentEdited = null;
        if (!documentEntitySync.isDeleted) {

            InkSpaceDBHelper inkSpaceDBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            // Fails the whole upload processing with INTERNAL_ERROR when the edit DB cannot be
            // opened, before any row is written.
            if(!inkSpaceDBHelper.initDB()) {
                throw CloudError.INTERNAL_ERROR;
            }

            ContentValues values = new ContentValues();
            values.put("server_id", documentEntitySync.serverId);
            // The server's name is taken only when the local document is not being edited (edit
            // status other than 1), so a pending local rename is kept.
            if(documentEntity.getEditStatus() != 1) {
                if(documentEntitySync.name != null && documentEntitySync.name.length() > 0) {
                    values.put("name", documentEntitySync.name);

                    try {
                        String documentName = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getEditedDocumentName(data.getDocumentId());
                        String strBaseDocumentName = "";
                        try {
                            strBaseDocumentName = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getBaseDocumentName(data.getDocumentId());
                        } catch (CloudError cloudError) {}

                        // A notification is raised only when the server name differs from both the
                        // base and the edited name. For example, base "A", edited "A" and server
                        // "B" notifies. If the base lookup fails, strBaseDocumentName stays empty,
                        // which differs from any non-empty server name, so the edited name alone
                        // decides.
                        if(!strBaseDocumentName.equals(documentEntitySync.name) && !documentName.equals(documentEntitySync.name)) {
                            documentEdited = new NotificationData.Document();
                            documentEdited.setDocumentId(documentEntity.getLocalId());
                            documentEdited.setAction((byte) 1);
                            documentEdited.setDocumentDetailsUpdate((byte) 1);
                        }
                    } catch (CloudError cloudError) {
                        if(cloudError.getErrorCode() != 4000) {
                            throw cloudError;
                        }
                    }
                }
            }

            // False only for a forced page upload. In that case the document's version, created
            // date and update dates are left as they are, and only the server id, name and status
            // fields change.
            boolean isUpdateCurrentVersionRequired = !(data.getType() == UploadSyncManager.SYNC_TYPE.PAGE && data.isForceUploadRequest());
            if(isUpdateCurrentVersionRequired) {
                values.put("version", documentEntitySync.version);
                values.put("created_date", documentEntitySync.createDate);
                values.put("last_modified_date", documentEntitySync.updateDate);
                values.put("document_update_date", documentEntitySync.documentUpdateDate);
                values.put("document_property_update_date", documentEntitySync.propertyUpdateDate);
            }
            boolean isEdited = (documentEntity.getEditStatus() == 1 || documentEntity.getDocumentPropertyEditStatus() == 1 || documentEntity.getDocumentChildEditStatus() == 1);
            // Any remaining own, property or child edit keeps the document NOT_SYNCED. Only a
            // document with none of them becomes SYNCED.
            values.put("sync_status", isEdited ? InkSpaceFileManager.SyncStatus.NOT_SYNCED.ordinal() : InkSpaceFileManager.SyncStatus.SYNCED.ordinal());
            if(data.getType() == UploadSyncManager.SYNC_TYPE.DOCUMENT && (data.isForceUploadRequest() || data.getAPIAction() == UploadSyncManager.ProcessedData.API_ACTION.SAVE_AS_NEW)) { // Clear conflict status on force upload or save as new
                // Boolean.FALSE ? 1 : 0 evaluates to 0, so resolve_conflict is written as 0 for a
                // document-level force upload or save-as-new.
                values.put("resolve_conflict", Boolean.FALSE ? 1 : 0);
            }

            // A file-updated status of 0 empties file_size and file_path and deletes the local
            // file named by the old path.
            if (documentEntity.getFileUpdatedStatus() == 0) {
                values.put("file_size", 0);
                values.put("file_path", "");
                Utilities.deleteFile(documentEntity.getFilePath());
            }

            DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            documentDao.updateDocument(inkSpaceDBHelper, data.getDocumentId(), values);
            // PageEntity
            for (ParseUploadSyncResponse.PageEntitySync pageEntitySync : documentEntitySync.pageEntitySyncList) {

                // Skip pages without local id on save-as-new page sync, and untouched pages on force upload
                if ((data.getAPIAction() == UploadSyncManager.ProcessedData.API_ACTION.SAVE_AS_NEW && data.getType() == UploadSyncManager.SYNC_TYPE.PAGE && pageEntitySync.localId == 0)
                        || (data.isForceUploadRequest() && (pageEntitySync.action == 0 && pageEntitySync.childAction == 0))) {
                    continue;
                }

                // has edit status else base
                PageEntity pageEntity = null;
                boolean isBaseTable = false;
                // A local id of -1 means the page is found by server id. Otherwise the edited
                // table is tried first, and a CloudError with code 4001 falls back to the base
                // table, with isBaseTable true so the later update goes there too.
                if (pageEntitySync.localId != -1) {
                    try {
                        pageEntity = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPageEdited(pageEntitySync.localId);
                    } catch (CloudError error) {
                        if(error.getErrorCode() != 4001) {
                            throw error;
                        }
                        pageEntity = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getBasePage(pageEntitySync.localId, dbHelper);
                        isBaseTable = true;
                    }
                } else {
                    pageEntity = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPageWithServerId(pageEntitySync.serverId);
                }

                // A deleted page is removed from both the edited and the base tables, by the local
                // id of whichever row was found.
                if (pageEntitySync.isDeleted) {
                    PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    pageDao.deletePage(pageEntity.getLocalId());
                    pageDao.deletePageBase(pageEntity.getLocalId());
                } else {
                    values = new ContentValues();
                    values.put("server_id", pageEntitySync.serverId);
                    values.put("version", pageEntitySync.version);
                    values.put("last_modified_date", pageEntitySync.updateDate);
                    values.put("created_date", pageEntitySync.createDate);
                    values.put("page_update_date", pageEntitySync.pageUpdateDate);
                    values.put("page_property_update_date", pageEntitySync.propertyUpdateDate);
                    // The page stays NOT_SYNCED while it or its properties or children still carry
                    // edits.
                    boolean isPageEdited = (pageEntity.getEditStatus() == 1 || pageEntity.getPagePropertyEditStatus() == 1 || pageEntity.getPageChildEditStatus() == 1);
                    values.put("sync_status", isPageEdited ? InkSpaceFileManager.SyncStatus.NOT_SYNCED.ordinal() : InkSpaceFileManager.SyncStatus.SYNCED.ordinal());
                    // As at the document level, resolve_conflict is written as 0, here only for
                    // page-type force upload or save-as-new.
                    if(data.getType() == UploadSyncManager.SYNC_TYPE.PAGE && (data.isForceUploadRequest() || data.getAPIAction() == UploadSyncManager.ProcessedData.API_ACTION.SAVE_AS_NEW)) { // Clear conflict status on force upload or save as new
                        values.put("resolve_conflict", Boolean.FALSE ? 1 : 0);
                    }

                    PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    // For a document-level create, save-as-new or force upload, the server's page
                    // index is taken as is. Otherwise the index moves only when the local one is
                    // larger. For example, local 5 and server 3 first close the gap at 5 with
                    // updatePageIndexOnDelete, then store the index
                    // generatePageIndexForServerVersion derives from 3. Local 2 with server 3
                    // leaves page_index unwritten.
                    if((data.getType() == UploadSyncManager.SYNC_TYPE.DOCUMENT) && (data.getAPIAction() == UploadSyncManager.ProcessedData.API_ACTION.SAVE_AS_NEW || data.isForceUploadRequest() || data.getAPIAction() == UploadSyncManager.ProcessedData.API_ACTION.CREATE)) {
                        values.put("page_index", pageEntitySync.pageIndex);
                    } else {
                        if(pageEntity.getPageIndex() > pageEntitySync.pageIndex) {

                            pageDao.updatePageIndexOnDelete(null, data.getDocumentId(), pageEntity.getPageIndex());

                            values.put("page_index", pageDao.generatePageIndexForServerVersion(null, data.getDocumentId(), pageEntitySync.pageIndex));
                        }
                    }

                    // isBaseTable picks the edited or the base page table for this write. The
                    // element loop below reuses the same variable and sets it again in every
                    // branch.
                    if(!isBaseTable) {
                        pageDao.updatePage(inkSpaceDBHelper, values, pageEntity.getLocalId());
                    } else {
                        pageDao.updateBasePage(values, pageEntity.getLocalId(), dbHelper);
                    }
                }

                for (ParseUploadSyncResponse.ElementEntitySync elementEntitySync : pageEntitySync.elementEntitySyncList) {
                    // During a force upload, elements whose action is 0 are passed over like
                    // untouched pages.
                    if ((data.isForceUploadRequest() && (elementEntitySync.action == 0))) {
                        continue;
                    }

                    ElementEntity elementEntity = null;
                    // Elements use 0 as the "no local id" marker and are then found by server id.
                    // A CloudError with code 4002 from the edited table falls back to the base
                    // element table.
                    if (elementEntitySync.localId != 0) {
                        try {
                            elementEntity = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getElementEdited(elementEntitySync.localId);
                            isBaseTable = false;
                        } catch (CloudError error) {
                            if(error.getErrorCode() != 4002) {
                                throw error;
                            }
                            elementEntity = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getBaseElement(elementEntitySync.localId, dbHelper);
                            isBaseTable = true;
                        }
                    } else {
                        elementEntity = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getElementWithServerId(elementEntitySync.serverId);
                        isBaseTable = false;
                    }

                    // Deleted elements are removed from both the edited and base element tables.
                    if (elementEntitySync.isDeleted) {
                        ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                        elementDao.deleteElement(elementEntity.getLocalId());
                        elementDao.deleteElementBase(elementEntity.getLocalId());
                    } else {
                        values = new ContentValues();
                        values.put("server_id", elementEntitySync.serverId);
                        values.put("version", elementEntitySync.version);
                        values.put("last_modified_date", elementEntitySync.updateDate);
                        values.put("created_date", elementEntitySync.createDate);
                        // Elements use only their own edit status, so an edited element stays
                        // NOT_SYNCED.
                        values.put("sync_status", (elementEntity.getEditStatus() == 1) ? InkSpaceFileManager.SyncStatus.NOT_SYNCED.ordinal() : InkSpaceFileManager.SyncStatus.SYNCED.ordinal());

                        // A file-updated status of 0 empties data_path and file_size and removes
                        // the file at the old data path.
                        if (elementEntity.getFileUpdatedStatus() == 0) {
                            values.put("file_size", 0);
                            values.put("data_path", "");
                            Utilities.deleteFile(elementEntity.getDataPath());
                        }

                        ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                        if(!isBaseTable) {
                            elementDao.updateElement(inkSpaceDBHelper, values, elementEntity.getLocalId());
                        } else {
                            elementDao.updateBaseElement(values, elementEntity.getLocalId(), dbHelper);
                        }
                    }
                }
            }

            // Runs after every document, page and element row is written. It receives the same
            // flag that decided whether the document's version and dates were written above.
            documentDao.copyValuesFromMainToBaseTable(documentEntitySync, dbHelper, isUpdateCurrentVersionRequired);

            // Only force uploads trigger conflict resolution: the document through its server id,
            // a page through its page id. Both then call syncDocumentAfterResolveConflict for the
            // document.
            switch (data.getType()) {
                case DOCUMENT:
                    if (data.isForceUploadRequest()) {
                        documentDao.resolveConflictOnDocument(documentEntitySync.serverId, dbHelper);
                        DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocumentAfterResolveConflict(data.getDocumentId());
                    }
                    break;
                case PAGE:
                    if (data.isForceUploadRequest()) {
                        PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).resolveConflictOnPageSync(dbHelper, data.getPageId());
                        DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocumentAfterResolveConflict(data.getDocumentId());
                    }
                    break;
                default:
                    break;
            }

            // Set only by the rename check above. The single document becomes an update row, and
            // its notification id is stored on the upload response.
            if(documentEdited != null) {
                ArrayList<NotificationData.Document> documentList = new ArrayList<NotificationData.Document>();
                documentList.add(documentEdited);
                uploadResponse.setNotificationId(addDocumentToNotificationTable(dbHelper, documentList, new ArrayList<NotificationData.Document>()));
            }
        }
    }

    /**
     * Applies one page of a download sync response and returns its has_next_page flag. It works in
     * two phases. First, documents are parsed under GLOBAL_EDIT_LOCK, dropping those that are up to date
     * or currently syncing. Then they are applied under GLOBAL_EDIT_LOCK in a sync DB transaction,
     * with the edit DB transaction nested inside it. Any exception ends both transactions without
     * setTransactionSuccessful, so they roll back, and it is rethrown as a CloudError (anything
     * else becomes UNEXPECTED_ERROR). A false return can also mean nothing was committed.
     */
    public static boolean processDocumentDownloadResponse(int response_code, String responseBody, String userId) throws CloudError {

        // Returned as-is when the sync DB cannot be opened, so the caller may still request the
        // next page even though nothing was applied.
        boolean hasNextPage = false;

        // The same lock is taken again further down. Java monitors are reentrant, so the inner
        // synchronized does not block the thread already holding it.
        synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
        // Both per-run queues start empty, so conflict marks and held-back responses from an
        // earlier run are never applied twice.
        clearUpdateConflictStatusListJSON();
        clearTemporaryDownloadRresponseListJson();

        try {

            // Any status other than 200 becomes a CloudError built from the body. An
            // application-blocked or unauthorized code first removes the current session.
            if (response_code == 200) {
                JSONObject obj = new JSONObject(responseBody);
                JSONObject result = obj.getJSONObject("result");
                // An empty updateDate leaves the stored sync date unchanged. Replays from
                // processTemporaryDownloadedDocument build their response with "" for this reason.
                String updateDate = result.getString("updateDate");
                hasNextPage = result.getInt("has_next_page") == 1;
                JSONArray document_list = result.getJSONArray("list");

                ArrayList<ParseUploadSyncResponse.DocumentEntitySync> documentsForSync = new ArrayList<ParseUploadSyncResponse.DocumentEntitySync>();

                for (int i = 0; i < document_list.length(); i++) {
                    try {
                        // Authentication is checked before each document, so a logout during
                        // parsing stops the run with USER_LOGGED_OUT.
                        if (!UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isUserAuthenticated()) { // If user is not authenticated, stop document sync process
                            throw CloudError.USER_LOGGED_OUT;
                        }

                        String strDocumentName = "<NEW DOC>";
                        try {
                            // The id is read with optInt and widened to long, so a missing id
                            // becomes 0.
                            long serverDocumentId = document_list.getJSONObject(i).optInt("document_id", 0);
                            long serverModifiedDate = document_list.getJSONObject(i).optLong("update_date", 0);
                            DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                            DocumentEntity documentEntity = documentDao.getDocumentWithServerId(serverDocumentId);

                            InkLog.i(TAG, "| Sync Status : " + documentEntity.getSyncStatus());
                            InkLog.i(TAG, "| Update Date : " + documentEntity.getModifiedDate());
                            InkLog.i(TAG, "| Incoming Date : " + serverModifiedDate);

                            // Repeats processDocument's up-to-date check before parsing, so no
                            // DocumentEntitySync is built for documents that would be skipped
                            // anyway.
                            if(documentEntity.getModifiedDate() >= serverModifiedDate) {
                                InkLog.i(TAG, "Document details are up to date. Skipping [from parsing] Sync for this Document.");
                                continue;
                            }
                            InkSpaceFileManager.SyncStatus syncStatus = documentDao.getDocumentSyncStatus(documentEntity.getLocalId());
                            if(syncStatus == InkSpaceFileManager.SyncStatus.SYNCING) {
                                InkLog.i(TAG, "This document is being synced. Skipping [from parsing] Sync for this Document.");
                                int version = document_list.getJSONObject(i).optInt("version", 0);
                                // A mid-sync document is not parsed now. Its raw JSON is queued
                                // and stored in download_cache_temp after a successful commit.
                                addToTemporaryDownloadResponseList(documentEntity.getLocalId(), version, serverModifiedDate, document_list.getJSONObject(i));
                                continue;
                            }
                            strDocumentName = documentEntity.getDocumentName();
                        } catch (CloudError cloudError) {
                            // Code 4000 means no local copy. The document is parsed as new and
                            // logged under the placeholder name.
                            if(cloudError.getErrorCode() != 4000) {
                                throw cloudError;
                            } else {
                                InkLog.i(TAG, "This document is not in local db.");
                            }
                        }

                        InkLog.i(TAG, "Parsing document sync response for : " + strDocumentName);
                        ParseUploadSyncResponse.DocumentEntitySync documentEntitySync = new ParseUploadSyncResponse.DocumentEntitySync(document_list.getJSONObject(i), true);

                        documentsForSync.add(documentEntitySync);

                    } catch (CloudError e) {
                        InkLog.printStackTrace(e);
                        // CloudError codes 5001 and 150 abort the whole response. Any other
                        // CloudError or exception drops only the current document, and the loop
                        // goes on.
                        if (e.getErrorCode() == 5001 || e.getErrorCode() == 150) {
                            throw e;
                        } else {
                            InkLog.e(TAG, "One document download process failed. Ignoring one document !!!");
                        }
                    } catch (Exception e) {
                        InkLog.printStackTrace(e);
                    }
                }

                // Notification lists are cleared only after parsing, right before documents are
                // applied, so they hold entries from this run alone.
                resetDocumentCount(); // reset notification array lists

                synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
                    InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    if (dbHelper.initDB()) {

                        try {
                            // get writable and begin transaction
                            dbHelper.getDB().beginTransactionNonExclusive();
                            InkLog.i(TAG, "Beginning Transaction For Download Sync [#records " + documentsForSync.size()  + "]");

                            // Process each downloaded document
                            for (ParseUploadSyncResponse.DocumentEntitySync documentEntitySync : documentsForSync) {

                                // Authentication is checked again per document while applying,
                                // since the transaction is discarded on USER_LOGGED_OUT.
                                if (!UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isUserAuthenticated()) { // If user is not authenticated, stop document sync process
                                    throw CloudError.USER_LOGGED_OUT;
                                }
                                processDocument(dbHelper, documentEntitySync);
                            }

                            // Mark conflicted documents and pages in the edit DB

                            InkSpaceDBHelper inkspaceDBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                            // When the edit DB cannot be opened, this block is skipped, and the
                            // outer finally ends the sync transaction without marking it
                            // successful.
                            if(inkspaceDBHelper.initDB()) {

                                try {
                                    inkspaceDBHelper.getDB().beginTransactionNonExclusive();
                                    InkLog.i(TAG, "Beginning Transaction For Download Sync (EDIT DB)");

                                    // One ContentValues is shared by every update, since each
                                    // queued row only needs conflict_status set to 1.
                                    ContentValues values = new ContentValues();
                                    values.put("conflict_status", (short) 1);

                                    for(int i = 0; i < mUpdateConflictStatusListJSON.length(); i++) {

                                        JSONObject jsonObject = mUpdateConflictStatusListJSON.optJSONObject(i);

                                        if(jsonObject != null) {
                                            // The stored ordinal is mapped back to CONFLICT_TYPE.
                                            // A missing "table" key defaults to 0, which is
                                            // DOCUMENT, and any non-DOCUMENT value updates the
                                            // "page" table.
                                            CONFLICT_TYPE tableName = CONFLICT_TYPE.values()[jsonObject.optInt("table", 0)];

                                            if (tableName == CONFLICT_TYPE.DOCUMENT) {
                                                inkspaceDBHelper.getDB().update("document", values, "local_id = ?", new String[]{String.valueOf(jsonObject.optInt("localId", 0))});
                                            } else {
                                                inkspaceDBHelper.getDB().update("page", values, "local_id = ?", new String[]{String.valueOf(jsonObject.optInt("localId", 0))});
                                            }
                                        }
                                    }

                                    // Returning here lets both finally blocks end their
                                    // transactions without success, so the edit DB marks and all
                                    // sync DB writes are rolled back.
                                    if(DownloadSyncManager.getInstance().isInvalidUserSession()) {
                                        return false; // invalid user session, leave both transactions uncommitted
                                    }

                                    // commit only if the response belongs to the current user
                                    if(userId.equalsIgnoreCase(UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId())) {
                                        // The edit DB commits here, before the sync DB. An
                                        // exception from the later steps rolls back only the sync
                                        // DB transaction.
                                        inkspaceDBHelper.getDB().setTransactionSuccessful();
                                        inkspaceDBHelper.getDB().endTransaction();
                                        InkLog.i(TAG, "Setting Transaction Successful (EDIT DB)");

                                        // Held-back responses are written inside the still-open
                                        // sync DB transaction, so they are stored only if that
                                        // transaction commits.
                                        insertTemporaryDownloadDocumentsToDB(dbHelper); // Insert Temporary Download If Any

                                        // Store the server's update date when present
                                        if (!updateDate.equalsIgnoreCase("")) {
                                            UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateSyncDate(updateDate);
                                            InkLog.i(TAG, "Updating UpdateSyncDate : " + updateDate);
                                        }

                                        try {
                                            // A failure to record the last-update time is logged
                                            // and does not stop the commit.
                                            CloudBasePreference.setSharedPreference(CloudInkSpace.getCloudInkSpaceContext());
                                            CloudBasePreference.setPreference("inkpsace-last-update-date", System.currentTimeMillis()); // update the last updated_date also
                                        } catch (Exception e) {
                                            InkLog.printStackTrace(e);
                                        }

                                        // Commit notification

                                        int notificationId = -1;
                                        // A notification row is created only when something was
                                        // updated or conflicted. Otherwise -1 is passed to the
                                        // completion notification.
                                        if(ParseDownloadSyncResponse.DOCUMENTS_UPDATED.size() > 0 || ParseDownloadSyncResponse.DOCUMENTS_CONFLICTED.size() > 0) {
                                            notificationId = addDocumentToNotificationTable(dbHelper, ParseDownloadSyncResponse.DOCUMENTS_UPDATED, ParseDownloadSyncResponse.DOCUMENTS_CONFLICTED);
                                        }

                                        /* flush writes done by commit*/
                                        dbHelper.getDB().setTransactionSuccessful();
                                        dbHelper.getDB().endTransaction();
                                        InkLog.i(TAG, "Setting Transaction Successful");

                                        // Sent only after both databases have committed, so
                                        // listeners read the new rows.
                                        NotificationManager.getInstance().sendDownloadSyncCompletedNotification(notificationId);
                                        InkLog.i(TAG, "Sending Sync Completed Notification");
                                    } else {
                                        return false;
                                    }

                                } catch (Exception error) {
                                    InkLog.printStackTrace(error);
                                    // CloudErrors keep their identity. Any other exception, such
                                    // as a JSON or SQLite error, is replaced by UNEXPECTED_ERROR
                                    // after the stack trace is logged.
                                    if (error instanceof CloudError) {
                                        throw (CloudError)error;
                                    } else {
                                        throw CloudError.UNEXPECTED_ERROR;
                                    }
                                } finally {
                                    // end transaction
                                    InkLog.i(TAG, "Finalizing Sync Transaction (EDIT DB)");
                                    // inTransaction is true only when the commit path above was
                                    // not reached. Ending it here without success rolls the edit
                                    // DB changes back.
                                    if (inkspaceDBHelper.getDB().inTransaction()) {
                                        inkspaceDBHelper.getDB().endTransaction();
                                    }
                                }
                            }

                        } catch (Exception error) {
                            if (error instanceof CloudError) {
                                throw (CloudError)error;
                            } else {
                                throw CloudError.UNEXPECTED_ERROR;
                            }

                        } finally { // end transaction
                            InkLog.i(TAG, "Finalizing Sync Transaction");
                            // Same rule for the sync DB: any path that skipped
                            // setTransactionSuccessful ends here and is rolled back.
                            if (dbHelper.getDB().inTransaction()) {
                                dbHelper.getDB().endTransaction();
                            }
                        }
                    }
                }

            } else {

                // The error is built from the status code and body and always thrown after
                // logging, so the outer catch rethrows it unchanged.
                CloudError cloudError = Utilities.generateCloudError(response_code, responseBody);
                InkLog.e(TAG, "Download sync error : " + cloudError.getMessage());

                if(cloudError.getErrorCode() == CloudError.APPLICATION_BLOCKED.getErrorCode() || cloudError.getErrorCode() == CloudError.UN_AUTHORIZED_ACCESS.getErrorCode()) {
                    Logout.removeCurrentSession();
                }

                throw cloudError;
            }
        } catch (Exception error) {
            InkLog.printStackTrace(error);
            if (error instanceof CloudError) {
                throw (CloudError)error;
            } else {
                throw CloudError.UNEXPECTED_ERROR;
            }
        }
        }

        return hasNextPage;
    }

    /**
     * Deletes every cached response row for the given document id from the sync DB. A CloudError
     * is only logged, so callers cannot tell whether rows were removed.
     */
    public static void removeTemporaryDownloadedDocument(long documentId) {

        try {
            InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());

            if (dbHelper.initDB()) {
                dbHelper.getDB().delete("download_cache_temp", "document_id = ?", new String[] { String.valueOf(documentId) });
            }
        } catch (CloudError cloudError) {
            InkLog.printStackTrace(cloudError);
        }
    }

    // Clear UpdateConflict StatusList for future use
    private static void clearUpdateConflictStatusListJSON() {

        // A fresh array replaces the old one rather than removing entries one by one.
        mUpdateConflictStatusListJSON = new JSONArray();
    }

    private static void clearTemporaryDownloadRresponseListJson() {
        mTemporaryDonloadResponses = new JSONArray();
    }

    /**
     * Queues a conflict mark for the edit DB. The ordinal stored here is turned back into the enum
     * by CONFLICT_TYPE.values() when the marks are applied. A JSONException is logged and that
     * entry is lost.
     */
    public static void addToUpdateConflictStatusList(CONFLICT_TYPE conflictType, int localId) {

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("table", conflictType.ordinal());
            jsonObject.put("localId", localId);

            mUpdateConflictStatusListJSON.put(jsonObject);

        } catch (JSONException exception) {
            InkLog.printStackTrace(exception);
        }
    }

    /**
     * Used both by the parsing loop and by processDocument for mid-sync documents. The raw
     * document JSON is kept whole, so it can be replayed unchanged later.
     */
    private static void addToTemporaryDownloadResponseList(int documentId, int updateVersion, long updateDate, JSONObject downloadJson) {

        InkLog.i(TAG, "## Putting cached download sync response to List");

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("document_id", documentId);
            jsonObject.put("version", updateVersion);
            jsonObject.put("update_date", updateDate);
            jsonObject.put("download_json", downloadJson);

            mTemporaryDonloadResponses.put(jsonObject);

        } catch (JSONException exception) {
            InkLog.printStackTrace(exception);
        }
    }

    /**
     * Replays a cached response for one local document: it reads the first matching row of
     * download_cache_temp and wraps its JSON as a one-item response with an empty updateDate and
     * has_next_page 0. It runs that through processDocumentDownloadResponse with the current user
     * id, so the user check passes. If processing throws, the delete below is skipped and the
     * cached rows stay.
     */
    public static void processTemporaryDownloadedDocument(int localDocumentId) throws CloudError, JSONException {

        InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());

        if (dbHelper.initDB()) {

            Cursor cursor = dbHelper.getDB().query("download_cache_temp", null, "document_id = ?", new String[]{String.valueOf(localDocumentId)}, null, null, null);
            try {
            if (cursor.moveToFirst()) {
                InkLog.i(TAG, "## Processing cached download sync response.");
                // Column index 4 is read, so this depends on the column order of
                // download_cache_temp.
                String downloadJsonString = cursor.getString(4);

                JSONObject responseJson = new JSONObject();

                JSONObject resultJson = new JSONObject();
                JSONObject tempDownloadJson = new JSONObject(downloadJsonString);
                JSONArray listJson = new JSONArray();
                listJson.put(tempDownloadJson);

                resultJson.put("updateDate", "");
                resultJson.put("has_next_page", 0);
                resultJson.put("list", listJson);
                responseJson.put("result", resultJson);

                String userId = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId();
                processDocumentDownloadResponse(200, responseJson.toString(), userId);

                // Deletes every row for this document id, not only the one replayed above.
                dbHelper.getDB().delete("download_cache_temp", "document_id = ?", new String[] { String.valueOf(localDocumentId) });
            }
            } finally {
                // The cursor is closed in finally, so a throw from processing or JSON parsing does
                // not leak it.
                InkSpaceDBHelper.closeCursor(cursor);
            }
        }
    }

    /**
     * Writes each held-back download entry as a row of download_cache_temp within the caller's
     * sync transaction. Any failure becomes INTERNAL_ERROR, which makes
     * processDocumentDownloadResponse roll back that transaction.
     */
    private static void insertTemporaryDownloadDocumentsToDB(InkSpaceSyncDBHelper dbHelper) throws CloudError {

        try {

            ContentValues contentValues = new ContentValues();

            for(int i = 0; i < mTemporaryDonloadResponses.length(); i++) {
                InkLog.i(TAG, "## Inserting cached download sync response to DB");
                JSONObject jsonObject = mTemporaryDonloadResponses.getJSONObject(i);

                // One ContentValues is reused, so it is cleared before each row to avoid carrying
                // values from the previous entry.
                contentValues.clear();
                contentValues.put("document_id", jsonObject.optLong("document_id"));
                contentValues.put("version", jsonObject.optInt("version"));
                contentValues.put("update_date", jsonObject.optLong("update_date"));
                // optString turns the nested JSON object into its JSON text, which
                // processTemporaryDownloadedDocument parses back with new JSONObject.
                contentValues.put("download_json", jsonObject.optString("download_json"));

                dbHelper.getDB().insert("download_cache_temp", "", contentValues);
            }
        } catch (Exception exception) {
            InkLog.printStackTrace(exception);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Must run before documents are applied, so notification rows list only documents from the
     * current response.
     */
    public static void resetDocumentCount() {
        DOCUMENTS_ADDED.clear();
        DOCUMENTS_UPDATED.clear();
        DOCUMENTS_DELETED.clear();
        DOCUMENTS_CONFLICTED.clear();
    }

    /**
     * Collects the document content URL and every element content URL, skipping empty ones, and
     * hands them to CacheFile.deleteFiles. The contentUrl fields must not be null, since length()
     * is called on each.
     */
    private static void deleteTempDownloadedFiles(ParseUploadSyncResponse.DocumentEntitySync documentEntitySync) {

        ArrayList<String> filesArray = new ArrayList<>();

        if(documentEntitySync.contentUrl.length() > 0) {
            filesArray.add(documentEntitySync.contentUrl);
        }

        for(ParseUploadSyncResponse.PageEntitySync pageEntitySync : documentEntitySync.pageEntitySyncList) {
            for(ParseUploadSyncResponse.ElementEntitySync elementEntitySync : pageEntitySync.elementEntitySyncList) {
                if(elementEntitySync.contentUrl.length() > 0) {
                    filesArray.add(elementEntitySync.contentUrl);
                }
            }
        }

        CacheFile.deleteFiles(filesArray);
    }

    /**
     * Creates one notification row and links update and conflict rows to its id, which must be
     * positive, otherwise UNEXPECTED_ERROR is thrown. Updated documents with action 1 also get
     * page rows, actions 2 to 5 get only a document row, and other actions get nothing. Conflicted
     * documents always get a document row plus page rows. Detail flags left at -1 are set to 0 on
     * the passed objects before they are stored.
     */
    public static int addDocumentToNotificationTable(InkSpaceSyncDBHelper dbHelper, ArrayList<NotificationData.Document> documentsUpdated, ArrayList<NotificationData.Document> conflictedDocuments) throws CloudError {

        NotificationDao notificationDao = NotificationDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

        int notificationId = notificationDao.createNotification(dbHelper);

        if (notificationId > 0) {

            for (int k = 0; k < documentsUpdated.size(); k++) {
                NotificationData.Document document = documentsUpdated.get(k);
                ContentValues values = new ContentValues();

                switch (document.getAction()) {
                    case 1:
                        values.put("notification_id", notificationId);
                        values.put("document_id", document.getDocumentId());
                        values.put("document_action", document.getAction());
                        if(document.getDocumentDetailsUpdate() == -1) {
                            document.setDocumentDetailsUpdate((byte) 0);
                        }
                        values.put("document_details_update_status", document.getDocumentDetailsUpdate());

                        notificationDao.addUpdateNotification(dbHelper, values);

                        for (NotificationData.Page page : document.getPages()) {
                            // The document's ContentValues are passed down, so each page row
                            // repeats notification_id and the document columns.
                            addPagesToNotificationTable(dbHelper, page, values, false);
                        }
                        break;

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        values.put("notification_id", notificationId);
                        values.put("document_id", document.getDocumentId());
                        values.put("document_action", document.getAction());
                        if(document.getDocumentDetailsUpdate() == -1) {
                            document.setDocumentDetailsUpdate((byte) 0);
                        }
                        values.put("document_details_update_status", document.getDocumentDetailsUpdate());

                        notificationDao.addUpdateNotification(dbHelper, values);

                        break;
                    default:
                }
            }

            // Conflicted documents are written whatever their action, and each also carries
            // document_details_conflict_status.
            for (int k = 0; k < conflictedDocuments.size(); k++) {
                NotificationData.Document document = conflictedDocuments.get(k);
                ContentValues values = new ContentValues();

                values.put("notification_id", notificationId);
                values.put("document_id", document.getDocumentId());
                values.put("document_action", document.getAction());
                if(document.getDocumentDetailsUpdate() == -1) {
                    document.setDocumentDetailsUpdate((byte) 0);
                }
                values.put("document_details_update_status", document.getDocumentDetailsUpdate());
                if(document.getDocumentDetailsConflict() == -1) {
                    document.setDocumentDetailsConflict((byte) 0);
                }
                values.put("document_details_conflict_status", document.getDocumentDetailsConflict());

                notificationDao.addConflictNotification(dbHelper, values);

                for (NotificationData.Page page : document.getPages()) {
                    addPagesToNotificationTable(dbHelper, page, values, true);
                }
            }

        } else {
            throw CloudError.UNEXPECTED_ERROR;
        }

        return notificationId;
    }

    /**
     * Copies the parent row values, then adds page columns and writes a conflict or update row.
     * Action 1 also writes a row per element, which inherits these page values. Actions 2 to 5
     * write only the page row. Any other action writes nothing and returns -1.
     */
    private static int addPagesToNotificationTable(InkSpaceSyncDBHelper dbHelper, NotificationData.Page page, ContentValues contentValues, boolean isConflict) throws CloudError {

        int id_pages = -1;
        NotificationDao notificationDao = NotificationDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

        ContentValues values = new ContentValues();
        values.putAll(contentValues);

        switch (page.getAction()) {
            case 1:
                values.put("page_id", page.getPageId());
                values.put("page_action ", page.getAction());
                if(page.getPageDetailsUpdate() == -1) {
                    page.setPageDetailsUpdate((byte) 0);
                }
                values.put("page_details_update_status", page.getPageDetailsUpdate());
                if(isConflict) {
                    if(page.getPageDetailsConflict() == -1) {
                        page.setPageDetailsConflict((byte) 0);
                    }

                    values.put("page_details_conflict_status", page.getPageDetailsConflict());

                    id_pages = notificationDao.addConflictNotification(dbHelper, values);
                } else {
                    id_pages = notificationDao.addUpdateNotification(dbHelper, values);
                }

                for (NotificationData.Element element : page.getElements()) {
                    addElementsToNotificationTable(dbHelper, element, values, isConflict);
                }
                break;

            case 2:
            case 3:
            case 4:
            case 5:
                values.put("page_id", page.getPageId());
                values.put("page_action ", page.getAction());
                if(page.getPageDetailsUpdate() == -1) {
                    page.setPageDetailsUpdate((byte) 0);
                }
                values.put("page_details_update_status", page.getPageDetailsUpdate());

                if(isConflict) {
                    if(page.getPageDetailsConflict() == -1) {
                        page.setPageDetailsConflict((byte) 0);
                    }
                    values.put("page_details_conflict_status", page.getPageDetailsConflict());

                    id_pages = notificationDao.addConflictNotification(dbHelper, values);
                } else {
                    id_pages = notificationDao.addUpdateNotification(dbHelper, values);
                }
                break;

            default:
        }


        return id_pages;
    }

    /**
     * Copies the page row values, adds element id and action, and writes one row to the conflict
     * or update notification table depending on isConflict, returning the DAO's result.
     */
    private static int addElementsToNotificationTable(InkSpaceSyncDBHelper dbHelper, NotificationData.Element element, ContentValues contentValues, boolean isConflict) throws CloudError {
        NotificationDao notificationDao = NotificationDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        ContentValues values = new ContentValues();
        values.putAll(contentValues);

        values.put("element_id", element.getElementId());
        values.put("element_action", element.getAction());

        if(isConflict) {
            return notificationDao.addConflictNotification(dbHelper, values);
        } else {
            return notificationDao.addUpdateNotification(dbHelper, values);
        }
    }

    // Table type for conflict status updates
    public enum CONFLICT_TYPE {
        DOCUMENT,
        PAGE
    }
}
