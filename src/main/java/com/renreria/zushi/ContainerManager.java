/*
 * Gives callers the current user's documents, pending change notices and sync settings, turning
 * stored document rows into typed document objects and stored flags into booleans and numbers.
 * Most methods fetch a data-access singleton and then read or write through it. Document calls use
 * DocumentDao with the context held here. User settings and notifications use UserDao and
 * NotificationDao with the app-wide CloudInkSpace context. Setters that affect syncing write the
 * new value first and only then start, stop or reschedule the upload and download sync managers,
 * so a failed write throws a CloudError before any sync state changes.
 */
package com.renreria.zushi;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.widget.SyncStatusCodes;

import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.classes.CanvasDocument;
import com.renreria.zushi.classes.ConflictedDocument;
import com.renreria.zushi.classes.GenericDocument;
import com.renreria.zushi.classes.InkSpaceDocument;
import com.renreria.zushi.classes.PageDocument;
import com.renreria.zushi.dao.DocumentDao;
import com.renreria.zushi.dao.NotificationDao;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.NotificationEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.NotificationData;
import com.renreria.zushi.helpers.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Lint would otherwise suggest a sparse array for the HashMap of Integer to Integer that
 * deleteDocuments returns.
 */
@SuppressLint("UseSparseArrays")
public class ContainerManager
{
    /**
     * Log tag for the debug messages the setters write when a requested state is already in place.
     */
    private static final String TAG = "InkSpaceFileManager";

    /**
     * Shared instance, created lazily by getContainerManager.
     */
    private static ContainerManager manager;

    /**
     * Context handed to DocumentDao.getInstance in every document method.
     */
    private Context mContext;

	private ContainerManager(Context context)
	{
		mContext = context;
	}

	/**
	 * Only the context passed on the first call is stored; later calls return the existing
	 * instance and ignore their argument.
	 */
	public static ContainerManager getContainerManager(Context context)
	{
		if(manager == null)
			manager = new ContainerManager(context);
        
		return manager;
	}

    /**
     * Pairs with getPendingUpdates, whose NOTIFICATION_ID extra holds the largest pending
     * notification id as a string; the id is passed to NotificationDao unchanged.
     */
    public void clearPendingUpdates(String notificationId) throws CloudError
    {
        NotificationDao notificationDao = NotificationDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        notificationDao.clearPendingNotification(notificationId);
    }

    /**
     * Inserts a new row owned by the current user with the canvas type code and edit status 1. A
     * null entity from the DAO becomes a CloudError with code 701, so callers never get a wrapper
     * around null.
     */
    public CanvasDocument createCanvasDocument() throws CloudError
    {
        String currentUserId = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId();

        // document types: 0 = page, 1 = canvas, 2 = generic
        ContentValues contentValues = new ContentValues();
        contentValues.put("user_id", currentUserId);
        contentValues.put("document_type", (short) 1);
        contentValues.put("edit_status", 1);

        DocumentEntity documentEntity = DocumentDao.getInstance(mContext).createDocument(contentValues);

        if(documentEntity == null)
        {
            CloudError cloudError = new CloudError();
            cloudError.setErrorCode(701);
            cloudError.setMessage("An internal error has occured. Please try again later");
            throw cloudError;
        }

        return new CanvasDocument(documentEntity);
    }

    /**
     * Same steps as createCanvasDocument, but with type code 2 and a GenericDocument wrapper.
     */
    public GenericDocument createGenericDocument() throws CloudError
    {
        String currentUserId = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId();

        ContentValues contentValues = new ContentValues();
        contentValues.put("user_id", currentUserId);
        contentValues.put("document_type", (short) 2);
        contentValues.put("edit_status", 1);

        DocumentEntity documentEntity =	DocumentDao.getInstance(mContext).createDocument(contentValues);

        if(documentEntity == null)
        {
            CloudError cloudError = new CloudError();
            cloudError.setErrorCode(701);
            cloudError.setMessage("An internal error has occured. Please try again later");
            throw cloudError;
        }

        return new GenericDocument(documentEntity);
    }

    /**
     * Same steps as createCanvasDocument, but with type code 0 and a PageDocument wrapper.
     */
    public PageDocument createPageDocument() throws CloudError
    {
        String currentUserId = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId();

        ContentValues contentValues = new ContentValues();
        contentValues.put("user_id", currentUserId);
        contentValues.put("document_type", (short) 0);
        contentValues.put("edit_status", 1);

        DocumentEntity documentEntity =	DocumentDao.getInstance(mContext).createDocument(contentValues);

        if(documentEntity == null)
        {
            CloudError cloudError = new CloudError();
            cloudError.setErrorCode(701);
            cloudError.setMessage("An internal error has occured. Please try again later");
            throw cloudError;
        }

        return new PageDocument(documentEntity);
    }

