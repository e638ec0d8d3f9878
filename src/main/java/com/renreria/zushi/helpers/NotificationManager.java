package com.renreria.zushi.helpers;

import android.content.Intent;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.DownloadSyncManager;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.NotificationDao;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.entity.NotificationEntity;

import java.util.ArrayList;
import java.util.Iterator;

import app.broadcast.LocalBroadcasts;

/**
 * This is a class used to prepare the broadcast to be posted from the SDK to the application.
 */

public class NotificationManager {
    // Actions
    /** This notification is posted every time the SDK is inited by the application.*/
    public static final String INTENT_ACTION_INKSPACE_INIT = "renreria.zushi.intent.action.INKSPACE_INIT";
    /** This notification is posted every time when the sync with the server is initiated from the SDK.*/
    public static final String INTENT_ACTION_DOWNLOAD_SYNC_STARTED = "renreria.zushi.intent.action.DOWNLOAD_SYNC_STARTED";
    /** This notification is posted every time when there is an exception due to some operation with the server.*/
    public static final String INTENT_ACTION_DOWNLOAD_SYNC_FAILED = "renreria.zushi.intent.action.DOWNLOAD_SYNC_FAILED";
    /** This notification is posted every time when the download sync is completed with the server.*/
    public static final String INTENT_ACTION_DOCUMENT_UPDATED = "renreria.zushi.intent.action.DOCUMENT_UPDATED";
    /** This notification is posted every time when the document deletion is initiated from the application.*/
    public static final String INTENT_ACTION_DOCUMENT_DELETE_STARTED = "renreria.zushi.intent.action.DOCUMENT_DELETE_STARTED";
    /** This notification is posted every time when the document deletion fails on the network or server.*/
    public static final String INTENT_ACTION_DOCUMENT_DELETE_FAILED = "renreria.zushi.intent.action.DOCUMENT_DELETE_FAILED";
    /** This notification is posted every time when the document deletion completes on the server.*/
    public static final String INTENT_ACTION_DOCUMENT_DELETED = "renreria.zushi.intent.action.DOCUMENT_DELETED";
    /** This notification is posted every time a deleted document is restored.*/
    public static final String INTENT_ACTION_DOCUMENT_RESTORED = "renreria.zushi.intent.action.DOCUMENT_RESTORED";
    /** This notification is posted every time when upload is initiated from the application.*/
    public static final String INTENT_ACTION_DOCUMENT_UPLOAD_STARTED = "renreria.zushi.intent.action.DOCUMENT_UPLOAD_STARTED";
    /** This notification is posted every time when an exception occurs during the upload from the application.*/
    public static final String INTENT_ACTION_DOCUMENT_UPLOAD_ERROR = "renreria.zushi.intent.action.DOCUMENT_UPLOAD_ERROR";
    /** This notification is posted every time when the an upload is completed successfully.*/
    public static final String INTENT_ACTION_DOCUMENT_UPLOADED = "renreria.zushi.intent.action.DOCUMENT_UPLOADED";

    // Extra Keys
    /** Constant handle at application for extracting the service running status.*/
    public static final String KEY_SERVICE_STATUS = "SERVICE_STATUS";
    /** Constant handle at application for extracting the error of the service (CloudError).*/
    public static final String KEY_ERROR_CODE = "ERROR_CODE";
    /** Constant handle at application for extracting the notification id at the application.*/
    public static final String KEY_NOTIFICATION_ID = "NOTIFICATION_ID";
    /** Constant handle at application for extracting the id of the document for which action is performed.*/
    public static final String KEY_DOCUMENT_ID = "DOCUMENT_ID";
    /** Constant handle at application for extracting the list of the documents added during the sync.*/
    public static final String KEY_ADDED_DOCUMENTS = "ADDED_DOCUMENTS";
    /** Constant handle at application for extracting the list of the documents updated during the sync.*/
    public static final String KEY_UPDATED_DOCUMENTS = "UPDATED_DOCUMENTS";
    /** Constant handle at application for extracting the list of the documents deleted during the sync.*/
    public static final String KEY_DELETED_DOCUMENTS = "DELETED_DOCUMENTS";
    /** Constant handle at application for extracting the list of the documents conflicting during the sync.*/
    public static final String KEY_CONFLICTED_DOCUMENTS = "CONFLICTED_DOCUMENTS";
    /** Constant handle at application for extracting if the upload for the document is for forced upload means wins over the server.*/
    public static final String KEY_IS_FORCE_UPLOAD = "IS_KEEP_LOCAL_REQUEST";

