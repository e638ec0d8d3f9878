/*
 * Wraps one locally stored document record and exposes it to callers, copying its scalar fields
 * from a DocumentEntity or a Parcel. Most public methods first call
 * Utilities.throwErrorOnServiceDisabled, and values that change outside this object (metadata,
 * conflict state, sync status) are read back from DocumentDao on each call rather than from the
 * cached fields. Renaming, metadata edits and conflict resolution run under the shared
 * UploadSyncManager.GLOBAL_EDIT_LOCK. Renaming and metadata edits also refuse to run while updates
 * are pending and start a document sync when the user's auto-upload flag is 1. sync() checks the
 * document's content by subtype before handing it to UploadSyncManager, and queues a record
 * instead when offline or when a version update is required.
 */
package com.renreria.zushi.classes;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.DocumentDao;
import com.renreria.zushi.dao.ElementDao;
import com.renreria.zushi.dao.PageDao;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Abstract base for the document kinds that sync() tells apart with instanceof: PageDocument,
 * CanvasDocument and GenericDocument. It implements Parcelable through writeToParcel and the
 * Parcel constructor.
 */
public abstract class InkSpaceDocument implements Parcelable {

    private static final String TAG = "InkSpaceDocument";

    /**
     * Choices passed to manageConflict, each mapped to its own DocumentDao resolution call.
     */
    public enum ManageConflict {
        MANAGE_CONFLICT_KEEP_LOCAL_VERSION,
        MANAGE_CONFLICT_KEEP_SERVER_VERSION,
        MANAGE_CONFLICT_SAVE_AS_NEW;
    }

    /**
     * Set only by removeReference. It is not written to the parcel, so a copy rebuilt from a
     * Parcel starts as false.
     */
    public boolean isRemoved = false;

    private int id;
    private int pageId;
    private String name;
    private int version;
    private long createdDate;
    private long lastModifiedDate;
    private long lastSyncDate;
    /**
     * Snapshot taken at construction. isConflicted and getConflictedVersion ask DocumentDao
     * instead of reading this field.
     */
    private boolean conflictStatus;
    private boolean deleteStatus;
    /**
     * Snapshot of the entity's integer sync status, carried only through the parcel. getSyncStatus
     * queries DocumentDao rather than returning this value.
     */
    private int sycStatus;

    /**
     * The entity's integer flags become booleans only when they equal 1, so any other value, such
     * as 0 or 2, reads as false.
     */
    public InkSpaceDocument(DocumentEntity documentEntity) {
        id = documentEntity.getLocalId();
        name = documentEntity.getDocumentName();
        version = documentEntity.getVersion();
        createdDate = documentEntity.getCreatedDate();
        lastModifiedDate = documentEntity.getModifiedDate();
        lastSyncDate = documentEntity.getLastSyncDate();
        deleteStatus = documentEntity.getDeleteStatus() == 1;
        sycStatus = documentEntity.getSyncStatus();
        conflictStatus = documentEntity.getConflictStatus() == 1;
        pageId = documentEntity.getPageId();
    }