    /**
     * Returns one result code per requested id. Accepted documents map to 200 and rejected ones to
     * a CloudError code. Accepted rows are either removed locally at once or flagged as deleted
     * and queued for upload sync. Example: for ids [5, 9], id 5 is found, owned, not conflicted,
     * has server id -1 and is not syncing, so its row is deleted and it maps to 200; id 9 is not
     * returned by the lookup, so it maps to DOCUMENT_NOT_FOUND.
     */
    public HashMap<Integer, Integer> deleteDocuments(List<Integer> documentIds, boolean isForcedDelete) throws CloudError
    {
        String currentUserId = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId();

        HashMap<Integer, Integer> deleteDocumentResults = new HashMap<Integer, Integer>();
        ArrayList<Integer> undeletedDocuments = new ArrayList<Integer>();

        ArrayList<Integer> trueDeleteDocuments = new ArrayList<Integer>();

        DocumentDao documentDao = DocumentDao.getInstance(mContext);

        // Ids that the lookup does not return are caught by the undeletedDocuments pass after the
        // loop.
        List<DocumentEntity> searchResults = documentDao.getDocumentList(documentIds);

        // Starts with every requested id; each id found by the lookup is removed below, so only
        // ids with no row are left.
        undeletedDocuments.addAll(documentIds);

        for(DocumentEntity documentEntity : searchResults)
        {
            // Checks run in order and the first match sets the result: a nonzero delete status is
            // reported as not found, a different owner as unauthorized access, and a conflict as
            // conflicted unless isForcedDelete is set.
            if(documentEntity.getDeleteStatus() != 0){
                deleteDocumentResults.put(documentEntity.getLocalId(), CloudError.DOCUMENT_NOT_FOUND.getErrorCode());
            }
            else if(!documentEntity.getUserId().equals(currentUserId))
            {
                deleteDocumentResults.put(documentEntity.getLocalId(), CloudError.UN_AUTHORIZED_ACCESS.getErrorCode());
            }
            else if(documentDao.isDocumentConflicted(documentEntity.getLocalId()) && (!isForcedDelete))
            {
                deleteDocumentResults.put(documentEntity.getLocalId(), CloudError.DOCUMENT_CONFLICTED.getErrorCode());
            }
            else{
                deleteDocumentResults.put(documentEntity.getLocalId(), 200);
                // A row is removed outright only when it is not in the SYNCING state and either
                // its server id is -1 or its resolve-conflict value is 2; every other accepted row
                // goes to trueDeleteDocuments.
                if(documentEntity.getServerId() == -1 && (documentEntity.getSyncStatus() != InkSpaceFileManager.SyncStatus.SYNCING.ordinal()))
                    documentDao.deleteDocument(documentEntity.getLocalId());
                else if(documentEntity.getResolveConflict() == 2 && (documentEntity.getSyncStatus() != InkSpaceFileManager.SyncStatus.SYNCING.ordinal()))
                    documentDao.deleteDocument(documentEntity.getLocalId());
                else
                    trueDeleteDocuments.add(documentEntity.getLocalId());
            }
            // The cast picks List.remove(Object), which removes the id by value; with an int
            // argument, remove would treat the id as an index.
            undeletedDocuments.remove((Integer)documentEntity.getLocalId());
        }

        // Whatever is left had no row in the lookup, so each gets DOCUMENT_NOT_FOUND.
        for(int documentId : undeletedDocuments){
            deleteDocumentResults.put(documentId, CloudError.DOCUMENT_NOT_FOUND.getErrorCode());
        }

        // Runs after all results are recorded. Each id is flagged as deleted, passing
        // isForcedDelete on, and then moved to the front of the upload sync order.
        for(int documentId : trueDeleteDocuments){
            documentDao.updateDeleteStatus(currentUserId, documentId, isForcedDelete);
            UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocumentAsNext(documentId);
        }

        return deleteDocumentResults;
    }

    /**
     * The stored flag counts as enabled only when it equals 1.
     */
    public boolean getAutoUploadStatus() throws CloudError
    {
        UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

        return userDao.getAutoUploadStatus() == 1;
    }