    /**
     * Created on the first getInstance call and reused afterwards, so the listeners set on it
     * apply to all senders.
     */
    private static NotificationManager mManager;

    /**
     * Only one listener of each kind is kept. Setting a new one replaces the old, and null turns
     * off the direct callback, but the broadcasts are still sent.
     */
    private DownloadSyncManager.DownloadSyncCompletedListener mDownloadSyncCompletedListener;
    private UploadSyncManager.UploadSyncCompleteListener mUploadCompleteListener;

    private static final String TAG = "NotificationManager";

    /**
     * This is a constructor used to create the instance of the class.
     */
    private NotificationManager() {

    }

    /**
     * This is a static method to get the singleton object of the class.
     * @return The instance created for the class
     */
    public static NotificationManager getInstance() {

        if (mManager == null) {
            mManager = new NotificationManager();
        }

        return mManager;
    }

    /**
     * This is a method used to send the broadcast to the application.
     * @param intent Intent to be posted as part of broadcast to the application
     * @throws CloudError Some exception is occurred during the execution of request
     */
    private void sendBroadcastNotification(Intent intent) throws CloudError {
        // The declared CloudError is never propagated by the public senders: each one catches
        // Exception, so a failed send is only logged.
        LocalBroadcasts.getInstance(CloudInkSpace.getCloudInkSpaceContext()).sendBroadcast(intent);
    }

    /**
     * This is a public method used for the inner components to initiate the
     * notification of the delete document error to application.
     * @param docId Id of the document for which removal error
     * @param error     Error occurred during deletion
     */
    public void sendDocumentDeleteErrorNotification(final int docId, CloudError error) {
        try {
            // Error code 601 is reported as CloudError.WIFI_NOT_AVAILABLE when the stored wifi
            // sync status is 1. Otherwise the error passes through unchanged.
            if (error != null && error.getErrorCode() == 601 && UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getWifiSyncStatus() == 1) {
                error = CloudError.WIFI_NOT_AVAILABLE;
            }
            Intent intent = new Intent(INTENT_ACTION_DOCUMENT_DELETE_FAILED);
            intent.putExtra(KEY_DOCUMENT_ID, docId);
            // With a null error, no ERROR_CODE extra is added, so receivers must handle its
            // absence.
            if (error != null) {
                // The cast selects the Parcelable overload of putExtra, so receivers read this
                // extra with getParcelableExtra.
                intent.putExtra(KEY_ERROR_CODE, (Parcelable) error);
            }

            sendBroadcastNotification(intent);
        } catch (Exception e) {
            InkLog.e(TAG, "Failed to send document delete error notification");
            InkLog.printStackTrace(e);
        }
    }

    /**
     * This is a public method used for the inner components to initiate the
     * notification of the start of document delete to application.
     * @param docId Id of the document for which removal operation started
     */
    public void sendDocumentDeleteStartedNotification(final int docId) {
        try {
            Intent intent = new Intent(INTENT_ACTION_DOCUMENT_DELETE_STARTED);
            intent.putExtra(KEY_DOCUMENT_ID, docId);
            sendBroadcastNotification(intent);

        } catch (Exception e) {
            InkLog.e(TAG, "Failed to send document delete started notification");
            InkLog.printStackTrace(e);
        }
    }

