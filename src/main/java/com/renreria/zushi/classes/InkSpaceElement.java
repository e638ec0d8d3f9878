package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.AsyncResult;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.api.RequestManager;
import com.renreria.zushi.dao.ElementDao;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.helpers.CloudResponseHandler;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import com.renreria.zushi.helpers.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Inkspace element object.
 *
 * @category Documents
 */
public abstract class InkSpaceElement implements Parcelable {

    /**
     * Log
     */
    private static final String TAG = "InkSpace - InkSpaceElement";

    /**
     * Value indicating whether this instance has been marked as not usable anymore.
     */
    public boolean isRemoved = false;

    /**
     * Denotes parent type of the element
     */
    public enum PARENT_TYPE {
        /**
         * Stored by ordinal in parentType and read back with values()[parentType], so adding or
         * reordering constants changes the meaning of existing stored and parcelled values.
         */
        PAGE_DOCUMENT,
        CANVAS_DOCUMENT
    };

    /**
     * Denotes type of content inside this element
     */
    public enum CONTENT_TYPE {
        INK_CONTENT,
        IMAGE_CONTENT,
        TEXT_CONTENT,
        GENERIC_CONTENT
    };

    /** Id that is locally assigned to this element */
    private int id;

    /** refers to the parent document containing this Element */
    private int documentId;

    /** refers to the parent page containing this Element */
    private int pageId;

    /** refers to the parent */
    private int parentId;

    /** 0 - Indicates the parent - page-document, 1 - Indicates the parent - Canvas document */
    private int parentType;

    /** version value is used for syncing up and down */
    private int version;

    /** Time (in milliseconds) this element is created at server */
    private long createDate;

    /** Time (in milliseconds) this element is modified at server */
    private long lastModifiedDate;

    /** Time (in milliseconds) this element is uploaded to server last time */
    private long lastSyncDate;

    /** set to true when the element is marked deleted */
    private boolean isDeleted;

    /** indicates whether this element contains changes to be uploaded to server */
    private boolean isInSync;

    /**
     * value to indicate if the element has conflicts
     */
    private boolean isConflicted;

    /**
     * Constructor of element class
     *
     * @param elementEntity
     *            - the element entity
     */
    public InkSpaceElement(ElementEntity elementEntity) {
        // Only the entity's local ids are copied; the server id is looked up again through
        // ElementDao whenever data is needed.
        this.id = elementEntity.getLocalId();
        this.documentId = elementEntity.getDocumentId();
        this.pageId = elementEntity.getPageId();
        // Kept as the enum ordinal (PAGE_DOCUMENT = 0, CANVAS_DOCUMENT = 1) so it can be written
        // to a Parcel as a plain int.
        this.parentType = elementEntity.getParentType().ordinal();
        this.version = elementEntity.getVersion();
        this.createDate = elementEntity.getCreatedDate();
        this.lastModifiedDate = elementEntity.getLastModifiedDate();
        this.lastSyncDate = elementEntity.getLastSyncDate();
        // Status columns are ints where exactly 1 means true; 0 or any other value gives false.
        this.isDeleted = elementEntity.getDeleteStatus() == 1;
        this.isInSync = elementEntity.getSyncStatus() == 1;
        this.isConflicted = elementEntity.getConflictStatus() == 1;
    }