    /**
     * The stored limit is in bytes and is returned in whole megabytes; integer division truncates,
     * so 1572864 bytes gives 1.
     */
    public int getCacheLimit() throws CloudError
    {
        UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

        return (int) (userDao.getCacheLimit() / 1024L / 1024L);
    }

    /**
     * Returns true only when the stored cache flag equals 1.
     */
    public boolean getCacheStatus() throws CloudError
    {
        UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

        return userDao.getCacheStatus() == 1;
    }

    /**
     * Throws NOT_CONFLICTED before any read. Otherwise pairs the main stored entity with its
     * conflicted copy.
     */
    public ConflictedDocument getConflictedDetails(int localId) throws CloudError
    {
        DocumentDao documentDao = DocumentDao.getInstance(mContext);

        if(!documentDao.isDocumentConflicted(localId))
            throw CloudError.NOT_CONFLICTED;

        DocumentEntity originalDocumentEntity = documentDao.getDocument(localId);
        DocumentEntity conflictedDocumentEntity = documentDao.getConflictedDocumentOnly(localId);

        return new ConflictedDocument(originalDocumentEntity, conflictedDocumentEntity);
    }

    /**
     * The type code picks the wrapper class; a code outside 0 to 2 throws DOCUMENT_NOT_FOUND.
     */
    public InkSpaceDocument getDocument(int documentId) throws CloudError
    {
        DocumentDao documentDao = DocumentDao.getInstance(mContext);

        DocumentEntity documentEntity = documentDao.getDocument(documentId);

        switch (documentEntity.getDocumentType())
        {
            case 1:
                return new CanvasDocument(documentEntity);
            case 2:
                return new GenericDocument(documentEntity);
            case 0:
                return new PageDocument(documentEntity);
        }

        throw CloudError.DOCUMENT_NOT_FOUND;
    }

    /**
     * Returns an empty list when the DAO yields null or no rows. Entities whose type code is
     * outside 0 to 2 are skipped, so the result can be shorter than the stored list.
     */
    public ArrayList<InkSpaceDocument> getDocumentList(InkSpaceFileManager.SortOrder sortOrder) throws CloudError
    {
        UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        String currentUserId = userDao.getUserId();

        DocumentDao documentDao = DocumentDao.getInstance(mContext);
        ArrayList<DocumentEntity> documents = documentDao.getDocumentList(currentUserId, sortOrder);

        ArrayList<InkSpaceDocument> inkSpaceDocuments = new ArrayList<InkSpaceDocument>();
        if(documents != null && documents.size() > 0)
        {
            for (DocumentEntity document : documents)
            {
                switch (document.getDocumentType())
                {
                    case 1:
                        inkSpaceDocuments.add(new CanvasDocument(document));
                        break;
                    case 2:
                        inkSpaceDocuments.add(new GenericDocument(document));
                        break;
                    case 0:
                        inkSpaceDocuments.add(new PageDocument(document));
                        break;
                }
            }
        }
        return inkSpaceDocuments;
    }

    public boolean getDownloadSyncStatus() throws CloudError
    {
        UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        return userDao.getDownloadSyncStatus() == 1;
    }