    /**
     * This is a public method used for the inner components to initiate the
     * notification of the delete document is done from the server.
     * @param docId Id of the document for which removal is done
     */
    public void sendDocumentDeletedNotification(final int docId) {
        try {
            Intent intent = new Intent(INTENT_ACTION_DOCUMENT_DELETED);
            intent.putExtra(KEY_DOCUMENT_ID, docId);
            sendBroadcastNotification(intent);
        } catch (Exception e) {
            InkLog.e(TAG, "Failed to send document upload start notification");
            InkLog.printStackTrace(e);
        }
    }

    /**
     * This is a public method used for the inner components to initiate the
     * notification of the deleted document is restored back from the server.
     * @param docId Id of the document which is restored
     */
    public void sendDocumentRestoredNotification(final int docId) {
        try {
            Intent intent = new Intent(INTENT_ACTION_DOCUMENT_RESTORED);
            intent.putExtra(KEY_DOCUMENT_ID, docId);
            sendBroadcastNotification(intent);
        } catch (Exception e) {
            InkLog.e(TAG, "Failed to send document restored notification");
            InkLog.printStackTrace(e);
        }
    }

    /**
     * This is a public method used for the inner components to initiate the
     * notification for the start of document upload.
     * @param docId Id of the document for which upload operation started
     */
    public void sendDocumentUploadStartedNotification(final int docId) {
        try {
            // The listener runs before the broadcast and inside the same try block. If it throws,
            // the broadcast is skipped and only a log line remains.
            if(mUploadCompleteListener != null) {
                mUploadCompleteListener.onUploadStart(docId);
            }

            Intent intent = new Intent(INTENT_ACTION_DOCUMENT_UPLOAD_STARTED);
            intent.putExtra(KEY_DOCUMENT_ID, docId);
            sendBroadcastNotification(intent);
        } catch (Exception e) {
            InkLog.e(TAG, "Failed to send document upload start notification");
            InkLog.printStackTrace(e);
        }
    }

    /**
     * This is a public method used for the inner components to initiate the
     * notification for the end of document upload.
     * @param docId Id of the document for which upload operation is done
     * @param isForceUpload Value indicates if the local version needs to be uploaded forcefully
     */
    public void sendDocumentUploadCompletedNotification(final int docId, final boolean isForceUpload) {
        try {
            if(mUploadCompleteListener != null) {
                mUploadCompleteListener.onUploadSuccess(docId);
            }

            Intent intent = new Intent(INTENT_ACTION_DOCUMENT_UPLOADED);
            intent.putExtra(KEY_DOCUMENT_ID, docId);
            // The extra key string is "IS_KEEP_LOCAL_REQUEST", not the constant's name, so
            // receivers must use KEY_IS_FORCE_UPLOAD.
            intent.putExtra(KEY_IS_FORCE_UPLOAD,isForceUpload);
            sendBroadcastNotification(intent);
        } catch (Exception e) {
            InkLog.e(TAG, "Failed to send document upload completed notification");
            InkLog.printStackTrace(e);
        }
    }

    /**
     * This is a public method used for the inner components to initiate the
     * notification if an error occur during the document upload.
     * @param docId Id of the document for which error is occurred.
     * @param error Error values representing the error occurred
     */
    public void sendDocumentUploadErrorNotification(final int docId, CloudError error) {
        try {
            // The listener is told only the document id, and this happens before the 601 remapping
            // below.
            if(mUploadCompleteListener != null) {
                mUploadCompleteListener.onUploadFailure(docId);
            }

            if (error != null && error.getErrorCode() == 601 && UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getWifiSyncStatus() == 1) {
                error = CloudError.WIFI_NOT_AVAILABLE;
            }
            Intent intent = new Intent(INTENT_ACTION_DOCUMENT_UPLOAD_ERROR);
            intent.putExtra(KEY_DOCUMENT_ID, docId);
            if (error != null) {
                intent.putExtra(KEY_ERROR_CODE, (Parcelable) error);
            }

            sendBroadcastNotification(intent);
        } catch (Exception e) {
            InkLog.e(TAG, "Failed to send document upload error notification");
            InkLog.printStackTrace(e);
        }
    }

