/*
 * Represents a conflicted element snapshot, taken from an ElementEntity or a Parcel, and hands
 * metadata lookups to ElementDao and content lookups to local storage or the server. getData runs
 * on its own background thread. It first tries the locally stored blob at the entity's data path.
 * If that gives nothing and the element has a server id, it fetches the element record for the
 * stored version and downloads the bytes from that record's content URL. The outcome is reported
 * through the handler's onSuccess or onFailure. The parent type is held as an enum ordinal so it
 * can be parcelled as an int, and getParentId uses it to choose between the page id and the
 * document id.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.api.AsyncResult;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.api.RequestManager;
import com.renreria.zushi.dao.ElementDao;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.helpers.CloudResponseHandler;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import com.renreria.zushi.helpers.Utilities;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public abstract class ConflictedInkSpaceElement implements  Parcelable {
    private long createDate;
    private long lastModifiedDate;
    private long lastSyncDate;
    private int id;
    private int pageId;
    private int documentId;
    private int parentId;
    private int version;
    private int parentType;
    private boolean isDeleted;

    /**
     * parentType stores the ordinal of the entity's parent type, and PARENT_TYPE.values() decodes
     * it later. The constants in PARENT_TYPE must therefore stay in the same order as the values
     * that ordinal comes from.
     */
    public ConflictedInkSpaceElement(ElementEntity element){
        this.id = element.getLocalId();
        this.documentId = element.getDocumentId();
        this.pageId = element.getPageId();
        this.parentType = element.getParentType().ordinal();
        this.version = element.getVersion();
        this.createDate = element.getCreatedDate();
        this.lastModifiedDate = element.getLastModifiedDate();
        this.lastSyncDate = element.getLastSyncDate();
        this.isDeleted = element.getDeleteStatus() == 1;
    }

    /**
     * Get the type of the conflicted element.
     */
    public enum CONTENT_TYPE { INK_CONTENT, IMAGE_CONTENT, TEXT_CONTENT, GENERIC_CONTENT }

    /**
     * The parentType field holds the ordinal of one of these two constants: 0 for a page document,
     * 1 for a canvas document.
     */
    public enum PARENT_TYPE { PAGE_DOCUMENT, CANVAS_DOCUMENT }

    /**
     * Get the creation date of the conflicted element.
     */
    public long getCreateDate () {
        return this.createDate;
    }

    /**
     * Get data associated with the conflicted element.
     */
    public void getData(final CloudResponseHandler<byte[]> zushiHandler) throws CloudError {
        // The work runs on a new thread named Cloud-CEGetData, so getData returns at once. The
        // handler is then called from that background thread, not from the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    // The entity is read again from the database on every call, so the data path
                    // and server id reflect what is stored now, not this snapshot's fields.
                    ElementEntity elementEntity = elementDao.getConflictedElement(getId());
                    // A null or empty data path, or a local fetch that returns null or zero bytes,
                    // falls through to the server branch instead of failing.
                    if(elementEntity.getDataPath() != null && elementEntity.getDataPath().length() > 0){
                        byte[] blob = elementDao.fetchData(elementEntity.getDataPath(), false);
                        if(blob != null && blob.length > 0){
                            zushiHandler.onSuccess(blob);
                            return;
                        }
                    }
                    // A server id of -1 skips the network entirely. With no usable local blob
                    // either, the handler receives DATA_IS_NULL.
                    if(elementEntity.getServerId() != -1){
                        // The request sends both the server id and the entity's version. The bytes
                        // themselves come from a second request to the contentUrl parsed from the
                        // response's result object.
                        AsyncResult responseData = RequestManager.getElement(elementEntity.getServerId(), elementEntity.getVersion());

                        if(responseData.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            JSONObject responseBody = new JSONObject(responseData.getData());
                            ParseUploadSyncResponse.ElementEntitySync updatedElement = new ParseUploadSyncResponse.ElementEntitySync(responseBody.optJSONObject("result"));
                            byte[] data = RequestManager.getData(updatedElement.contentUrl);
                            if(data != null && data.length> 0) {
                                zushiHandler.onSuccess(data);
                                return;
                            }
                        } else {
                            CloudError error = Utilities.generateCloudError(responseData.getResponseCode(), responseData.getData());
                            // Server error code 4110 is turned into VERSION_OUTDATED, and any
                            // other generated error is thrown as it is. Both are caught below and
                            // passed to onFailure.
                            if(error.getErrorCode() == 4110){
                                throw CloudError.VERSION_OUTDATED;
                            }else {
                                throw error;
                            }
                        }
                    }
                    // Also reached when the server answers OK but the downloaded data is null or
                    // empty.
                    zushiHandler.onFailure(CloudError.DATA_IS_NULL);
                }catch (CloudError e){
                    InkLog.printStackTrace(e);
                    if(zushiHandler != null){
                        zushiHandler.onFailure(e);
                    }
                }catch (Exception e){
                    InkLog.printStackTrace(e);
                    if(zushiHandler != null){
                        zushiHandler.onFailure(CloudError.INTERNAL_ERROR);
                    }
                }
            }
        }, "Cloud-CEGetData").start();
    }

    /**
     * Get the id of the conflicted element.
     */
    public int getId(){
        return this.id;
    }

    /**
     * Get the date the conflicted element was modified.
     */
    public long getLastModifiedDate () {
        return this.lastModifiedDate;
    }

    /**
     * Get the last local synchronization date for the conflicted element.
     */
    public long getLastSyncDate () {
        return this.lastSyncDate;
    }

    /**
     * Get all metaData objects associated with the conflicted element .
     */
    public HashMap<String, String> getMetaDataList() throws CloudError {
        try {
            ArrayList<MetaDataEntity> metaDataEntities;
            ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            // The DAO result is copied into an ArrayList because convertAsMap takes one. Any
            // failure here becomes INTERNAL_ERROR after logging.
            metaDataEntities = new ArrayList<>(elementDao.getMetaDataListConflicted(getId()));
            return MetaDataEntity.convertAsMap(metaDataEntities);
        }catch (Exception e){
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Get metadata object with [key].
     */
    public String getMetadata(String key) throws CloudError {
        try {
            ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            // A key with no conflicted metadata returns null, while DAO failures surface only as
            // INTERNAL_ERROR with the stack trace logged.
            MetaDataEntity metaDataEntity = elementDao.getConflictedMetadata(getId(), key);
            if(metaDataEntity != null){
                return metaDataEntity.getValue();
            }
            return null;
        }catch (Exception e){
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Get the ID of the parent of the conflicted element, depending on the parent type:
     *      Page parent ID for PAGE_DOCUMENT type OR
     *      Document parent ID for CANVAS_DOCUMENT type
     */
    public int getParentId (){
        // For example, parentType 1 decodes to CANVAS_DOCUMENT and returns documentId. An ordinal
        // outside the enum's range throws ArrayIndexOutOfBoundsException before any case is tried.
        switch (PARENT_TYPE.values()[this.parentType]) {
            case PAGE_DOCUMENT: return this.pageId;
            case CANVAS_DOCUMENT: return this.documentId;
        }
        // Reached only if PARENT_TYPE gains a constant that has no case above.
        return -1;
    }


    /**
     * Get the type of parent document of the conflicted element.
     */
    public PARENT_TYPE getParentType () {
        return  PARENT_TYPE.values()[this.parentType];
    }

    /**
     * Get the version of the conflicted element.
     */
    public int getVersion() {
        return this.version;
    }

    /**
     * Flag which indicates whether the element is a deleted one.
     */
    public boolean isDeleted () {
        return this.isDeleted;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is id, pageId, documentId, parentId, parentType, version, the three dates,
        // then the delete flag. The Parcel constructor mirrors this exact order, so both sides
        // must change together.
        dest.writeInt(this.id);
        dest.writeInt(this.pageId);
        dest.writeInt(this.documentId);
        dest.writeInt(this.parentId);
        dest.writeInt(this.parentType);
        dest.writeInt(this.version);
        dest.writeLong(this.createDate);
        dest.writeLong(this.lastModifiedDate);
        dest.writeLong(this.lastSyncDate);
        dest.writeInt(this.isDeleted ? 1 : 0);
    }

    /**
     * parentType comes back as the raw ordinal and is decoded only when getParentType or
     * getParentId is called.
     */
    public ConflictedInkSpaceElement(Parcel dest) {
        this.id = dest.readInt();
        this.pageId = dest.readInt();
        this.documentId = dest.readInt();
        this.parentId = dest.readInt();
        this.parentType = dest.readInt();
        this.version = dest.readInt();
        this.createDate = dest.readLong();
        this.lastModifiedDate = dest.readLong();
        this.lastSyncDate = dest.readLong();
        this.isDeleted = dest.readInt() == 1;
    }
}
