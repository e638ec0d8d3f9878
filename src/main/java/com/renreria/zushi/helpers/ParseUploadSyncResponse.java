/*
 * Handles the server's replies to document delete and upload requests and writes their outcome
 * into the local databases. deleteDocument and processDocumentUploadResponse branch first on the
 * HTTP status and then on the error code parsed from the body. They update the main tables through
 * InkSpaceDBHelper and the base and notification tables through InkSpaceSyncDBHelper, in
 * non-exclusive transactions where several rows must change together, and fire NotificationManager
 * events once those transactions are committed. The nested Sync classes turn server JSON into a
 * document, pages and elements tree, optionally fetching and caching content, and UploadResponse
 * carries what ParseDownloadSyncResponse.processDocument reports back. Several error codes resend
 * the upload through UploadSyncManager or end the session through Logout.
 */
package com.renreria.zushi.helpers;

import android.content.ContentValues;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.AsyncResult;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.api.RequestManager;
import com.renreria.zushi.dao.DocumentDao;
import com.renreria.zushi.dao.ElementDao;
import com.renreria.zushi.dao.MiscDao;
import com.renreria.zushi.dao.NotificationDao;
import com.renreria.zushi.dao.PageDao;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.ui.Logout;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static or a nested static type, so callers use it without an instance; TAG is
 * the only field and only labels log lines.
 */
public class ParseUploadSyncResponse {

    private static final String TAG = "ParseUploadSyncResponse";