    /**
     * This is a public method used for the inner components to initiate the
     * notification of the end of download sync with the server.
     * Note : Make sure to call this method at the end of batch sync to notify the user that the batch is completed.
     * @param batchId Id of the batch whose notifications are sent
     */
    public void sendDownloadSyncCompletedNotification(int batchId) {
        try {
            ArrayList<Integer> addedDocIds = new ArrayList<>();
            ArrayList<Integer> deletedDocIds = new ArrayList<>();
            ArrayList<NotificationData.Document> updatedDocumentList = new ArrayList<>();
            ArrayList<NotificationData.Document> conflictedDocumentList = new ArrayList<>();

            // A batchId of 0 or less skips the database and the listener, but still broadcasts
            // DOCUMENT_UPDATED with all four lists empty.
            if(batchId > 0) {
                ArrayList<Integer> updatedDocIds = new ArrayList<>();
                ArrayList<Integer> conflictedDocIds = new ArrayList<>();

                NotificationDao notificationDao = NotificationDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                updatedDocumentList = NotificationEntity.convertToNotificationDocument(notificationDao.getUpdateNotification(batchId));

                // Documents added on the server or locally, and those deleted on the server, move
                // to the id lists and are removed from updatedDocumentList. Any other action, for
                // example DELETED_LOCALLY, stays in the broadcast's updated map list. Only UPDATED
                // ids reach the listener.
                for (Iterator<NotificationData.Document> itr = updatedDocumentList.listIterator(); itr.hasNext(); ) {
                    NotificationData.Document document = itr.next();
                    if (document.getAction() == NotificationData.ADDED_ON_SERVER || document.getAction() == NotificationData.ADDED_LOCALLY) {
                        addedDocIds.add(document.getDocumentId());
                        itr.remove();
                    } else if (document.getAction() == NotificationData.DELETED_ON_SERVER) {
                        deletedDocIds.add(document.getDocumentId());
                        itr.remove();
                    } else {
                        if (document.getAction() == NotificationData.UPDATED) {
                            updatedDocIds.add(document.getDocumentId());
                        }
                    }
                }

                // Conflicts are not filtered by action, so every conflicted document id goes to
                // the listener.
                conflictedDocumentList = NotificationEntity.convertToNotificationDocument(notificationDao.getConflictNotification(batchId));
                for (Iterator<NotificationData.Document> itr = conflictedDocumentList.listIterator(); itr.hasNext(); ) {
                    NotificationData.Document document = itr.next();
                    conflictedDocIds.add(document.getDocumentId());
                }

                if(mDownloadSyncCompletedListener != null) {
                    mDownloadSyncCompletedListener.onDownloadSyncCompleted(addedDocIds, deletedDocIds,
                            updatedDocIds, conflictedDocIds);
                }
            }

            Intent intent = new Intent(INTENT_ACTION_DOCUMENT_UPDATED);
            intent.putIntegerArrayListExtra(KEY_ADDED_DOCUMENTS, addedDocIds);
            // The map lists are ArrayLists of HashMaps, so the Serializable overload is used and
            // receivers read them with getSerializableExtra.
            intent.putExtra(KEY_UPDATED_DOCUMENTS, NotificationData.convertDocumentListAsMapList(updatedDocumentList));
            intent.putIntegerArrayListExtra(KEY_DELETED_DOCUMENTS, deletedDocIds);
            intent.putExtra(KEY_CONFLICTED_DOCUMENTS, NotificationData.convertDocumentListAsMapList(conflictedDocumentList));
            // Logs the counts as added, updated, deleted and conflicted, for example "[+ 2][= 1][-
            // 0][x 1]". The "=" count is taken after filtering, so it includes non-UPDATED actions
            // still in the list.
            InkLog.e(TAG, "[+ " + addedDocIds.size() + "][= "+ updatedDocumentList.size() +"][- "+ deletedDocIds.size() +"][x "+ conflictedDocumentList.size() +"]");
            sendBroadcastNotification(intent);
        } catch (Exception e) {
            InkLog.e(TAG, "Failed to send download sync completed notification");
            InkLog.printStackTrace(e);
        }
    }

