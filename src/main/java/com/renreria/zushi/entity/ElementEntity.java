/*
 * Holds one element row from a database cursor: its ids, owning document and page, content and
 * parent kind, data path, image size, sync flags and dates. The constructor reads columns by fixed
 * position and replaces NULL with -1 or an empty string for the columns it checks. Content and
 * parent kind are kept as int ordinals. They are turned back into InkSpaceElement enum constants
 * only when read, and an out-of-range value is logged and replaced by a fallback constant.
 */
package com.renreria.zushi.entity;

import android.database.Cursor;

import com.renreria.zushi.classes.InkSpaceElement;
import com.renreria.zushi.helpers.InkLog;

public class ElementEntity {
    private int localId;
    private long serverId;
    private int documentId;
    private int pageId;
    /**
     * Raw ordinal of an InkSpaceElement.PARENT_TYPE constant, copied unchanged from column 4. Only
     * getParentType checks its range.
     */
    private int parentType;
    private int version;
    /**
     * Raw ordinal of an InkSpaceElement.CONTENT_TYPE constant, copied unchanged from column 6.
     * Only getContentType checks its range.
     */
    private int contentType;
    private String dataPath;
    private String imageType;
    private int imageWidth;
    private int imageHeight;
    private int editStatus;
    private int deleteStatus;
    private int syncStatus;
    private int conflictStatus;
    private int uploadStatus;
    private long lastSyncDate;
    private long createdDate;
    private long lastModifiedDate;
    private long fileSize;
    private int fileUpdatedStatus;
    private long localEditDate;

    /**
     * The cursor must be on a row whose columns come in the order read here, because each value is
     * taken by index.
     */
    public ElementEntity(Cursor cursorItem) {
        setLocalId(cursorItem.getInt(0));
        // Server id, page id, image size, dates and file size use -1 for NULL, and data path and
        // image type use an empty string. Document id, version, both kinds and the status columns
        // have no NULL check.
        setServerId(cursorItem.isNull(1) ? -1 : cursorItem.getLong(1));
        setDocumentId(cursorItem.getInt(2));
        setPageId(cursorItem.isNull(3) ? -1 : cursorItem.getInt(3));
        setParentType(cursorItem.getInt(4));
        setVersion(cursorItem.getInt(5));
        setContentType(cursorItem.getInt(6));
        setDataPath(cursorItem.isNull(7) ? "" : cursorItem.getString(7));
        setImageType(cursorItem.isNull(8) ? "" : cursorItem.getString(8));
        setImageWidth(cursorItem.isNull(9) ? -1 : cursorItem.getInt(9));
        setImageHeight(cursorItem.isNull(10) ? -1 : cursorItem.getInt(10));
        setEditStatus(cursorItem.getInt(11));
        setDeleteStatus(cursorItem.getInt(12));
        setSyncStatus(cursorItem.getInt(13));
        setConflictStatus(cursorItem.getInt(14));
        setUploadStatus(cursorItem.getInt(15));
        setLastSyncDate(cursorItem.isNull(16) ? -1 : cursorItem.getLong(16));
        setCreatedDate(cursorItem.isNull(17) ? -1 : cursorItem.getLong(17));
        setLastModifiedDate(cursorItem.isNull(18) ? -1 : cursorItem.getLong(18));
        // File size is a long here, with -1 standing for NULL.
        setFileSize(cursorItem.isNull(19) ? -1 : cursorItem.getLong(19));
        setFileUpdatedStatus(cursorItem.getInt(20));
        // Columns 21 and 22 are not read, and the local edit date comes from column 23, so the
        // query must return at least 24 columns.
        setLocalEditDate(cursorItem.isNull(23) ? -1 : cursorItem.getLong(23));
    }

    public int getConflictStatus() {
        return conflictStatus;
    }

    /**
     * Maps the stored ordinal to its enum constant by indexing values(). Example: if CONTENT_TYPE
     * had four constants, stored values 0 to 3 would map directly. A value of 4 or -1 would log a
     * warning and return GENERIC_CONTENT instead of throwing ArrayIndexOutOfBoundsException.
     */
    public InkSpaceElement.CONTENT_TYPE getContentType() {
        if ((contentType < 0) || (contentType >= InkSpaceElement.CONTENT_TYPE.values().length)) {
            InkLog.w("ElementEntity", "Invalid Content Type : " + contentType);

            return InkSpaceElement.CONTENT_TYPE.GENERIC_CONTENT;
        }

        return InkSpaceElement.CONTENT_TYPE.values()[contentType];
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public String getDataPath() {
        return dataPath;
    }

    public int getDeleteStatus() {
        return deleteStatus;
    }

    public int getDocumentId() {
        return documentId;
    }

    public int getEditStatus() {
        return editStatus;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getFileUpdatedStatus() {
        return fileUpdatedStatus;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public String getImageType() {
        return imageType;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public long getLastModifiedDate() {
        return lastModifiedDate;
    }

    public long getLastSyncDate() {
        return lastSyncDate;
    }

    public long getLocalEditDate() {
        return localEditDate;
    }

    public int getLocalId() {
        return localId;
    }

    public int getPageId() {
        return pageId;
    }

    /**
     * Uses the same range check as getContentType, falling back to CANVAS_DOCUMENT. Reordering the
     * PARENT_TYPE constants changes which constant each stored int maps to.
     */
    public InkSpaceElement.PARENT_TYPE getParentType() {
        if ((parentType < 0) || (parentType >= InkSpaceElement.PARENT_TYPE.values().length)) {
            InkLog.w("ElementEntity", "Invalid Parent Type : " + parentType);

            return InkSpaceElement.PARENT_TYPE.CANVAS_DOCUMENT;
        }

        return InkSpaceElement.PARENT_TYPE.values()[parentType];
    }

    public long getServerId() {
        return serverId;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    public int getVersion() {
        return version;
    }

    public void setConflictStatus(int conflictStatus) {
        this.conflictStatus = conflictStatus;
    }

    /**
     * Stores any int unchecked. An out-of-range value is only caught when getContentType reads it
     * back.
     */
    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    public void setDeleteStatus(int deleteStatus) {
        this.deleteStatus = deleteStatus;
    }

    public void setDocumentId(int documentId) {
        this.documentId = documentId;
    }

    public void setEditStatus(int editStatus) {
        this.editStatus = editStatus;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileUpdatedStatus(int fileUpdatedStatus) {
        this.fileUpdatedStatus = fileUpdatedStatus;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public void setImageType(String imageType) {
        this.imageType = imageType;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setLastModifiedDate(long lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public void setLastSyncDate(long lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }

    public void setLocalEditDate(long localEditDate) {
        this.localEditDate = localEditDate;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public void setParentType(int parentType) {
        this.parentType = parentType;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Stores the constant's ordinal, the same encoding that the int overload and getContentType
     * use. A null argument throws NullPointerException from ordinal().
     */
    public void setContentType(InkSpaceElement.CONTENT_TYPE contentType) {
        this.contentType = contentType.ordinal();
    }

    /**
     * Uses the same ordinal encoding for the parent kind, which getParentType reads back.
     */
    public void setParentType(InkSpaceElement.PARENT_TYPE type) {
        this.parentType = type.ordinal();
    }
}
