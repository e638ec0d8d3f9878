/*
 * Wraps a conflicted page record as a parcelable snapshot and serves its conflicted elements and
 * metadata by querying ElementDao and PageDao through the CloudInkSpace context. getElement and
 * getElements map each ElementEntity's content type to one of four concrete conflicted element
 * subclasses, so callers get ConflictedInkSpaceElement values without handling the type. Every
 * DAO-backed method logs any exception and rethrows it as CloudError.INTERNAL_ERROR. CREATOR and
 * the Parcel constructor rebuild an instance from the fields writeToParcel emits, in the same
 * order.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.ElementDao;
import com.renreria.zushi.dao.PageDao;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.InkLog;

import java.util.ArrayList;
import java.util.HashMap;

public class ConflictedInkSpacePage implements Parcelable{
    private int id;
    private int index;
    private int documentId;
    private int version;
    private long createDate;
    private long lastModifiedDate;
    private long lastSyncDate;
    private boolean isDeleted;

    /**
     * The page counts as deleted only when the entity's delete status is exactly 1.
     */
    public ConflictedInkSpacePage(PageEntity pageEntity) {
        this.id = pageEntity.getLocalId();
        this.documentId = pageEntity.getDocumentId();
        this.index = pageEntity.getPageIndex();
        this.version = pageEntity.getVersion();
        this.createDate = pageEntity.getCreatedDate();
        this.lastModifiedDate = pageEntity.getLastModifiedDate();
        this.lastSyncDate = pageEntity.getLastSyncDate();
        this.isDeleted = pageEntity.getDeleteStatus() == 1;
    }

    /**
     * Get the creation date of the conflicted page.
     */
    public long getCreateDate() {
        return createDate;
    }

    /**
     * Get the id of the document which contains the conflicted page
     */
    public int getDocumentId() {
        return documentId;
    }

    /**
     * Get ConflictedInkSpaceElement of the conflicted page with specified localElementId.
     */
    public ConflictedInkSpaceElement getElement(int localElementId) throws CloudError {
        try {
            ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            // Only localElementId selects the element; none of this page's own ids are passed to
            // the DAO.
            ElementEntity element = elementDao.getConflictedElement(localElementId);
            // A null entity from the DAO throws here and becomes INTERNAL_ERROR. A content type
            // matching none of the four cases leaves the switch, and the method returns null.
            switch (element.getContentType()){
                case INK_CONTENT:
                    return new ConflictedInkElement(element);
                case IMAGE_CONTENT:
                    return new ConflictedImageElement(element);
                case TEXT_CONTENT:
                    return new ConflictedTextElement(element);
                case GENERIC_CONTENT:
                    return new ConflictedGenericElement(element);
            }
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
        return null;
    }

    /**
     * Get all the elements of the conflicted page.
     */
    public ArrayList<ConflictedInkSpaceElement> getElements() throws CloudError {
        try {
            ArrayList<ConflictedInkSpaceElement> returnList = new ArrayList<>();
            ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            // The query is limited by both the owning document id and this page's id.
            ArrayList<ElementEntity> elementEntityList = elementDao.getConflictedElementList(getDocumentId(), getId());
            for (ElementEntity element: elementEntityList){
                // An element whose content type falls outside these four cases is not added, so
                // the result can be shorter than the DAO list.
                switch (element.getContentType()){
                    case INK_CONTENT:
                        returnList.add(new ConflictedInkElement(element));
                        break;
                    case IMAGE_CONTENT:
                        returnList.add(new ConflictedImageElement(element));
                        break;
                    case TEXT_CONTENT:
                        returnList.add(new ConflictedTextElement(element));
                        break;
                    case GENERIC_CONTENT:
                        returnList.add(new ConflictedGenericElement(element));
                        break;
                }
            }
            // An empty DAO result gives an empty list, never null.
            return returnList;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Get the id of the conflicted page.
     */
    public int getId() {
        return id;
    }

    /**
     * Get the index of the conflicted page, which is actually the order in which the page appears in the document.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Get the date the conflicted page was modified.
     */
    public long getLastModifiedDate () {
        return this.lastModifiedDate;
    }

    /**
     * Get the last local synchronization date for the conflicted page.
     */
    public long getLastSyncDate () {
        return this.lastSyncDate;
    }

    /**
     * Get the metadata value of the specified key for the conflicted page.
     */
    public String getMetaData (String key) throws CloudError {
        try {
            PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            // A key with no conflicted metadata for this page returns null rather than throwing.
            MetaDataEntity metaDataEntity = pageDao.getConflictedMetadata(getId(), key);
            if(metaDataEntity != null){
                return metaDataEntity.getValue();
            }
            return null;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Get all metaData objects associated with the conflicted page.
     */
    public HashMap<String, String> getMetaDataList(String key) throws CloudError {
        try {
            ArrayList<MetaDataEntity> metaDataEntities;
            PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            // Loads all conflicted metadata stored for this page's id and converts it into a
            // key-to-value map.
            metaDataEntities = new ArrayList<>(pageDao.getMetaDataListConflicted(getId()));
            return MetaDataEntity.convertAsMap(metaDataEntities);
        }catch (Exception e){
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Get the version of the conflicted page.
     */
    public int getVersion() {
        return version;
    }

    /**
     * Flag indicating whether the conflicted page is a deleted one
     */
    public boolean isDeleted() {
        return isDeleted;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries only ints and longs, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is id, documentId, index, version, the three dates, then the delete flag as 1
        // or 0. The Parcel constructor below must read fields in this same order.
        dest.writeInt(this.id);
        dest.writeInt(this.documentId);
        dest.writeInt(this.index);
        dest.writeInt(this.version);
        dest.writeLong(this.createDate);
        dest.writeLong(this.lastModifiedDate);
        dest.writeLong(this.lastSyncDate);
        dest.writeInt(this.isDeleted ? 1 : 0);
    }

    public ConflictedInkSpacePage(Parcel dest) {
        this.id = dest.readInt();
        this.documentId = dest.readInt();
        this.index = dest.readInt();
        this.version = dest.readInt();
        this.createDate = dest.readLong();
        this.lastModifiedDate = dest.readLong();
        this.lastSyncDate = dest.readLong();
        this.isDeleted = dest.readInt() == 1;
    }

    /**
     * Android calls createFromParcel to rebuild one page, and newArray to allocate typed arrays
     * when it unparcels collections of pages.
     */
    public static final Parcelable.Creator<ConflictedInkSpacePage> CREATOR = new Parcelable.Creator<ConflictedInkSpacePage>() {
        public ConflictedInkSpacePage createFromParcel(Parcel in) {
            return new ConflictedInkSpacePage(in);
        }

        public ConflictedInkSpacePage[] newArray(int size) {
            return new ConflictedInkSpacePage[size];
        }
    };
}