    /**
     * This is a public method used for the inner components to initiate the
     * notification of on the error occurred during the download sync with the server.
     * @param error Error values representing the error occurred
     */
    public void sendDownloadSyncFailedNotification(CloudError error) {
        try {
            if (error != null && error.getErrorCode() == 601 && UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getWifiSyncStatus() == 1) {
                error = CloudError.WIFI_NOT_AVAILABLE;
            }

            Intent intent = new Intent(INTENT_ACTION_DOWNLOAD_SYNC_FAILED);
            // Unlike the delete and upload error senders, this puts the extra even when error is
            // null.
            intent.putExtra(KEY_ERROR_CODE, (Parcelable) error);
            sendBroadcastNotification(intent);
        } catch (Exception e) {
            InkLog.e(TAG, "Failed to send download sync failed notification");
            InkLog.printStackTrace(e);
        }
    }

    /**
     * This is a public method used for the inner components to initiate the
     * notification of on the start of the download sync with the server.
     */
    public void sendDownloadSyncStartedNotification() {
        try {
            Intent intent = new Intent(INTENT_ACTION_DOWNLOAD_SYNC_STARTED);
            sendBroadcastNotification(intent);
        } catch (Exception e) {
            InkLog.e(TAG, "Failed to send download sync start notification");
            InkLog.printStackTrace(e);
        }
    }

    /**
     * This is a public method used for the inner components to initiate the
     * notification of the result of the ink space initialization.
     * @param responseCode  Response code value indicating if the initialization is completed
     * @param error Error values representing the error occurred
     */
    public void sendInkSpaceInitNotification(int responseCode, CloudError error) {
        try {
            Intent intent = new Intent(INTENT_ACTION_INKSPACE_INIT);
            // SERVICE_STATUS is 1 for response code 200, 2 for error codes 601, 503 and 604, and 0
            // for anything else. When the code is not 200, error is read, so a null error makes
            // this throw; the exception is caught and no broadcast is sent.
            if (responseCode == 200) {
                intent.putExtra(KEY_SERVICE_STATUS, 1);
            }else if (error.getErrorCode() == 601){
                // Only the 601 branch applies the wifi remapping. The 503 and 604 errors are sent
                // unchanged.
                if (UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getWifiSyncStatus() == 1){
                    error = CloudError.WIFI_NOT_AVAILABLE;
                }

                intent.putExtra(KEY_SERVICE_STATUS, 2);
                intent.putExtra(KEY_ERROR_CODE, (Parcelable) error);
            }else if (error.getErrorCode() == 503 || error.getErrorCode() == 604){
                intent.putExtra(KEY_SERVICE_STATUS, 2);
                intent.putExtra(KEY_ERROR_CODE, (Parcelable) error);
            }else{
                intent.putExtra(KEY_SERVICE_STATUS, 0);
                intent.putExtra(KEY_ERROR_CODE, (Parcelable) error);
            }
            sendBroadcastNotification(intent);
        } catch (Exception e) {
            InkLog.e(TAG, "Failed to send download sync failed notification");
            InkLog.printStackTrace(e);
        }
    }

    public void setDownlaodCompleteListener(DownloadSyncManager.DownloadSyncCompletedListener listener) {
        mDownloadSyncCompletedListener = listener;
    }

    public void setUploadCompleteListener(UploadSyncManager.UploadSyncCompleteListener listener) {
        this.mUploadCompleteListener = listener;
    }
}