    /**
     * Every internal call to getId() repeats the service check, so methods that use it
     * mid-operation can also fail with that error partway through.
     */
    public int getId() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return id;
    }

    public String getName() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return name;
    }

    /**
     * Validation runs in a fixed order. Null or empty gives DOCUMENT_NAME_EMPTY, a raw length over
     * 99 gives DOCUMENT_NAME_EXCEEDS_LIMIT, and whitespace-only gives DOCUMENT_NAME_INVALID. The
     * limit is checked before trimming, so 100 characters that trim to 98 are still rejected,
     * while "  abc  " (7 characters) passes and is stored as "abc".
     */
    public void setName(String documentName) throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        // This check runs before the lock is taken, so a pending-updates error is thrown without
        // waiting on GLOBAL_EDIT_LOCK.
        Utilities.throwErrorOnPendingUpdates(id);
         synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
             String trimmedName;
             try {
                 if (documentName == null || documentName.length() == 0)
                     throw CloudError.DOCUMENT_NAME_EMPTY;
                 else if (documentName.length() > 99)
                     throw CloudError.DOCUMENT_NAME_EXCEEDS_LIMIT;
                 else if (documentName.trim().length() == 0)
                     throw CloudError.DOCUMENT_NAME_INVALID;
                 trimmedName = documentName.trim();
                 String userId = UserDao.getInstance(CloudInkSpace.
                         getCloudInkSpaceContext()).getUserId();

                 // The DAO returns the number of rows changed, and zero or fewer counts as a
                 // failure. In that case the cached name stays as it was and INTERNAL_ERROR is
                 // thrown.
                 int updated = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                         .updateDocumentName(userId, getId(), trimmedName);
                 if (updated <= 0) {
                     InkLog.w(TAG, "Failed to update document name of document with ID " + getId());
                     throw CloudError.INTERNAL_ERROR;
                 }
                 // The in-memory name changes only after the database write succeeds, which keeps
                 // the two in step.
                 name = trimmedName;
                 // Sync is triggered only when the user's auto-upload status is exactly 1.
                 // Otherwise the change stays local until sync() is called.
                 if (UserDao.getInstance(CloudInkSpace.
                         getCloudInkSpaceContext()).getAutoUploadStatus() == 1) {
                     UploadSyncManager.getInstance(CloudInkSpace.
                             getCloudInkSpaceContext()).syncDocument(id);
                 }
             } catch(CloudError error) {
                 // CloudError values are rethrown unchanged. Any other exception, including one
                 // thrown from syncDocument, is reported only as INTERNAL_ERROR.
                 throw error;
             } catch(Exception e) {
                 throw CloudError.INTERNAL_ERROR;
             }
         }
    }

    public int getVersion() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return version;
    }

    public long getCreatedDate() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return createdDate;
    }

    public long getLastModifiedDate() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return lastModifiedDate;
    }

    public long getLastSyncDate() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return lastSyncDate;
    }

    public boolean isDeleted() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return deleteStatus;
    }

    /**
     * Returns this document's metadata as a key-to-value map, choosing between the edited and the
     * base metadata sources according to the stored document entity.
     */
    public HashMap<String, String> getMetaDataList() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        try {
            InkSpaceDocument document = this;
            DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            DocumentEntity documentEntity = documentDao.getDocument(id);
            ArrayList<MetaDataEntity> metaDataEntities = new ArrayList<>();
            // The edited metadata list is used when property edits are marked (status 1) or when
            // the resolve-conflict value is 2. Any other combination reads the base list.
            if(documentEntity.getDocumentPropertyEditStatus() == 1) {
                metaDataEntities.addAll(documentDao.getMetaDataList(document.getId()));
            } else if(documentEntity.getResolveConflict() == 2) {
                metaDataEntities.addAll(documentDao.getMetaDataList(document.getId()));
            } else {
                metaDataEntities.addAll(documentDao.getMetaDataListBase(document.getId()));
            }
            // A document with no metadata rows gives a conversion of an empty list.
            return MetaDataEntity.convertAsMap(metaDataEntities);
        } catch (Exception e) {
            // A CloudError, such as one from getId(), is passed through unchanged. Anything else,
            // including a null entity, becomes INTERNAL_ERROR.
            if (e instanceof CloudError) throw (CloudError) e;
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Looks up a single key using the same edited-versus-base selection as getMetaDataList, so
     * both methods agree for the same document state.
     */
    public String getMetaData(String key) throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        MetaDataEntity metaDataEntity = null;
        try {
            DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            DocumentEntity documentEntity = documentDao.getDocument(id);
            if(documentEntity.getDocumentPropertyEditStatus() == 1) {
                metaDataEntity = documentDao.getMetaData(this.getId(), key);
            } else if(documentEntity.getResolveConflict() == 2) {
                metaDataEntity = documentDao.getMetaData(this.getId(), key);
            } else {
                metaDataEntity = documentDao.getBaseMetaData(this.getId(), key);
            }
            // A missing key gives null rather than an error.
            return (metaDataEntity != null) ? metaDataEntity.getValue() : null;
        } catch (Exception e) {
            if (e instanceof CloudError) throw (CloudError) e;
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Stores a key/value pair for this document under the current user, then syncs the document if
     * auto-upload is on.
     */
    public void addMetaData(String key, String value) throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        Utilities.throwErrorOnPendingUpdates(id);
        // Holding GLOBAL_EDIT_LOCK serialises this edit with the other locked edits and conflict
        // handling in this class.
        synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
            try {
                Context context = CloudInkSpace.getCloudInkSpaceContext();
                String userId = UserDao.getInstance(context).getUserId();
                DocumentDao documentDao = DocumentDao.getInstance(context);
                documentDao.addMetaData(userId, this.getId(), key, value);
                if (UserDao.getInstance(CloudInkSpace.
                        getCloudInkSpaceContext()).getAutoUploadStatus() == 1) {
                    UploadSyncManager.getInstance(CloudInkSpace
                            .getCloudInkSpaceContext()).syncDocument(id);
                }
            } catch (Exception e) {
                if (e instanceof CloudError) throw (CloudError) e;
                throw CloudError.INTERNAL_ERROR;
            }
        }
    }

    /**
     * Removes a key for this document under the current user, following the same lock,
     * pending-update check and auto-upload steps as addMetaData.
     */
    public void deleteMetaData(String key) throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        Utilities.throwErrorOnPendingUpdates(id);
        synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
            try {
                Context context = CloudInkSpace.getCloudInkSpaceContext();
                String userId = UserDao.getInstance(context).getUserId();
                DocumentDao documentDao = DocumentDao.getInstance(context);
                documentDao.deleteMetaData(userId, this.getId(), key);
                if (UserDao.getInstance(CloudInkSpace.
                        getCloudInkSpaceContext()).getAutoUploadStatus() == 1) {
                    UploadSyncManager.getInstance(CloudInkSpace
                            .getCloudInkSpaceContext()).syncDocument(id);
                }
            } catch (Exception e) {
                if (e instanceof CloudError) throw (CloudError) e;
                throw CloudError.INTERNAL_ERROR;
            }
        }
    }

    /**
     * Reads the conflict state fresh from the database, so it can differ from the conflictStatus
     * captured when this object was built.
     */
    public boolean isConflicted() throws  CloudError{
        Utilities.throwErrorOnServiceDisabled(true);
        return DocumentDao.getInstance(CloudInkSpace.
                getCloudInkSpaceContext()).isDocumentConflicted(id);
    }

    /**
     * Builds the server-side copy of a conflicted document. It throws NOT_CONFLICTED when there is
     * no conflict and DOCUMENT_NOT_FOUND when the stored type is not 0, 1 or 2.
     */
    public ConflictedInkSpaceDocument getConflictedVersion() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        if (!DocumentDao.getInstance(CloudInkSpace.
                getCloudInkSpaceContext()).isDocumentConflicted(id)) {
            InkLog.d(TAG, "Document not conflicted !!!");
            throw CloudError.NOT_CONFLICTED;
        }
        DocumentEntity documentEntity = DocumentDao.getInstance(CloudInkSpace.
                getCloudInkSpaceContext()).getConflictedDocument(id);
        // Document type: 0 = page, 1 = canvas, 2 = generic
        switch (documentEntity.getDocumentType()) {
            case 0:
                return new ConflictedPageDocument(documentEntity);
            case 1:
                return new ConflictedCanvasDocument(documentEntity);
            case 2:
                return new ConflictedGenericDocument(documentEntity);
        }
        throw CloudError.DOCUMENT_NOT_FOUND;
    }

    /**
     * Resolves a conflict with the chosen action. The checks run in order: NOT_CONFLICTED first,
     * then DOCUMENT_RESOLVING_CONFLICT, then PAGE_RESOLVING_CONFLICT, and only then is the action
     * applied.
     */
    public void manageConflict(InkSpaceDocument.ManageConflict action) throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        // Unlike setName and the metadata edits, this path does not call
        // throwErrorOnPendingUpdates before taking the lock.
        synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
            ConflictedInkSpaceDocument conflictedDocument;
            if (!DocumentDao.getInstance(CloudInkSpace.
                    getCloudInkSpaceContext()).isDocumentConflicted(getId())) {
                InkLog.d(TAG, "Document not conflicted !!!");
                throw CloudError.NOT_CONFLICTED;
            }
            if (DocumentDao.getInstance(CloudInkSpace.
                    getCloudInkSpaceContext()).isDocumentConflictResolvingInProgress(getId())) {
                InkLog.d(TAG, "Resolving document conflict. Please perform this action later.");
                throw CloudError.DOCUMENT_RESOLVING_CONFLICT;
            } else if (DocumentDao.getInstance(CloudInkSpace.
                    getCloudInkSpaceContext()).isPageConflictResolvingInProgress(getId())) {
                InkLog.d(TAG, "Resolving page conflict. Please perform this action later.");
                throw CloudError.PAGE_RESOLVING_CONFLICT;
            } else {
                switch (action) {
                    case MANAGE_CONFLICT_KEEP_LOCAL_VERSION:
                        // Server side document not exists.
                        DocumentEntity conflictedEntity = DocumentDao.getInstance(CloudInkSpace.
                                getCloudInkSpaceContext()).getConflictedDocument(id);
                        // Keeping the local copy is refused when the conflicted copy has delete
                        // status 1.
                        if (conflictedEntity.getDeleteStatus() == 1) {
                            InkLog.w(TAG, "Invalid conflict resolve option.");
                            throw CloudError.INVALID_RESOLVE_OPTION;
                        }
                        DocumentDao.getInstance(CloudInkSpace.
                                getCloudInkSpaceContext()).manageConflictWithLocalVersion(getId());
                        break;
                    case MANAGE_CONFLICT_KEEP_SERVER_VERSION:
                        // getConflictedVersion takes no lock itself. It repeats the conflict check
                        // and builds the typed conflicted document passed to the DAO.
                        conflictedDocument = getConflictedVersion();
                        DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).
                                manageConflictWithServerVersion(conflictedDocument, true);
                        break;
                    case MANAGE_CONFLICT_SAVE_AS_NEW:
                        conflictedDocument = getConflictedVersion();
                        DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).
                                manageConflictWithBothVersion(conflictedDocument);
                        break;
                }
            }
        }
    }

    /**
     * Requests an upload or sync of this document. The document must not be conflicted, and a
     * document with no server id must first pass content checks for its subtype.
     */
    public void sync() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        try {
            DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            // Reads the edited form of the entity, so the name checked below is the locally edited
            // one.
            DocumentEntity documentEntity = documentDao.getDocumentEdited(id);
            long serverId = documentEntity.getServerId();
            String documentName = documentEntity.getDocumentName();

            // A conflicted document always stops here with DOCUMENT_CONFLICTED, before any network
            // or content check.
            if(documentDao.isDocumentConflicted(id)) {
                InkLog.e(TAG, "Document is in conflicted state.");
                throw CloudError.DOCUMENT_CONFLICTED;
            }

            // A positive server id skips the name and content checks below and goes straight to
            // the network and version checks.
            if(serverId > 0) {
                // When offline, a DOCUMENT-type record for this id is queued through
                // addProcessedDataToDB before throwing. The error is WIFI_NOT_AVAILABLE when the
                // wifi-only flag is 1, and NO_NETWORK_ERROR otherwise.
                if(!Utilities.isOnline()) {
                    InkLog.w(TAG, "No network available");
                    UploadSyncManager.ProcessedData processedData = new UploadSyncManager.ProcessedData();
                    processedData.setDocumentId(id);
                    processedData.setType(UploadSyncManager.SYNC_TYPE.DOCUMENT);
                    UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).
                            addProcessedDataToDB(processedData, false);
                    throw UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).
                            getWifiSyncStatus() == 1 ? CloudError.WIFI_NOT_AVAILABLE : CloudError.NO_NETWORK_ERROR;
                }

                // When an app version update is required, the document is queued the same way and
                // VERSION_UPDATE_REQUIRED is thrown instead of syncing.
                if(UploadSyncManager.isVersionUpdateRequired()) {
                    UploadSyncManager.ProcessedData processedData = new UploadSyncManager.ProcessedData();
                    processedData.setDocumentId(id);
                    processedData.setType(UploadSyncManager.SYNC_TYPE.DOCUMENT);
                    UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).
                            addProcessedDataToDB(processedData, false);
                    throw CloudError.VERSION_UPDATE_REQUIRED;
                }

                UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocument(id);
            } else {
                // Documents without a server id need a non-empty name before anything else is
                // checked.
                if (documentName == null || documentName.length() <= 0) {
                    InkLog.e(TAG, "Document name can not be null.");
                    throw CloudError.DOCUMENT_NAME_REQUIRED;
                } else if(this instanceof PageDocument) {
                    // A page document with zero pages gives PAGE_REQUIRED, and nothing is queued.
                    if (PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPageCount(id) <= 0) {
                        InkLog.e(TAG, "PageDocument need at least one page to sync.");
                        throw CloudError.PAGE_REQUIRED;
                    }

                    if(!Utilities.isOnline()) {
                        InkLog.w(TAG, "No network available");
                        UploadSyncManager.ProcessedData processedData = new UploadSyncManager.ProcessedData();
                        processedData.setDocumentId(id);
                        processedData.setType(UploadSyncManager.SYNC_TYPE.DOCUMENT);
                        UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).
                                addProcessedDataToDB(processedData, false);
                        throw UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).
                                getWifiSyncStatus() == 1 ? CloudError.WIFI_NOT_AVAILABLE : CloudError.NO_NETWORK_ERROR;
                    }

                    if(UploadSyncManager.isVersionUpdateRequired()) {
                        UploadSyncManager.ProcessedData processedData = new UploadSyncManager.ProcessedData();
                        processedData.setDocumentId(id);
                        processedData.setType(UploadSyncManager.SYNC_TYPE.DOCUMENT);
                        UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).
                                addProcessedDataToDB(processedData, false);
                        throw CloudError.VERSION_UPDATE_REQUIRED;
                    }

                    UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocument(id);
                } else if(this instanceof CanvasDocument) {
                    // A canvas document is counted by its elements on its pageId, and a count of
                    // zero gives ELEMENT_REQUIRED.
                    if (ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).
                            getElementsCount(id, pageId) <= 0) {
                        InkLog.e(TAG, "CanvasDocument need at least one element to sync.");
                        throw CloudError.ELEMENT_REQUIRED;
                    }

                    if(!Utilities.isOnline()) {
                        InkLog.w(TAG, "No network available");
                        UploadSyncManager.ProcessedData processedData = new UploadSyncManager.ProcessedData();
                        processedData.setDocumentId(id);
                        processedData.setType(UploadSyncManager.SYNC_TYPE.DOCUMENT);
                        UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).
                                addProcessedDataToDB(processedData, false);
                        throw UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).
                                getWifiSyncStatus() == 1 ? CloudError.WIFI_NOT_AVAILABLE : CloudError.NO_NETWORK_ERROR;
                    }

                    if(UploadSyncManager.isVersionUpdateRequired()) {
                        UploadSyncManager.ProcessedData processedData = new UploadSyncManager.ProcessedData();
                        processedData.setDocumentId(id);
                        processedData.setType(UploadSyncManager.SYNC_TYPE.DOCUMENT);
                        UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).
                                addProcessedDataToDB(processedData, false);
                        throw CloudError.VERSION_UPDATE_REQUIRED;
                    }

                    UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocument(id);
                } else if(this instanceof GenericDocument) {
                    // A generic document needs a stored file path, and a null or empty one gives
                    // DATA_REQUIRED.
                    String documentFilePath = documentDao.getFilePath(id);
                    if (documentFilePath == null || documentFilePath.length() <= 0) {
                        throw CloudError.DATA_REQUIRED;
                    }

                    if(!Utilities.isOnline()) {
                        InkLog.w(TAG, "No network available");
                        UploadSyncManager.ProcessedData processedData = new UploadSyncManager.ProcessedData();
                        processedData.setDocumentId(id);
                        processedData.setType(UploadSyncManager.SYNC_TYPE.DOCUMENT);
                        UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).
                                addProcessedDataToDB(processedData, false);
                        throw UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).
                                getWifiSyncStatus() == 1 ? CloudError.WIFI_NOT_AVAILABLE : CloudError.NO_NETWORK_ERROR;
                    }

                    if(UploadSyncManager.isVersionUpdateRequired()) {
                        UploadSyncManager.ProcessedData processedData = new UploadSyncManager.ProcessedData();
                        processedData.setDocumentId(id);
                        processedData.setType(UploadSyncManager.SYNC_TYPE.DOCUMENT);
                        UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).
                                addProcessedDataToDB(processedData, false);
                        throw CloudError.VERSION_UPDATE_REQUIRED;
                    }

                    UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocument(id);
                }
            }
        } catch (Exception e) {
            // Errors thrown inside the try, including the CloudErrors raised above, all pass
            // through here.
            e.printStackTrace();
            if (!(e instanceof CloudError))
                throw CloudError.INTERNAL_ERROR;

            final CloudError error = (CloudError) e;
            // Error code 4000 means there was nothing to upload. It is logged and swallowed, so
            // sync() returns normally in that case, while every other CloudError is rethrown.
            switch (error.getErrorCode()) {
                // Nothing to upload
                case 4000:
                    InkLog.w(TAG, "Document Sync - No changes to upload");
                    break;
                default:
                    throw error;
            }
        }
    }

    /**
     * Queries the database each time instead of using the cached sycStatus.
     */
    public InkSpaceFileManager.SyncStatus getSyncStatus() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).
                getDocumentSyncStatus(id);
    }

    public int getPageId() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return pageId;
    }

    /**
     * Only sets the flag and touches no stored data. It skips the service-enabled check.
     */
    public void removeReference() {
        isRemoved = true;
    }

    /**
     * Copies seven fields from another instance. pageId, sycStatus, conflictStatus and isRemoved
     * keep their current values, and no service check is made.
     */
    public void updateDocumentValues(InkSpaceDocument doc) {
        this.id = doc.id;
        this.name = doc.name;
        this.version = doc.version;
        this.createdDate = doc.createdDate;
        this.lastModifiedDate = doc.lastModifiedDate;
        this.lastSyncDate = doc.lastSyncDate;
        this.deleteStatus = doc.deleteStatus;
    }

    /**
     * The write order here must match the read order in the Parcel constructor field for field.
     * Reordering either side would shift every later value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(version);
        dest.writeLong(createdDate);
        dest.writeLong(lastModifiedDate);
        dest.writeLong(lastSyncDate);
        dest.writeInt(deleteStatus ? 1 : 0);
        dest.writeInt(sycStatus);
        dest.writeInt(conflictStatus ? 1 : 0);
        dest.writeInt(pageId);
    }

    /**
     * Reads the fields back in the order writeToParcel wrote them, turning the integer flags back
     * into booleans only when they equal 1.
     */
    public InkSpaceDocument(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.version = in.readInt();
        this.createdDate = in.readLong();
        this.lastModifiedDate = in.readLong();
        this.lastSyncDate = in.readLong();
        this.deleteStatus = in.readInt() == 1;
        this.sycStatus = in.readInt();
        this.conflictStatus = in.readInt() == 1;
        this.pageId = in.readInt();
    }
}