    /**
     * Builds an Intent with five extras. With no pending notifications, NOTIFICATION_ID is null
     * and the four lists are empty.
     */
    public Intent getPendingUpdates() throws CloudError
    {
        ArrayList<Integer> addedDocumentIds = new ArrayList<Integer>();
        ArrayList<Integer> deletedDocumentIds = new ArrayList<Integer>();

        ArrayList<NotificationData.Document> updatedDocuments = new ArrayList<NotificationData.Document>();
        ArrayList<NotificationData.Document> conflictedDocuments = new ArrayList<NotificationData.Document>();

        String notificationId = null;

        NotificationDao notificationDao = NotificationDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

        ArrayList<Integer> pendingNotificationIds = notificationDao.getPendingNotificationIds();

        if(pendingNotificationIds != null && pendingNotificationIds.size() > 0)
        {
            // Both queries use the same pending ids, so one id can feed both the updated and the
            // conflicted list.
            ArrayList<NotificationEntity> pendingUpdatedNotification = notificationDao.getPendingUpdateNotification(pendingNotificationIds);
            ArrayList<NotificationEntity> pendingConflictedNotification = notificationDao.getPendingConflictNotification(pendingNotificationIds);

            updatedDocuments = NotificationEntity.convertToNotificationDocument(pendingUpdatedNotification);
            conflictedDocuments = NotificationEntity.convertToNotificationDocument(pendingConflictedNotification);

            // An explicit iterator lets matching entries be taken out during the pass; removing
            // through the list itself inside a for-each would throw
            // ConcurrentModificationException.
            Iterator<NotificationData.Document> iterator = updatedDocuments.listIterator();

            // actions 2 and 3 count as added, 4 as deleted; the rest stay as updated
            while (iterator.hasNext())
            {
                NotificationData.Document document = iterator.next();

                if(document.getAction() == 2 || document.getAction() == 3)
                {
                    addedDocumentIds.add(document.getDocumentId());
                    iterator.remove();
                }
                else if(document.getAction() == 4)
                {
                    deletedDocumentIds.add(document.getDocumentId());
                    iterator.remove();
                }
            }

            // Linear scan for the largest pending id; for [7, 12, 9] the result is 12.
            int max = pendingNotificationIds.get(0);

            for(int i = 1; i< pendingNotificationIds.size(); i++)
            {
                int val = pendingNotificationIds.get(i);
                if(val > max)
                    max = val;
            }
            notificationId = SyncStatusCodes.concat("", max);
        }

        Intent intent = new Intent();
        intent.putExtra("NOTIFICATION_ID", notificationId);
        intent.putIntegerArrayListExtra("ADDED_DOCUMENTS", addedDocumentIds);
        // The updated and conflicted lists are turned into lists of maps before being put into the
        // Intent; the conflicted list is never split by action.
        intent.putExtra("UPDATED_DOCUMENTS", NotificationData.convertDocumentListAsMapList(updatedDocuments));
        intent.putIntegerArrayListExtra("DELETED_DOCUMENTS", deletedDocumentIds);
        intent.putExtra("CONFLICTED_DOCUMENTS", NotificationData.convertDocumentListAsMapList(conflictedDocuments));

        return intent;
    }

    /**
     * Returns the stored interval in minutes, the same unit setSyncInterval takes.
     */
    public int getSyncInterval() throws CloudError
    {
        UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        return userDao.getSyncInterval();
    }

    /**
     * The overall status comes from DocumentDao for the current user; any value of 0 or below
     * counts as in sync and returns true.
     */
    public boolean getSyncStatus() throws CloudError
    {
        String currentUserId = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId();

        DocumentDao documentDao = DocumentDao.getInstance(mContext);

        int syncStatus = documentDao.getOverallSyncStatus(currentUserId);

        if (syncStatus <= 0)
            return true;

        return false;
    }

    /**
     * Returns true only when the stored Wi-Fi sync flag equals 1.
     */
    public boolean getWifiSyncStatus() throws CloudError
    {
        UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

        return userDao.getWifiSyncStatus() == 1;
    }