    /**
     * Returns true when the local state has been settled: the document is gone after a 200, its
     * delete was reverted after error 4110, or setting up that revert raised CloudError 4000.
     * Every other outcome returns false, including any exception, after a delete-error
     * notification wherever an error code was parsed. uniqueId is used only to drop the temporary
     * downloaded copy; localId keys every table update.
     */
    public static boolean deleteDocument(long uniqueId, int localId, int responseCode, String data) {
        NotificationManager appManager = NotificationManager.getInstance();
        try {
            // A 200 removes the document everywhere locally: the temporary download, the main and
            // base rows, then pending notifications in the sync database.
            if (responseCode == 200) {
                ParseDownloadSyncResponse.removeTemporaryDownloadedDocument(uniqueId);
                DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteDocument(localId);
                DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteDocumentBase(localId);
                appManager.sendDocumentDeletedNotification(localId);

                // Pending notifications are cleared only if the sync database opens; if initDB
                // fails the method still returns true.
                InkSpaceSyncDBHelper mDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                if (mDBHelper.initDB()) {
                    NotificationDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deletePendingDocumentNotifications(mDBHelper, localId);
                }
                return true;
            } else {
                // Any non-200 reply is turned into a CloudError built from the status and the
                // body, and its error code picks the branch below.
                CloudError cloudError = Utilities.generateCloudError(responseCode, data);
                // Error 4110 reverts the local delete, putting the document's rows back into a
                // live state instead of leaving them marked deleted.
                if (cloudError.getErrorCode() == 4110) {
                    try {
                        InkSpaceSyncDBHelper mDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                        if (mDBHelper.initDB()) {
                            try {
                                // All sync-database writes below share one transaction; leaving
                                // through return false or an exception leaves it unmarked, so the
                                // finally block's endTransaction rolls it back.
                                mDBHelper.getDB().beginTransactionNonExclusive();

                                InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                                if (dbHelper.initDB()) {
                                    ContentValues contentValues = new ContentValues();

                                    // The three edit flags are read before any row changes,
                                    // because they decide both the restored edit_status and
                                    // whether the document must be uploaded again.
                                    boolean isDocumentLevelEdited = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isDocumentLevelEdited(localId);
                                    boolean isDocumentPropertyEdited = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isDocumentPropertyEdited(localId);
                                    boolean isDocumentChildEdited = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isDocumentChildEdited(localId);
                                    boolean requireSync = isDocumentLevelEdited || isDocumentPropertyEdited || isDocumentChildEdited;

                                    // Only a document-level edit survives as edit_status 1, while
                                    // property and child edits still count toward requireSync.
                                    // Example: level false, property true gives edit_status 0 but
                                    // requireSync true.
                                    contentValues.put("edit_status", (isDocumentLevelEdited) ? (short) 1 : (short) 0);

                                    // Clearing the delete, sync and conflict flags returns the
                                    // base row to a synced, undeleted, unconflicted state.
                                    contentValues.put("delete_status", (short) 0);
                                    contentValues.put("sync_status", InkSpaceFileManager.SyncStatus.SYNCED.ordinal());
                                    contentValues.put("conflict_status", (short) 0);

                                    // Conflict references are removed before the base row is
                                    // rewritten with conflict_status 0.
                                    DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteConflictedDocumentReferences(mDBHelper, localId);

                                    int rowsUpdate = mDBHelper.getDB().update("document_base",
                                            contentValues, "local_id = ?",
                                            new String[]{String.valueOf(localId)});
                                    InkLog.e(TAG, "#" + rowsUpdate + " rows updated with [revert] delete status in DOCUMENT_BASE table.");

                                    // The same contentValues is reused for the main document row,
                                    // so that row also receives delete_status 0 and
                                    // conflict_status 0, and sync_status is overwritten with
                                    // NOT_SYNCED so the pending edits go out again.
                                    if (requireSync) {
                                        if (!isDocumentLevelEdited) {
                                            // Without a document-level edit, local_edit_date is
                                            // copied from the base row, which is read through the
                                            // sync helper.
                                            contentValues.put("local_edit_date", DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getBaseDocument(localId, mDBHelper).getLocalEditDate());
                                        }
                                        contentValues.put("sync_status", InkSpaceFileManager.SyncStatus.NOT_SYNCED.ordinal());
                                        rowsUpdate = dbHelper.getDB().update("document",
                                                contentValues, "local_id = ?",
                                                new String[]{String.valueOf(localId)});
                                    } else {
                                        // With no pending edits, DocumentDao.deleteDocument is
                                        // called as on the 200 path, but deleteDocumentBase is
                                        // not, so the base row reset above remains.
                                        DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteDocument(localId);
                                    }

                                    InkLog.e(TAG, "#" + rowsUpdate + " rows updated with [revert] delete status in DOCUMENT_BASE table.");

                                    NotificationDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deletePendingDocumentNotifications(mDBHelper, localId);

                                    // A restore entry with action 3 and no detail update is queued
                                    // in the notification table inside the same transaction; its
                                    // id later becomes the sync-completed event.
                                    NotificationData.Document document = new NotificationData.Document();
                                    document.setDocumentId(localId);
                                    document.setDocumentDetailsUpdate((byte) 0);
                                    document.setAction((byte) 3);

                                    ArrayList<NotificationData.Document> documentsList = new ArrayList<>();
                                    documentsList.add(document);

                                    // The restored document goes in the first list; the second
                                    // list, which the 4111 upload branch uses for conflicts, stays
                                    // empty.
                                    int notificationId = ParseDownloadSyncResponse.addDocumentToNotificationTable(mDBHelper, documentsList, new ArrayList<NotificationData.Document>());

                                    // The commit happens before the notifications fire, so
                                    // listeners reading the tables see the restored state; the
                                    // finally block then finds no open transaction.
                                    mDBHelper.getDB().setTransactionSuccessful();
                                    mDBHelper.getDB().endTransaction();

                                    appManager.sendDocumentRestoredNotification(localId);
                                    appManager.sendDownloadSyncCompletedNotification(notificationId);
                                    return true;
                                } else {
                                    // If the main database does not open, the transaction is
                                    // rolled back in finally and the method reports failure.
                                    return false;
                                }

                            } catch (CloudError error) {
                                // CloudErrors from the transactional body end here with false, so
                                // only CloudErrors raised while getting or opening the sync helper
                                // reach the catch below.
                                InkLog.e(TAG, "Revert delete status on conflict");
                                return false;
                            } finally {
                                if (mDBHelper.getDB().inTransaction()) {
                                    mDBHelper.getDB().endTransaction();
                                }
                            }
                        }
                    } catch (CloudError error) {
                        // Error 4000 from the helper setup counts as handled and returns true; any
                        // other code is rethrown, caught by the method's outer catch, logged and
                        // turned into false.
                        if (error.getErrorCode() != 4000) {
                            throw error;
                        }
                        return true;
                    }
                } else if (cloudError.getErrorCode() == 5001
                        || cloudError.getErrorCode() == 69) {
                    // Codes 5001 and 69 also end the current session after marking the document's
                    // sync error.
                    DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).setSynError(localId);
                    Logout.removeCurrentSession();
                    appManager.sendDocumentDeleteErrorNotification(localId, cloudError);
                } else if (cloudError.getErrorCode() == 2000 || cloudError.getErrorCode() == 2003) {
                    DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).setSynError(localId);
                    appManager.sendDocumentDeleteErrorNotification(localId, cloudError);
                } else {
                    appManager.sendDocumentDeleteErrorNotification(localId, cloudError);
                }
            }
        } catch (Exception e) {
            InkLog.printStackTrace(e);
        }
        return false;
    }

    /**
     * Applies the server's reply to an upload of a document, page or element. On 200 the reply
     * body is merged back into the local rows. Otherwise ce, or an error parsed from the reply,
     * decides whether the flags listed in documentEdits are reinstated, whether the upload is
     * resent, merged or marked conflicted, and whether a failure notification appears. Ordinary
     * exceptions are not thrown; they end in a generic upload-error notification.
     */
    public static void processDocumentUploadResponse(UploadSyncManager.ProcessedData processedData, int responseCode, String data, String documentEdits, CloudError ce) {
        try {
            // edited is read before branching because both the success and failure paths use its
            // local id for notifications, and the page-level path uses its edit flags.
            DocumentEntity edited = null;

            NotificationManager appManager = NotificationManager.getInstance();
            try {
                edited = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getDocumentEdited(processedData.getDocumentId());

                if (responseCode == 200) {

                    InkSpaceDBHelper inkSpaceDBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    if (!inkSpaceDBHelper.initDB()) {
                        // A main database that does not open is reported as INTERNAL_ERROR and
                        // handled by the catch at the end.
                        throw CloudError.INTERNAL_ERROR;
                    }

                    JSONObject dataObject = new JSONObject(data);
                    // The reply is parsed with the uploaded document's id as its local id; pages
                    // and elements take theirs from the temp_id values in the JSON.
                    DocumentEntitySync documentEntitySync = new DocumentEntitySync(dataObject, processedData.getDocumentId());
                    // Only a SAVE_AS_NEW of a page is handled page by page below; every other type
                    // and action merges the whole document. Example: SAVE_AS_NEW with DOCUMENT
                    // gives true, SAVE_AS_NEW with PAGE gives false, CREATE with PAGE gives true.
                    boolean isDocumentLevelSync = !(processedData.getAPIAction() == UploadSyncManager.ProcessedData.API_ACTION.SAVE_AS_NEW && processedData.getType() == UploadSyncManager.SYNC_TYPE.PAGE);
                    if (isDocumentLevelSync) {
                        InkSpaceSyncDBHelper mDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                        if (mDBHelper.initDB()) {
                            UploadResponse uploadResponse = null;

                            try {
                                mDBHelper.getDB().beginTransactionNonExclusive();

                                InkLog.i(TAG, "Upload Response Transaction Started!!!!!!");
                                // processDocument is called here with a final true, unlike the
                                // 4110 branch below, which uses the two-argument form.
                                uploadResponse = ParseDownloadSyncResponse.processDocument(mDBHelper, documentEntitySync, processedData, true);

                                mDBHelper.getDB().setTransactionSuccessful();
                                mDBHelper.getDB().endTransaction();
                            } catch (Exception e) {
                                e.printStackTrace();
                                throw CloudError.INTERNAL_ERROR;
                            } finally {
                                if (mDBHelper.getDB().inTransaction()) {
                                    mDBHelper.getDB().endTransaction();
                                }
                                InkLog.i(TAG, "Upload Response Transaction Ended!!!!!!");
                            }

                            // Upload files are removed only after the merge has committed. Without
                            // an upload id a single zip file is deleted; with one, the
                            // chunked-upload preferences for upload id, offset and document are
                            // cleared and the uploading zip is deleted.
                            if (processedData.getUploadId() == null || processedData.getUploadId().isEmpty()) {
                                if (processedData.getZipFile() != null) {
                                    processedData.getZipFile().delete();
                                }
                            } else {
                                CloudBasePreference.removePreference("pref_chunk_upload_id");
                                CloudBasePreference.removePreference("pref_chunk_off_set");
                                CloudBasePreference.removePreference("pref_chunk_document_id");
                                if (processedData.getUploadingZipFile() != null) {
                                    processedData.getUploadingZipFile().delete();
                                }
                            }

                            // Completion is reported with the request's force flag, and pending
                            // requests are cleared, before any extra sync-completed event.
                            appManager.sendDocumentUploadCompletedNotification(edited.getLocalId(), processedData.isForceUploadRequest());
                            MiscDao.getInstance().deletePendingRequests();

                            // A notification id of 0 or less means processDocument queued nothing
                            // to announce.
                            if (uploadResponse != null && uploadResponse.getNotificationId() > 0) {
                                NotificationManager.getInstance().sendDownloadSyncCompletedNotification(uploadResponse.getNotificationId());
                                InkLog.i(TAG, "Sending Sync Completed Notification [Document Name Changed]");
                            }
                        } else {
                            // When the sync database does not open, the merge never runs and the
                            // upload files stay in place before INTERNAL_ERROR is raised.
                            throw CloudError.INTERNAL_ERROR;
                        }
                    } else {

                        // A deleted document skips the local updates and only cleans up the upload
                        if (!documentEntitySync.isDeleted) {
                            ContentValues contentValues = new ContentValues();

                            boolean requireSync = false;
                            // In this branch the action is always SAVE_AS_NEW, so the document's
                            // own three edit flags decide whether it stays NOT_SYNCED for another
                            // upload.
                            if (processedData.getAPIAction() == UploadSyncManager.ProcessedData.API_ACTION.SAVE_AS_NEW) {
                                requireSync = edited.getEditStatus() == 1
                                        || edited.getDocumentPropertyEditStatus() == 1
                                        || edited.getDocumentChildEditStatus() == 1;
                            }

                            contentValues.put("sync_status", (!requireSync) ? InkSpaceFileManager.SyncStatus.SYNCED.ordinal() : InkSpaceFileManager.SyncStatus.NOT_SYNCED.ordinal());

                            // When file_updated_status is 0, the local file is deleted and its
                            // size and path are cleared in the row.
                            if (edited.getFileUpdatedStatus() == 0) {
                                contentValues.put("file_size", 0);
                                contentValues.put("file_path", "");

                                Utilities.deleteFile(edited.getFilePath());
                            }
                            // The document row is written through the main helper, outside any
                            // transaction.
                            DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateDocument(inkSpaceDBHelper, processedData.getDocumentId(), contentValues);

                            for (PageEntitySync pageEntitySync : documentEntitySync.pageEntitySyncList) {
                                // Only pages that map to a local row are updated; a page without
                                // temp_id parses as -1 and is skipped.
                                if (pageEntitySync.localId > 0) {

                                    InkLog.e(TAG, "Updating values of page @localId ::: " + pageEntitySync.localId);

                                    PageEntity pageEntity = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPageEdited(pageEntitySync.localId);
                                    ContentValues pageCV = new ContentValues();

                                    // Server id, version and dates from the reply replace the
                                    // local values; the page_index put here is replaced further
                                    // down.
                                    pageCV.put("server_id", pageEntitySync.serverId);
                                    pageCV.put("page_index", pageEntitySync.pageIndex);
                                    pageCV.put("version", pageEntitySync.version);

                                    pageCV.put("last_modified_date", pageEntitySync.updateDate);
                                    pageCV.put("created_date", pageEntitySync.createDate);
                                    pageCV.put("page_update_date", pageEntitySync.pageUpdateDate);
                                    pageCV.put("page_property_update_date", pageEntitySync.propertyUpdateDate);

                                    // requireSync is reused and now reflects this page's own three
                                    // edit flags, not the document's.
                                    requireSync = pageEntity.getEditStatus() == 1 || pageEntity.getPagePropertyEditStatus() == 1 || pageEntity.getPageChildEditStatus() == 1;

                                    pageCV.put("sync_status", (!requireSync) ? InkSpaceFileManager.SyncStatus.SYNCED.ordinal() : InkSpaceFileManager.SyncStatus.NOT_SYNCED.ordinal());
                                    pageCV.put("resolve_conflict", 0);

                                    PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                                    if (processedData.getType() == UploadSyncManager.SYNC_TYPE.DOCUMENT && processedData.getAPIAction() == UploadSyncManager.ProcessedData.API_ACTION.CREATE) {
                                        pageCV.put("page_index", pageEntitySync.pageIndex);
                                    } else {
                                        // First the page's current index is passed to
                                        // updatePageIndexOnDelete, then
                                        // generatePageIndexForServerVersion maps the server's
                                        // page_index to the stored one; both calls get a null
                                        // helper.
                                        pageDao.updatePageIndexOnDelete(null, processedData.getDocumentId(), pageEntity.getPageIndex());
                                        int pageIndex = pageDao.generatePageIndexForServerVersion(null, processedData.getDocumentId(), pageEntitySync.pageIndex);
                                        pageCV.put("page_index", pageIndex);
                                    }

                                    // The later page_index put replaces the earlier one, since
                                    // ContentValues keeps one value per key.
                                    pageDao.updatePage(inkSpaceDBHelper, pageCV, pageEntity.getLocalId());

                                    for (ElementEntitySync elementEntitySync : pageEntitySync.elementEntitySyncList) {
                                        // Elements are matched the same way, but temp_id is read
                                        // without a default, so a missing one gives 0 and the
                                        // element is skipped.
                                        if (elementEntitySync.localId > 0) {
                                            ElementEntity elementEntity = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getElementEdited(elementEntitySync.localId);
                                            ContentValues elementCV = new ContentValues();

                                            elementCV.put("server_id", elementEntitySync.serverId);
                                            elementCV.put("version", elementEntitySync.version);
                                            elementCV.put("last_modified_date", elementEntitySync.updateDate);
                                            elementCV.put("created_date", elementEntitySync.createDate);

                                            // An element is marked for another upload only if its
                                            // edit_status is still 1.
                                            requireSync = elementEntity.getEditStatus() == 1;

                                            elementCV.put("sync_status", (!requireSync) ? InkSpaceFileManager.SyncStatus.SYNCED.ordinal() : InkSpaceFileManager.SyncStatus.NOT_SYNCED.ordinal());

                                            // As for the document, a file_updated_status of 0
                                            // deletes the element's local data file and clears its
                                            // size and path.
                                            if (elementEntity.getFileUpdatedStatus() == 0) {
                                                elementCV.put("file_size", 0);
                                                elementCV.put("data_path", "");

                                                Utilities.deleteFile(elementEntity.getDataPath());
                                            }

                                            ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateElement(inkSpaceDBHelper, elementCV, elementEntity.getLocalId());
                                        }
                                    }


                                    // Once a page and its elements are written to the main tables,
                                    // the page is copied into the base table in a sync-database
                                    // transaction of its own, one per page.
                                    InkSpaceSyncDBHelper mDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                                    if (mDBHelper.initDB()) {
                                        try {
                                            mDBHelper.getDB().beginTransactionNonExclusive();

                                            PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).copyPageFromMainToBaseTable(pageEntitySync, mDBHelper);

                                            mDBHelper.getDB().setTransactionSuccessful();
                                        } catch (Exception e) {
                                            // A failed copy is only printed; endTransaction
                                            // without setTransactionSuccessful rolls back that
                                            // page's copy and the loop moves on.
                                            e.printStackTrace();
                                        } finally {
                                            mDBHelper.getDB().endTransaction();
                                        }
                                    } else {
                                        // A sync database that does not open aborts the loop with
                                        // INTERNAL_ERROR; pages already handled keep their
                                        // main-table and base-table changes.
                                        throw CloudError.INTERNAL_ERROR;
                                    }
                                }
                            }
                        }

                        // Upload cleanup runs whether or not the document came back marked
                        // deleted.
                        if (processedData.getUploadId() == null || processedData.getUploadId().isEmpty()) {
                            if (processedData.getZipFile() != null) {
                                processedData.getZipFile().delete();
                            }
                        } else {
                            CloudBasePreference.removePreference("pref_chunk_upload_id");
                            CloudBasePreference.removePreference("pref_chunk_off_set");
                            CloudBasePreference.removePreference("pref_chunk_document_id");
                            if (processedData.getUploadingZipFile() != null) {
                                processedData.getUploadingZipFile().delete();
                            }
                        }

                        // Unlike the document-level path, completion here is always reported with
                        // force false.
                        appManager.sendDocumentUploadCompletedNotification(edited.getLocalId(), false);
                        MiscDao.getInstance().deletePendingRequests();
                    }
                } else {
                    InkLog.i(TAG, "Server Failure!");
                    if (ce == null) {
                        // When the caller passed no error, one is built from the status and the
                        // reply body.
                        ce = Utilities.generateCloudError(responseCode, data);
                    }

                    // Errors 503, 604 and 601 leave the edit flags as they are; every other error,
                    // or none at all, reinstates them from documentEdits. Example: 68 reinstates
                    // the flags and is also resent below, while 604 is resent without reinstating.
                    if (ce == null || (ce.getErrorCode() != 503
                            && ce.getErrorCode() != 604
                            && ce.getErrorCode() != 601)) {
                        InkLog.i(TAG, "Reverting Edit Statuses");
                        MiscDao.getInstance().deletePendingRequests();

                        // documentEdits holds one object per row, with a table code (0 document, 1
                        // page, 2 element), a localId and boolean flags.
                        JSONArray array = new JSONArray(documentEdits);
                        InkSpaceDBHelper helper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());

                        ContentValues contentValues = new ContentValues();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.optJSONObject(i);
                            // contentValues is cleared for each entry so flags from one row never
                            // carry into the next; here flags are only ever set to 1, never
                            // cleared.
                            contentValues.clear();

                            if (object.optInt("table", -1) == 0) {
                                if (object.optBoolean("edit_status", false)) {
                                    contentValues.put("edit_status", (short) 1);
                                }

                                if (object.optBoolean("document_property_edit_status", false)) {
                                    contentValues.put("document_property_edit_status", (short) 1);
                                }

                                if (object.optBoolean("document_child_edit_status", false)) {
                                    contentValues.put("document_child_edit_status", (short) 1);
                                }

                                if (object.optBoolean("file_updated_status", false)) {
                                    contentValues.put("file_updated_status", (short) 1);
                                }

                                // An entry with no true flag writes nothing; a missing localId is
                                // passed on as -1.
                                if (contentValues.size() > 0) {
                                    DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateDocument(helper, object.optInt("localId", -1), contentValues);
                                }

                            } else if (object.optInt("table", -1) == 1) {
                                if (object.optBoolean("edit_status", false)) {
                                    contentValues.put("edit_status", (short) 1);
                                }

                                // Page entries reuse the document key names, which map onto the
                                // page columns page_property_edit_status and
                                // page_child_edit_status.
                                if (object.optBoolean("document_property_edit_status", false)) {
                                    contentValues.put("page_property_edit_status", (short) 1);
                                }

                                if (object.optBoolean("document_child_edit_status", false)) {
                                    contentValues.put("page_child_edit_status", (short) 1);
                                }

                                if (contentValues.size() > 0) {
                                    PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updatePage(helper, contentValues, object.optInt("localId", -1));
                                }

                            } else if (object.optInt("table", -1) == 2) {
                                // Element entries only carry edit_status and file_updated_status.
                                if (object.optBoolean("edit_status", false)) {
                                    contentValues.put("edit_status", (short) 1);
                                }

                                if (object.optBoolean("file_updated_status", false)) {
                                    contentValues.put("file_updated_status", (short) 1);
                                }

                                if (contentValues.size() > 0) {
                                    ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateElement(helper, contentValues, object.optInt("localId", -1));
                                }

                            }
                        }
                    }

                    if (ce != null) {
                        // Error 603 marks a sync error and resends the same request, but only when
                        // the user's auto-upload status is 1.
                        if (ce.getErrorCode() == 603) {
                            DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).setSynError(processedData.getDocumentId());

                            // The resent request counts as a retry when the failed one was forced
                            // or a SAVE_AS_NEW. Example: a non-forced CREATE gives retry false,
                            // force false and save-as-new false.
                            boolean isRetryRequest = processedData.isForceUploadRequest()
                                    || processedData.getAPIAction() == UploadSyncManager.ProcessedData.API_ACTION.SAVE_AS_NEW;
                            boolean isForceUploadRequired = processedData.isForceUploadRequest();
                            boolean isSaveAsNewRequested = processedData.getAPIAction() == UploadSyncManager.ProcessedData.API_ACTION.SAVE_AS_NEW;

                            if (UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAutoUploadStatus() == 1) {
                                // The type picks the sync call and which id it receives; the third
                                // argument is true here but false in the 604, 503 and 68 branch.
                                switch (processedData.getType()) {
                                    case DOCUMENT: {
                                        UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocument(
                                                processedData.getUniqueId(), processedData.getDocumentId(), true, false, isRetryRequest, isForceUploadRequired, isSaveAsNewRequested);
                                    }
                                    break;

                                    case PAGE: {
                                        UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncPage(
                                                processedData.getUniqueId(), processedData.getPageId(), true, false, isRetryRequest, isForceUploadRequired, isSaveAsNewRequested);
                                    }
                                    break;

                                    case ELEMENT: {
                                        UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncElement(
                                                processedData.getUniqueId(), processedData.getElementId(), true, false, isRetryRequest, isForceUploadRequired, isSaveAsNewRequested);
                                    }
                                    break;
                                }
                            }

                        } else if (ce.getErrorCode() == 5001
                                || ce.getErrorCode() == 69) {
                            // As in deleteDocument, codes 5001 and 69 mark a sync error and end
                            // the session.
                            DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).setSynError(processedData.getDocumentId());
                            Logout.removeCurrentSession();
                        } else if (ce.getErrorCode() == 4110) {
                            // Error 4110 marks the document NOT_SYNCED and merges the server copy
                            // sent under document in the error body.
                            DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).setSynStatusNotSynced(processedData.getDocumentId());

                            // The body is parsed outside the try below, so malformed JSON goes to
                            // the method's outer catch.
                            JSONObject documentObject = (new JSONObject(data)).optJSONObject("document");
                            if (documentObject != null) {
                                InkSpaceSyncDBHelper mDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                                if (mDBHelper.initDB()) {
                                    try {
                                        mDBHelper.getDB().beginTransactionNonExclusive();

                                        DocumentEntitySync documentEntitySync = new DocumentEntitySync(documentObject, processedData.getDocumentId());
                                        // The two-argument processDocument is used here, and its
                                        // result decides between announcing a conflict, resending
                                        // the upload, or falling through to the failure
                                        // notification.
                                        UploadResponse uploadResponse = ParseDownloadSyncResponse.processDocument(mDBHelper, documentEntitySync);

                                        mDBHelper.getDB().setTransactionSuccessful();
                                        mDBHelper.getDB().endTransaction();

                                        // A conflict or a retry returns here, so neither path
                                        // sends the upload failure notification at the end;
                                        // needToRetry starts out true in UploadResponse, so the
                                        // upload is resent unless processDocument clears it.
                                        if (uploadResponse.isConflicted) {
                                            InkLog.d(TAG, "Document got conflicted while processing upload response. Sending notification...");
                                            NotificationManager.getInstance().sendDownloadSyncCompletedNotification(uploadResponse.getNotificationId());
                                            return;
                                        } else if (uploadResponse.needToRetry) {
                                            NotificationManager.getInstance().sendDownloadSyncCompletedNotification(uploadResponse.getNotificationId());
                                            InkLog.d(TAG, "Merged latest values to DB and resending request to upload changes...");
                                            // The resend uses the three-argument syncDocument with
                                            // true, after the merged values are committed.
                                            UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocument(processedData.getUniqueId(), processedData.getDocumentId(), true);
                                            return;
                                        }

                                    } catch (Exception e) {
                                        // A failed merge is only printed; the finally block rolls
                                        // it back and the failure notification below still runs.
                                        e.printStackTrace();
                                    } finally {
                                        if (mDBHelper.getDB().inTransaction()) {
                                            mDBHelper.getDB().endTransaction();
                                        }
                                    }
                                }
                            }

                        } else if (ce.getErrorCode() == 4111) {
                            // Error 4111 loads the server's document into the local tables and, if
                            // that reports a change, marks the document conflicted and queues a
                            // conflict notification, all in one sync transaction.
                            InkSpaceSyncDBHelper mDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                            if (mDBHelper.initDB()) {
                                try {
                                    mDBHelper.getDB().beginTransactionNonExclusive();

                                    // The arguments are passed as they stand: no prior helper,
                                    // this document id, then false and true.
                                    boolean isConflictStatusUpdated = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).insertDocumentFromServerToTable(mDBHelper, null, processedData.getDocumentId(), false, true);
                                    if (isConflictStatusUpdated) {
                                        setDocumentConflictStatus(mDBHelper, processedData.getDocumentId());

                                        ArrayList<NotificationData.Document> documents = new ArrayList<>();
                                        NotificationData.Document document = new NotificationData.Document();
                                        // Action 4 with a detail-conflict flag of 1 forms the
                                        // conflict entry; it goes in the second list while the
                                        // first stays empty.
                                        document.setAction((byte) 4);
                                        document.setDocumentDetailsUpdate((byte) 0);
                                        document.setDocumentDetailsConflict((byte) 1);

                                        document.setDocumentId(processedData.getDocumentId());
                                        documents.add(document);

                                        int notificationId = ParseDownloadSyncResponse.addDocumentToNotificationTable(mDBHelper, new ArrayList<NotificationData.Document>(), documents);

                                        mDBHelper.getDB().setTransactionSuccessful();
                                        mDBHelper.getDB().endTransaction();
                                        // The event fires only after the commit; if
                                        // isConflictStatusUpdated is false, nothing is committed
                                        // and no event is sent.
                                        NotificationManager.getInstance().sendDownloadSyncCompletedNotification(notificationId);
                                    }
                                } finally {
                                    if (mDBHelper.getDB().inTransaction()) {
                                        mDBHelper.getDB().endTransaction();
                                    }
                                }
                                // Once the sync database has opened, the method returns here
                                // whatever the outcome, so no failure notification appears; an
                                // exception passes through finally to the outer catch. If it did
                                // not open, control falls through to the failure notification.
                                return;
                            }

                        } else if (ce.getErrorCode() == 604
                                || ce.getErrorCode() == 503
                                || ce.getErrorCode() == 68) {
                            // Errors 604, 503 and 68 mark a sync error and always resend, whatever
                            // the auto-upload setting, with the third argument false.
                            DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).setSynError(processedData.getDocumentId());

                            boolean isRetryRequest = processedData.isForceUploadRequest()
                                    || processedData.getAPIAction() == UploadSyncManager.ProcessedData.API_ACTION.SAVE_AS_NEW;
                            boolean isForceUploadRequired = processedData.isForceUploadRequest();
                            boolean isSaveAsNewRequested = processedData.getAPIAction() == UploadSyncManager.ProcessedData.API_ACTION.SAVE_AS_NEW;

                            switch (processedData.getType()) {
                                case DOCUMENT: {
                                    UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocument(
                                            processedData.getUniqueId(), processedData.getDocumentId(), false, false, isRetryRequest, isForceUploadRequired, isSaveAsNewRequested);
                                }
                                break;

                                case PAGE: {
                                    UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncPage(
                                            processedData.getUniqueId(), processedData.getPageId(), false, false, isRetryRequest, isForceUploadRequired, isSaveAsNewRequested);
                                }
                                break;

                                case ELEMENT: {
                                    UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncElement(
                                            processedData.getUniqueId(), processedData.getElementId(), false, false, isRetryRequest, isForceUploadRequired, isSaveAsNewRequested);
                                }
                                break;
                            }
                        } else {
                            // Every other code, 601 included, only marks a sync error.
                            DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).setSynError(processedData.getDocumentId());
                        }
                    }

                    //Notify upload failure only if the request is not a retry
                    if (!processedData.isRetryRequest()) {
                        // The failure notification uses edited's local id and falls back to
                        // INTERNAL_ERROR when no error could be built.
                        appManager.sendDocumentUploadErrorNotification(edited.getLocalId(),
                                (ce != null) ? ce : CloudError.INTERNAL_ERROR);
                    } else {
                        InkLog.d(TAG, "A retry request-Not sending upload failed notification");
                    }
                }
            } catch (Exception e) {
                // Codes 4000, 4001, 4002 and 504 are only logged; any other exception, including
                // one that is not a CloudError, ends in a generic DOCUMENT_UPLOAD_ERROR
                // notification with id 0.
                InkLog.printStackTrace(e);
                if (!((e instanceof CloudError) && (((CloudError) e).getErrorCode() == 4000
                        || ((CloudError) e).getErrorCode() == 4001
                        || ((CloudError) e).getErrorCode() == 4002
                        || ((CloudError) e).getErrorCode() == 504))) {
                    appManager.sendDocumentUploadErrorNotification(0, CloudError.DOCUMENT_UPLOAD_ERROR);
                }
            }
        } catch (Throwable throwable) {
            // Exceptions are caught above, so this mainly sees Errors and anything thrown from
            // that catch block; sneakyThrow passes them on unchanged, and the throw statement
            // satisfies the compiler without a throws clause.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Marks a document as conflicted in two places: the base table, through the caller's sync
     * helper and so inside its transaction, and the main document table, through a separate helper
     * that the sync transaction does not cover. If the main database does not open, only the base
     * row changes.
     */
    private static void setDocumentConflictStatus(InkSpaceSyncDBHelper mDBHelper, int id) throws CloudError {
        ContentValues cv = new ContentValues();
        cv.put("conflict_status", (short) 1);

        mDBHelper.getDB().update("document_base", cv,
                "local_id = ?", new String[]{String.valueOf(id)});

        InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if (dbHelper.initDB()) {
            dbHelper.getDB().update("document", cv,
                    "local_id = ?", new String[]{String.valueOf(id)});
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site and the cast is erased, so the
        // original throwable leaves as it is, checked or not.
        throw (T) thrown;
    }

    /**
     * One element from a server reply. With hasDownloadContent true and a content_url present, the
     * constructor may fetch the element's content over the network and cache it, replacing
     * contentUrl with the local file path.
     */
    public static class ElementEntitySync {
        public int localId;
        public long serverId;

        public int version;
        public long createDate;
        public long updateDate;

        public int type;
        public HashMap<String, String> properties;

        public boolean isDeleted;
        public String contentUrl;
        public long contentFileSize;

        public String s3Url;
        public int action;

        /**
         * Parses without downloading content.
         */
        public ElementEntitySync(JSONObject jsonObject) throws Exception {
            this(jsonObject, false);
        }

        public ElementEntitySync(JSONObject jsonObject, boolean hasDownloadContent) throws Exception {
            if (jsonObject == null) {
                throw new Exception("Json object for Page can not be null");
            }

            // serverId and localId are read without defaults, so missing keys give 0; the upload
            // handler skips an element whose localId is 0.
            serverId = jsonObject.optLong("element_id");
            localId = jsonObject.optInt("temp_id");

            type = jsonObject.optInt("type");
            version = jsonObject.optInt("version");
            createDate = jsonObject.optLong("create_date");
            updateDate = jsonObject.optLong("update_date");

            // Deletion is detected from action read as text, so both the number 3 and the string
            // "3" match; action is also kept as an int, -1 when absent.
            isDeleted = jsonObject.optString("action", "0").equalsIgnoreCase("3");
            contentUrl = jsonObject.optString("content_url", "");

            action = jsonObject.optInt("action", -1);

            // Content is fetched only when asked for, when a content_url exists and when the
            // element is not deleted.
            if (hasDownloadContent && contentUrl.length() > 0 && !isDeleted) {

                // When caching is disabled or the cache is over its limit, contentUrl keeps the
                // server's value instead of being blanked.
                if (!CacheFile.isCacheLimitExceeded() && CacheFile.isCachingEnabled()) {
                    if (UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isUserAuthenticated()) {

                        // The element is requested again at this server id and version, and the
                        // content comes from the content_url of that fresh response, which is
                        // parsed without downloading so no further request nests.
                        AsyncResult getElementRequestResponse = RequestManager.getElement(serverId, version);
                        if (getElementRequestResponse.getResponseCode() == 200) {

                            JSONObject getElementResponse = new JSONObject(getElementRequestResponse.getData());
                            ElementEntitySync requestedElement = new ElementEntitySync(getElementResponse.optJSONObject("result"));

                            byte[] elementContentData = RequestManager.getData(requestedElement.contentUrl);

                            if (elementContentData != null && elementContentData.length > 0) {

                                try {
                                    // On success contentUrl becomes the cached file's path and
                                    // contentFileSize its size; a write failure, an empty download
                                    // or a failed request each blank contentUrl.
                                    CacheFile file = Utilities.saveDataToStorageSpace(elementContentData, true, serverId, false);

                                    contentUrl = file.getFilePath();
                                    contentFileSize = file.getFileSize();

                                } catch (CloudError e) {
                                    InkLog.e(TAG, "Failed to write content data for element. Skipping saving content !!!");
                                    contentUrl = "";
                                }

                            } else {
                                InkLog.e(TAG, "Element's content data length is null or 0. Skipping saving content !!!");
                                contentUrl = "";
                            }
                        } else {
                            InkLog.e(TAG, "Get Element Request Failed !!!");
                            contentUrl = "";
                        }
                    } else {
                        // A user who is not authenticated aborts the whole parse with
                        // USER_LOGGED_OUT, thrown from the constructor.
                        throw CloudError.USER_LOGGED_OUT;
                    }
                } else {
                    InkLog.e(TAG, "Skipping download content as caching is disabled or current cached size exceeds cache limit.");
                }

            } else if (hasDownloadContent) {
                InkLog.e(TAG, "Content Data for element is not available !!!");
                contentUrl = "";
            }

            s3Url = jsonObject.optString("s3_url", "");
            properties = MetaDataEntity.convertAsMap(jsonObject.optJSONObject("properties"));
        }
    }

    /**
     * One page from a server reply, holding its elements in JSON order. Unlike the element and
     * document parsers, missing numeric fields here default to -1, so a page without temp_id gets
     * localId -1.
     */
    public static class PageEntitySync {
        public int localId;
        public long serverId;

        public int version;
        public long createDate;
        public long updateDate;

        public int pageIndex;

        public long pageUpdateDate;
        public long propertyUpdateDate;

        public HashMap<String, String> properties;

        public boolean isDeleted;
        public String contentUrl;

        public String s3Url;

        public int action;
        public int childAction;
        public ArrayList<ElementEntitySync> elementEntitySyncList = new ArrayList<>();

        public PageEntitySync(JSONObject jsonObject) throws Exception {
            this(jsonObject, false);
        }

        public PageEntitySync(JSONObject jsonObject, boolean hasDownloadContent) throws Exception {
            if (jsonObject == null) {
                throw new Exception("Json object for Page can not be null");
            }

            serverId = jsonObject.optLong("page_id", -1);
            localId = jsonObject.optInt("temp_id", -1);

            pageIndex = jsonObject.optInt("page_index", -1);
            version = jsonObject.optInt("version", -1);

            createDate = jsonObject.optLong("create_date", -1);
            updateDate = jsonObject.optLong("update_date", -1);
            isDeleted = jsonObject.optString("action", "0").equalsIgnoreCase("3");

            contentUrl = jsonObject.optString("content_url", "");
            s3Url = jsonObject.optString("s3_url", "");

            pageUpdateDate = jsonObject.optLong("page_update_date", -1);
            propertyUpdateDate = jsonObject.optLong("property_update_date", -1);

            action = jsonObject.optInt("action", -1);
            childAction = jsonObject.optInt("child_action", -1);

            properties = MetaDataEntity.convertAsMap(jsonObject.optJSONObject("properties"));

            // Each element is built with the page's hasDownloadContent flag, so one page parse can
            // make a request per element; an entry that is not an object gives null, and the
            // element constructor then throws, aborting the page.
            JSONArray elementArray = jsonObject.optJSONArray("elements");
            if (elementArray != null) {
                for (int i = 0; i < elementArray.length(); i++) {
                    elementEntitySyncList.add(new ElementEntitySync(elementArray.optJSONObject(i), hasDownloadContent));
                }
            }
        }
    }

    /**
     * Root of a parsed reply: a document with its pages, each with its elements; documentJson
     * keeps the JSON object it was built from.
     */
    public static class DocumentEntitySync {
        public int localId;
        public long serverId;
        public String name;

        public long updateDate;
        public long createDate;

        public int version;
        public int type;

        public String previewImageStatus;
        public long documentUpdateDate;
        public long propertyUpdateDate;

        public HashMap<String, String> properties;

        public boolean isDeleted;
        public String contentUrl;

        public long contentFileSize;

        public String s3Url;
        public ArrayList<PageEntitySync> pageEntitySyncList = new ArrayList<>();

        public JSONObject documentJson;

        /**
         * The constructors all chain to the three-argument one, with localId defaulting to -1 and
         * content download to off.
         */
        public DocumentEntitySync(JSONObject jsonObject) throws Exception {
            this(jsonObject, -1);
        }

        public DocumentEntitySync(JSONObject jsonObject, int temp_id) throws Exception {
            this(jsonObject, temp_id, false);
        }

        public DocumentEntitySync(JSONObject jsonObject, boolean hasDownloadContent) throws Exception {
            this(jsonObject, -1, hasDownloadContent);
        }

        public DocumentEntitySync(JSONObject jsonObject, int temp_id, boolean hasDownloadContent) throws Exception {

            if (jsonObject == null) {
                throw new Exception("Json object for Document can not be null");
            }

            documentJson = jsonObject;

            // localId comes from the caller rather than the JSON, unlike pages and elements, which
            // read temp_id.
            localId = temp_id;
            serverId = jsonObject.optLong("document_id");

            name = jsonObject.optString("name");
            version = jsonObject.optInt("version");
            updateDate = jsonObject.optLong("update_date");
            createDate = jsonObject.optLong("create_date");
            isDeleted = jsonObject.optString("action", "0").equalsIgnoreCase("3");
            type = jsonObject.optInt("type", -1);

            contentUrl = jsonObject.optString("content_url", "");

            // Content download follows the same rules as for elements: fetched only when asked,
            // present and not deleted, with the same cache check, login check and blanking on
            // failure.
            if (hasDownloadContent && contentUrl.length() > 0 && !isDeleted) {

                if (!CacheFile.isCacheLimitExceeded() && CacheFile.isCachingEnabled()) {
                    if (UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isUserAuthenticated()) {

                        AsyncResult getDocumentRequestResponse = RequestManager.getDocument(serverId, version);
                        if (getDocumentRequestResponse.getResponseCode() == 200) {

                            JSONObject getDocumentResponse = new JSONObject(getDocumentRequestResponse.getData());
                            // The requested document is reparsed without downloading, so its pages
                            // do not fetch element content a second time.
                            DocumentEntitySync requestedDocument = new DocumentEntitySync(getDocumentResponse.optJSONObject("result"));

                            byte[] documentContentData = RequestManager.getData(requestedDocument.contentUrl);

                            if (documentContentData != null && documentContentData.length > 0) {

                                try {
                                    // Saved with false as the second argument, where elements pass
                                    // true.
                                    CacheFile file = Utilities.saveDataToStorageSpace(documentContentData, false, serverId, false);

                                    contentUrl = file.getFilePath();
                                    contentFileSize = file.getFileSize();

                                } catch (CloudError e) {
                                    InkLog.e(TAG, "Failed to write data for the document. Skipping saving content !!!");
                                    contentUrl = "";
                                }

                            } else {
                                InkLog.e(TAG, "Document's content data length is null or 0. Skipping saving content !!!");
                                contentUrl = "";
                            }
                        } else {
                            InkLog.e(TAG, "Get Document Request Failed !!!");
                            contentUrl = "";
                        }
                    } else {
                        throw CloudError.USER_LOGGED_OUT;
                    }
                } else {
                    InkLog.e(TAG, "Skipping download content as caching is disabled or current cached size exceeds cache limit.");
                }

            } else if (hasDownloadContent) {
                InkLog.e(TAG, "Content Data for document is not available !!!");
                contentUrl = "";
            }

            s3Url = jsonObject.optString("s3_url", "");

            previewImageStatus = jsonObject.optString("preview_image_status", "");
            documentUpdateDate = jsonObject.optLong("document_update_date", -1);
            propertyUpdateDate = jsonObject.optLong("property_update_date", -1);
            properties = MetaDataEntity.convertAsMap(jsonObject.optJSONObject("properties"));

            // Pages are parsed last with the same flag, so a document parse with download on may
            // fetch the document's content first and then each element's.
            JSONArray pageArray = jsonObject.optJSONArray("pages");
            if (pageArray != null) {
                for (int i = 0; i < pageArray.length(); i++) {
                    pageEntitySyncList.add(new PageEntitySync(pageArray.optJSONObject(i), hasDownloadContent));
                }
            }
        }
    }

    /**
     * Mutable result filled in by ParseDownloadSyncResponse.processDocument and read by the upload
     * handler, which reads isConflicted and needToRetry straight from the private fields; Java
     * allows this because the enclosing class may access a nested class's private members.
     */
    public static class UploadResponse {
        private int notificationId;
        private boolean isAnyPagesUpdated;
        private boolean isConflicted = false;
        private boolean isDocumentDeleted;
        private boolean needToRetry = true;
        private boolean isDocumentLevelConflict = false;

        public int getNotificationId() {
            return notificationId;
        }

        public boolean isAnyPagesUpdated() {
            return isAnyPagesUpdated;
        }

        public boolean isConflicted() {
            return isConflicted;
        }

        public boolean isDocumentDeleted() {
            return isDocumentDeleted;
        }

        public boolean isDocumentLevelConflict() {
            return isDocumentLevelConflict;
        }

        public boolean isNeedToRetry() {
            return needToRetry;
        }

        public void setAnyPagesUpdated(boolean anyPagesUpdated) {
            isAnyPagesUpdated = anyPagesUpdated;
        }

        public void setConflicted(boolean conflicted) {
            isConflicted = conflicted;
        }

        public void setDocumentDeleted(boolean documentDeleted) {
            isDocumentDeleted = documentDeleted;
        }

        /**
         * The setter name differs from the field it writes: setDocumentLevelConflicted sets
         * isDocumentLevelConflict.
         */
        public void setDocumentLevelConflicted(boolean isDocumentLevelConflict) {
            this.isDocumentLevelConflict = isDocumentLevelConflict;
        }

        public void setNeedToRetry(boolean needToRetry) {
            this.needToRetry = needToRetry;
        }

        public void setNotificationId(int notificationId) {
            this.notificationId = notificationId;
        }
    }
}
