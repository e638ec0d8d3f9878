/*
 * Holds a read-only snapshot of a document's conflicted local record, copied from a DocumentEntity
 * or rebuilt from a Parcel, and goes back to the DAO layer for data it does not keep in memory.
 * The scalar fields are private and have no setters, so they are fixed once built. getBaseVersion,
 * getMetaData and getMetaDataList each query the database through the shared CloudInkSpace
 * context, keyed by the stored local id. The write order in writeToParcel must match the read
 * order in the Parcel constructor field for field, and ConflictedPageDocument appends its own
 * field after calling both super methods.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.DocumentDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class ConflictedInkSpaceDocument implements Parcelable {
    private long createdDate;
    private long lastModifiedDate;
    private long lastSyncDate;
    private int id;
    private int pageId;
    private int version;
    private String name;
    private boolean deleteStatus;

    /**
     * Copies each value out of the entity once, so later changes to that entity's fields are not
     * seen here.
     */
    public ConflictedInkSpaceDocument(DocumentEntity document) {
        this.id = document.getLocalId();
        this.name = document.getDocumentName();
        this.version = document.getVersion();
        this.createdDate = document.getCreatedDate();
        this.lastModifiedDate = document.getModifiedDate();
        this.lastSyncDate = document.getLastSyncDate();
        // The entity keeps delete status as an int, and only exactly 1 counts as deleted; 0, 2 or
        // any other value becomes false.
        this.deleteStatus = (document.getDeleteStatus() == 1);
        this.pageId = document.getPageId();
    }

    /**
     * Get the local id of the conflicted document.
     */
    public int getId() {
        return id;
    }

    /**
     * Get the base version of the conflicted document.
     */
    public BaseInkSpaceDocument getBaseVersion() throws CloudError {
        DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        // The base record is found by this conflicted document's local id, and the document type
        // of the returned entity decides which concrete base class wraps it.
        DocumentEntity documentEntity = documentDao.getBaseDocument(this.id, dbHelper);
        // Type codes 0, 1 and 2 map to page, canvas and generic base documents. Any other code
        // throws DOCUMENT_NOT_FOUND instead of returning null.
        switch (documentEntity.getDocumentType()) {
            case 0:
                return new BasePageDocument(documentEntity);
            case 1:
                return new BaseCanvasDocument(documentEntity);
            case 2:
                return new BaseGenericDocument(documentEntity);
            default:
                throw CloudError.DOCUMENT_NOT_FOUND;
        }
    }

    /**
     * Get the creation date of the conflicted document.
     */
    public long getCreatedDate() {
        return createdDate;
    }

    /**
     * Get the date the conflicted document was last modified.
     */
    public long getLastModifiedDate() {
        return lastModifiedDate;
    }

    /**
     * Get the last local synchronization date for the conflicted document.
     */
    public long getLastSyncDate() {
        return lastSyncDate;
    }

    /**
     * Get metadata object with [key].
     */
    public String getMetaData(String key) throws CloudError {
        try {
            DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            // A key with no conflicted metadata yields null, not an error. Any DAO exception is
            // logged and rethrown as INTERNAL_ERROR, so callers only ever see that one error type.
            MetaDataEntity metaDataEntity = documentDao.getConflictedMetaData(getId(), key);
            if (metaDataEntity != null) {
                return metaDataEntity.getValue();
            }
            return null;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    public HashMap<String, String> getMetaDataList() throws CloudError {
        try {
            DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            // The DAO result is copied into a new ArrayList before conversion, so convertAsMap
            // always receives an ArrayList. Any failure on the way becomes INTERNAL_ERROR.
            return MetaDataEntity.convertAsMap(new ArrayList<MetaDataEntity>(documentDao.getMetaDataListConflicted(getId())));
        }catch (Exception e){
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Get the name of the conflicted document.
     */
    public String getName() {
        return name;
    }


    /**
     * Get the id of the parent page.
     */
    public int getPageId() {
        return pageId;
    }

    /**
     * Get the version of the conflicted document.
     */
    public int getVersion() {
        return version;
    }

    /**
     * Flag denoting if the document is a marked as a delete one.
     */
    public boolean isDeleted() {
        return deleteStatus;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is id, name, version, the three dates, the delete flag as 1 or 0, then pageId.
        // The Parcel constructor reads in exactly this order, so reordering either side shifts
        // every later field.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.version);
        dest.writeLong(this.createdDate);
        dest.writeLong(this.lastModifiedDate);
        dest.writeLong(this.lastSyncDate);
        dest.writeInt(this.deleteStatus ? 1 : 0);
        dest.writeInt(this.pageId);
    }

    /**
     * Rebuilds the snapshot from data written by writeToParcel. The delete flag comes back from
     * its 1 or 0 int, with any other value read as false.
     */
    public ConflictedInkSpaceDocument(Parcel dest) {
        this.id = dest.readInt();
        this.name = dest.readString();
        this.version = dest.readInt();
        this.createdDate = dest.readLong();
        this.lastModifiedDate = dest.readLong();
        this.lastSyncDate = dest.readLong();
        this.deleteStatus = dest.readInt() == 1;
        this.pageId = dest.readInt();
    }
}