    /**
     * Add meta data to the InkSpace Element.
     *
     * @param key
     *            - the metadata key
     * @param value
     *            - the metadata value
     *
     * @throws CloudError
     *             - if an error happens
     */
    public void addMetaData(String key, String value) throws CloudError {
        // The service check and the pending-updates check run before taking the lock, so these
        // errors reach the caller unwrapped.
        Utilities.throwErrorOnServiceDisabled(true);
        Utilities.throwErrorOnPendingUpdates(this.documentId);
        // Holding GLOBAL_EDIT_LOCK keeps the DAO write and the sync request together, so no other
        // edit under the same lock can run between them.
        synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
            try {
                ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).addMetaData(this.documentId, this.pageId, this.id, key, value);

                // start the sync only when the auto upload service is enabled
                if (UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAutoUploadStatus() == 1) {
                    UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocument(
                                       this.documentId);
                }
            } catch (Exception e) {
                // Any failure inside the lock, including a CloudError from the DAO or the sync
                // request, reaches the caller as INTERNAL_ERROR.
                InkLog.printStackTrace(e);
                throw CloudError.INTERNAL_ERROR;
            }
        }
    }

    /**
     * Removes a metadata from the InkSpace Element.
     *
     * @param key
     *            - the metadata key to be removed
     *
     * @throws CloudError
     *             - if an error happens
     */
    public void deleteMetaData(String key) throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        Utilities.throwErrorOnPendingUpdates(this.documentId);
        synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
            try {
                ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteMetaData(this.documentId, this.pageId, this.id, key);

                // start the sync only when the auto upload service is enabled
                if (UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAutoUploadStatus() == 1) {
                    UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocument(
                                       this.documentId);
                }
            } catch (Exception e) {
                InkLog.printStackTrace(e);
                throw CloudError.INTERNAL_ERROR;
            }
        }
    }

    /**
     * Returns the creation date of the InkSpace Element.
     *
     * @return - the date and time as the number of milliseconds since 1970.
     * @throws CloudError
     *             - if an error happens
     */
    public long getCreateDate() throws CloudError {
        // Every accessor checks the service first, so even reading a cached field throws once the
        // service is disabled.
        Utilities.throwErrorOnServiceDisabled(true);
        return this.createDate;
    }

    /**
     * Returns the underlying data of this element object.
     *
     * @param zushiHandler
     *            - handler to be called with the result
     */
    public void getData(final CloudResponseHandler<byte[]> zushiHandler) throws CloudError {

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // This runs on the worker thread, so a disabled service is reported through
                    // zushiHandler.onFailure rather than thrown by getData.
                    Utilities.throwErrorOnServiceDisabled(true);

                    ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    ElementEntity elementEntity = elementDao.getElement(getId());

                    String contentPath = elementDao.getContentPath(elementEntity.getLocalId());
                    if (contentPath != null && contentPath.length() > 0) {
                        // The local copy is preferred while the element is syncing or has a file
                        // update not yet uploaded; fetchData gets false in exactly those cases.
                        boolean shouldReturnLocalCopy = (elementDao.getElementSyncStatus(getId()) == InkSpaceFileManager.SyncStatus.SYNCING)
                                        || (elementEntity.getFileUpdatedStatus() != 0);

                        byte[] data = elementDao.fetchData(contentPath, !shouldReturnLocalCopy);
                        // An empty or missing local file falls through to a download instead of
                        // being returned as success.
                        if (data != null && data.length > 0) {
                            zushiHandler.onSuccess(data);
                            return;
                        }
                    }

                    // only an element known to the server can be downloaded
                    if (elementEntity.getServerId() != -1L) {
                        // The cached version is sent along with the server id, so the request is
                        // tied to the version this element last saw.
                        AsyncResult result = RequestManager.getElement(elementEntity.getServerId(), elementEntity.getVersion());
                        if (result.getResponseCode() == 200) {
                            ParseUploadSyncResponse.ElementEntitySync tmpElementMetadata = new ParseUploadSyncResponse.ElementEntitySync(new JSONObject(result.getData()).optJSONObject("result"));
                            byte[] data = RequestManager.getData(tmpElementMetadata.contentUrl);
                            if (data != null && data.length > 0) {
                                zushiHandler.onSuccess(data);
                                return;
                            }
                        } else {
                            CloudError error = Utilities.generateCloudError(result.getResponseCode(), result.getData());
                            // Server error code 4110 is reported as VERSION_OUTDATED; every other
                            // non-200 response keeps the error built from the response body.
                            if (error.getErrorCode() == 4110) {
                                throw CloudError.VERSION_OUTDATED;
                            } else {
                                throw error;
                            }
                        }
                    }

                    // Reached when there is no usable local copy and either the element has no
                    // server id or the downloaded data was empty.
                    zushiHandler.onFailure(CloudError.DATA_IS_NULL);
                } catch (CloudError e) {
                    InkLog.printStackTrace(e);
                    if (zushiHandler != null) {
                        zushiHandler.onFailure(e);
                    }
                } catch (Exception e) {
                    InkLog.printStackTrace(e);
                    if (zushiHandler != null) {
                        zushiHandler.onFailure(CloudError.INTERNAL_ERROR);
                    }
                }
            }
        }, "Cloud-IEGetData").start();
    }

    /**
     * Returns the locally assigned identifier of the InkSpace Element.
     *
     * @return - the local id as a number
     * @throws CloudError
     *             - if an error happens
     */
    public int getId() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return this.id;
    }

    /**
     * Returns the last modification date of the InkSpace Element.
     *
     * @return - the date and time as the number of milliseconds since 1970.
     * @throws CloudError
     *             - if an error happens
     */
    public long getLastModifiedDate() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return this.lastModifiedDate;
    }

    /**
     * Returns the last sync date of the InkSpace Element.
     *
     * @return - the date and time of last synchronization, as the number of milliseconds since 1970.
     * @throws CloudError
     *             - if an error happens
     */
    public long getLastSyncDate() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return this.lastSyncDate;
    }

    /**
     * Returns all metadata associated with this InkSpace Element.
     *
     * @return - HashMap of pairs <key, value>
     * @throws CloudError
     *             - if an error happens
     */
    public HashMap<String, String> getMetaDataList() throws CloudError {
        // The edit status is read fresh from the database on each call, not from the fields cached
        // in this object.
        Utilities.throwErrorOnServiceDisabled(true);
        try {
            ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            ElementEntity element = elementDao.getElement(this.id);
            ArrayList<MetaDataEntity> metaDataList;
            // use the edited metadata while the element is being edited,
            // otherwise the base version gives out the results
            if (element.getEditStatus() == 1) {
                // The DAO result is copied into a new list before being converted to a map.
                metaDataList = new ArrayList<>(elementDao.getMetaDataList(this.id));
            } else {
                metaDataList = new ArrayList<>(elementDao.getMetaDataListBase(this.id));
            }
            return MetaDataEntity.convertAsMap(metaDataList);
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Returns stored metadata for the specific key.
     *
     * @param key
     *            - the metadata key
     *
     * @return the found metadata or null if not found.
     * @throws CloudError
     *             - if an error happens
     */
    public String getMetadata(String key) throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        try {
            ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            ElementEntity element = elementDao.getElement(this.id);
            MetaDataEntity metaData;
            // use the edited metadata while the element is being edited,
            // otherwise the base version gives out the results
            if (element.getEditStatus() == 1) {
                // Returns null both for a missing key and for a key with no stored value.
                metaData = elementDao.getMetadata(this.id, key);
            } else {
                metaData = elementDao.getBaseMetadata(this.id, key);
            }
            return metaData != null ? metaData.getValue() : null;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Returns the parent id if this InkSpace Element.
     *
     * @return - the parent id.
     * @throws CloudError
     *             - if an error happens
     */
    public int getParentId() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        // A parentType outside the enum range throws ArrayIndexOutOfBoundsException here, before
        // the switch runs.
        switch (PARENT_TYPE.values()[this.parentType]) {
        case CANVAS_DOCUMENT:
            // For a canvas document the element hangs directly off the document; for a page
            // document the page id is the parent.
            return this.documentId;
        case PAGE_DOCUMENT:
            return this.pageId;
        }
        return -1;
    }

    /**
     * Returns the parent type if this InkSpace Element. The type of this element defines the document it belongs to.
     *
     * @return - the parent type
     * @throws CloudError
     *             - if an error happens
     */
    public PARENT_TYPE getParentType() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return PARENT_TYPE.values()[this.parentType];
    }

    /**
     * Returns the sync status of this InkSpace Element.
     *
     * @return - SyncStatus
     * @throws CloudError
     *             - if an error happens
     */
    public InkSpaceFileManager.SyncStatus getSyncStatus() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        try {
            // getId() repeats the service check; any DAO failure here is reported as
            // INTERNAL_ERROR without being logged.
            return ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getElementSyncStatus(this.getId());
        } catch (Exception e) {
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Returns the version of the InkSpace Element.
     *
     * @return - the version number.
     * @throws CloudError
     *             - if an error happens
     */
    public int getVersion() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return this.version;
    }

    /**
     * Returns the conflict flag of the InkSpace Element.
     *
     * @return - true if there is an unresolved conflict for this element.
     * @throws CloudError
     *             - if an error happens
     */
    public boolean isConflicted() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return isConflicted;
    }

    /**
     * Returns the last deleted flag of the InkSpace Element.
     *
     * @return - true if the element has been deleted.
     * @throws CloudError
     *             - if an error happens
     */
    public boolean isDeleted() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return this.isDeleted;
    }

    /**
     * Method called by the framework to mark this instance as not usable anymore.
     */
    public void removeReference() {
        // Only sets the flag; none of the accessors in this class consult it.
        this.isRemoved = true;
    }

    /**
     * Replaces the underlying data in this element object.
     *
     * @param data
     *            - the data to be set
     * @param zushiHandler
     *            - handler to be called with the result
     */
    public void setData(final byte data[], final CloudResponseHandler<Integer> zushiHandler) {
        // The handler is called on this background thread, not on the caller's thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The whole save, including both precondition checks, runs under GLOBAL_EDIT_LOCK
                // so it cannot interleave with another edit or a sync holding the same lock.
                synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
                    try {
                        Utilities.throwErrorOnServiceDisabled(true);
                        Utilities.throwErrorOnPendingUpdates(documentId);
                        // A null or empty path means the save failed; only a non-empty path counts
                        // as success.
                        String fullPathToZip = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).saveData(data, getId(), pageId,
                                        documentId);
                        if (fullPathToZip != null && fullPathToZip.length() > 0) {
                            if (zushiHandler != null) {
                                // Success is reported before the sync is started, so the value 200
                                // only confirms the local save, not an upload.
                                zushiHandler.onSuccess(200);
                            }

                            try {
                                // start the sync only when the auto upload service is enabled
                                if (UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAutoUploadStatus() == 1) {
                                    UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocument(
                                                       documentId);
                                }
                            } catch (Exception e) {
                                InkLog.printStackTrace(e);
                            }
                        } else {
                            InkLog.w(TAG, "Failed to save content data @ document#" + getId());
                            if (zushiHandler != null) {
                                zushiHandler.onFailure(CloudError.INTERNAL_ERROR);
                            }
                        }
                    } catch (CloudError e) {
                        InkLog.printStackTrace(e);
                        if (zushiHandler != null) {
                            zushiHandler.onFailure(e);
                        }
                    } catch (Exception e) {
                        InkLog.printStackTrace(e);
                        if (zushiHandler != null) {
                            zushiHandler.onFailure(CloudError.INTERNAL_ERROR);
                        }
                    }
                }
            }
        }, "Cloud-IESetData").start();
    }

    /**
     * Update the values with those in the given element object
     *
     * @param updatedElement
     *            - InkSpaceElement with updated values
     */
    public void updateElementValues(InkSpaceElement updatedElement) {
        // Ids, parent type and the conflict flag are left untouched, so this object keeps its
        // identity and its conflict state.
        this.version = updatedElement.version;
        this.createDate = updatedElement.createDate;
        this.lastModifiedDate = updatedElement.lastModifiedDate;
        this.lastSyncDate = updatedElement.lastSyncDate;
        this.isDeleted = updatedElement.isDeleted;
        this.isInSync = updatedElement.isInSync;
    }

    // methods for Parcelable Interface
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor exactly; note that pageId is
        // written before documentId.
        dest.writeInt(this.id);
        dest.writeInt(this.pageId);
        dest.writeInt(this.documentId);
        dest.writeInt(this.parentId);
        dest.writeInt(this.parentType);
        dest.writeInt(this.version);
        dest.writeLong(this.createDate);
        dest.writeLong(this.lastModifiedDate);
        dest.writeLong(this.lastSyncDate);
        // Booleans are written as 1 or 0 because they are read back by comparing with 1.
        dest.writeInt(this.isDeleted ? 1 : 0);
        dest.writeInt(this.isInSync ? 1 : 0);
        dest.writeInt(this.isConflicted ? 1 : 0);
    }

    /** Constructor to recreate an object based on parcel */
    public InkSpaceElement(Parcel in) {
        // Reads must follow the order used in writeToParcel, or every later field is shifted.
        this.id = in.readInt();
        this.pageId = in.readInt();
        this.documentId = in.readInt();
        this.parentId = in.readInt();
        this.parentType = in.readInt();
        this.version = in.readInt();
        this.createDate = in.readLong();
        this.lastModifiedDate = in.readLong();
        this.lastSyncDate = in.readLong();
        this.isDeleted = (in.readInt() == 1);
        this.isInSync = (in.readInt() == 1);
        this.isConflicted = (in.readInt() == 1);
    }
}