    /**
     * Returns 1 without touching storage or the upload queue when the flag already matches. After
     * a successful write, enabling queues pending documents and disabling clears the upload queue.
     */
    public int setAutoUploadStatus(boolean isEnabled) throws CloudError
    {
        if(getAutoUploadStatus() == isEnabled)
        {
            InkLog.d(TAG, "Auto upload status is already " + isEnabled + "!!!!!");
            return 1;
        }

        int status = (isEnabled) ? 1 : 0;

        UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

        int rowsUpdated = userDao.updateAutoUploadStatus(status);

        // Throwing here, before the queue calls, keeps the upload queue consistent with the stored
        // flag when the update affects no rows.
        if(rowsUpdated <= 0)
        {
            throw CloudError.INTERNAL_ERROR;
        }

        if(isEnabled)
            UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).addPendingDocumentsToSyncQueue();
        else
            UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).clearUploadQueue();

        return rowsUpdated;
    }

    /**
     * Converts megabytes to bytes in int arithmetic; the product stays within int range for values
     * up to 2047. The setting is written even when it already matches, with no equality check.
     */
    public int setCacheLimit(int cacheLimitInMB) throws CloudError
    {
        UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

        int rowsUpdated = userDao.updateCacheLimit(cacheLimitInMB * 1024 * 1024);

        if (rowsUpdated <= 0)
            throw CloudError.INTERNAL_ERROR;

        return rowsUpdated;
    }

    /**
     * Returns 1 when the flag already matches; otherwise writes 1 or 0 and throws INTERNAL_ERROR
     * if no row changes. No sync manager is involved.
     */
    public int setCacheStatus(boolean isEnabled) throws CloudError
    {
        if(getCacheStatus() == isEnabled){
            InkLog.d(TAG, "Cache status is already " + isEnabled + "!!!!!");
            return 1;
        }

        int status = (isEnabled) ? 1 : 0;

        UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

        int rowsUpdated = userDao.updateCacheStatus(status);

        if(rowsUpdated <= 0)
        {
            throw CloudError.INTERNAL_ERROR;
        }

        return rowsUpdated;
    }

    /**
     * Returns 1 early when unchanged. After a successful write, enabling starts a download sync
     * and disabling stops it.
     */
    public int setDownloadSyncStatus(boolean isEnabled) throws CloudError
    {
        if(getDownloadSyncStatus() == isEnabled)
        {
            InkLog.d(TAG, "Download sync status is already " + isEnabled + "!!!!!");
            return 1;
        }

        int status = (isEnabled) ? 1 : 0;

        UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

        int rowsUpdated = userDao.updateDownloadSyncStatus(status);

        if(rowsUpdated <= 0)
        {
            throw CloudError.INTERNAL_ERROR;
        }

        if(isEnabled)
            DownloadSyncManager.getInstance().sync();
        else
            DownloadSyncManager.getInstance().stopSync();

        return rowsUpdated;
    }

    /**
     * Written even when unchanged. Rescheduling happens only after the write succeeds and only
     * while download sync is on; otherwise the new interval just sits in storage.
     */
    public int setSyncInterval(int syncIntervalInMin) throws CloudError
    {
        UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

        int rowsUpdated = userDao.updateSyncInterval(syncIntervalInMin);

        if (rowsUpdated <= 0)
            throw CloudError.INTERNAL_ERROR;

        if(getDownloadSyncStatus())
            DownloadSyncManager.getInstance().reScheduleDownloadSync();

        return rowsUpdated;
    }

    /**
     * Returns 1 early when unchanged. Enabling only stores the flag.
     */
    public int setWifiSyncStatus(boolean isEnabled) throws CloudError
    {
        if(getWifiSyncStatus() == isEnabled){
            InkLog.d(TAG, "Wi-Fi sync status is already " + isEnabled + "!!!!!");
            return 1;
        }

        int status = (isEnabled) ? 1 : 0;

        UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

        int rowsUpdated = userDao.updateWifiSyncStatus(status);

        if(rowsUpdated <= 0){
            throw CloudError.INTERNAL_ERROR;
        }

        // Disabling while online, for a user whose InkSpace and user status strings both equal
        // "1", processes pending uploads at once.
        if(!isEnabled && Utilities.isOnline(false)){
            boolean isVerified = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getInkSpaceStatus().equals(String.valueOf(1));
            boolean isUserActive = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserStatus().equals(String.valueOf(1));

            if(isVerified && isUserActive)
            {
                UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).processAnyPendingUploads(true);

                // With auto upload on, all pending documents are queued; with it off, only pending
                // deletions are, so deletions still reach sync.
                if(UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAutoUploadStatus() == 1)
                    UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).addPendingDocumentsToSyncQueue();
                else
                    UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).addPendingDeletedDocumentsToSyncQueue();

                // Download sync is started here only if that setting is enabled.
                if (UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getDownloadSyncStatus() == 1)
                    DownloadSyncManager.getInstance().sync();
            }
        }
        return rowsUpdated;
    }
    
    /**
     * Paged form of getDocumentList. A count of zero or less throws INVALID_COUNT before any
     * lookup. The offset is passed to the DAO unchecked, and unknown type codes are skipped as in
     * the unpaged form.
     */
    public ArrayList<InkSpaceDocument> getDocumentList(int offset, int count, InkSpaceFileManager.SortOrder sortOrder) throws CloudError
    {
        if(count <= 0)
            throw CloudError.INVALID_COUNT;
        
        UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        String currentUserId = userDao.getUserId();

        DocumentDao documentDao = DocumentDao.getInstance(mContext);
        ArrayList<DocumentEntity> documents = documentDao.getDocumentList(currentUserId, offset, count, sortOrder);

        ArrayList<InkSpaceDocument> inkSpaceDocuments = new ArrayList<InkSpaceDocument>();
        if(documents != null && documents.size() > 0)
        {
            for (DocumentEntity document : documents)
            {
                switch (document.getDocumentType())
                {
                    case 1:
                        inkSpaceDocuments.add(new CanvasDocument(document));
                        break;
                    case 2:
                        inkSpaceDocuments.add(new GenericDocument(document));
                        break;
                    case 0:
                        inkSpaceDocuments.add(new PageDocument(document));
                        break;
                }
            }
        }
        return inkSpaceDocuments;
    }
}
