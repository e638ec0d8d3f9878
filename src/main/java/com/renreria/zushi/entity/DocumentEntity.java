/*
 * Holds one document row read from a database cursor, with its sync, edit, conflict and deletion
 * flags and its timestamps. The constructor copies each column by fixed position into the fields
 * through the setters. Where it checks for SQL NULL, it stores -1 for numeric columns and an empty
 * string for text columns. After construction the object is a plain mutable holder: getters return
 * the stored values and setters overwrite them without any validation.
 */
package com.renreria.zushi.entity;

import android.database.Cursor;

public class DocumentEntity {
    /**
     * Sentinel for a NULL numeric column. It is also stored into the long id and date fields,
     * where it widens to -1L, so callers must test those fields against -1 rather than 0.
     */
    public static final int DEFAULT_INT_VALUE = -1;
    /**
     * Stored instead of NULL for the preview image path and the file path, so those two getters
     * return an empty string rather than null for an empty column.
     */
    public static final String DEFAULT_STRING_VALUE = "";

    /**
     * Read from column 0 with no NULL check, unlike serverId, which falls back to -1 when column 1
     * is NULL.
     */
    private int localId;
    private long serverId;
    private String userId;
    private int version;
    private int documentType;

    private String documentName;

    private int editStatus;
    private int deleteStatus;
    private int syncStatus;
    private int conflictStatus;
    private int uploadStatus;
    private int fileUpdatedStatus;
    private int resolveConflict;
    private int forceDeleteStatus;
    private int documentConflictStatus;

    private long localEditDate;
    private long localPropertyEditDate;
    private long localChildEditDate;
    private int previewImageStatus;

    private String previewImagePath;
    private double fileSize;
    private String filePath;
    private long createdDate;
    private long lastSyncDate;
    private long modifiedDate;
    private int pageId;

    private int documentPropertyEditStatus;
    private int documentChildEditStatus;
    private long documentUpdateDate;
    private long documentPropertyUpdateDate;


    /**
     * Reads the cursor's current row, so the caller must already have moved the cursor onto a row.
     * The query must return at least 30 columns in exactly the order read below, because every
     * value is taken by index, not by column name. Positions do not follow field declaration
     * order: column 15 is the last sync date and column 20 is the page id. Adding or reordering a
     * selected column therefore shifts every later field.
     */
    public DocumentEntity(final Cursor cursorItem) {
        setLocalId(cursorItem.getInt(0));

        setServerId(cursorItem.isNull(1) ? DEFAULT_INT_VALUE : cursorItem.getLong(1));

        // The user id, the document name in column 5 and all status columns are read without a
        // NULL check, so for NULL they hold whatever the cursor returns rather than a sentinel.
        setUserId(cursorItem.getString(2));

        setVersion(cursorItem.isNull(3) ? DEFAULT_INT_VALUE : cursorItem.getInt(3));

        setDocumentType(cursorItem.isNull(4) ? DEFAULT_INT_VALUE : cursorItem.getInt(4));

        setDocumentName(cursorItem.getString(5));

        setEditStatus(cursorItem.getInt(6));

        setDeleteStatus(cursorItem.getInt(7));

        setSyncStatus(cursorItem.getInt(8));

        setConflictStatus(cursorItem.getInt(9));

        setUploadStatus(cursorItem.getInt(10));

        setPreviewImageStatus(cursorItem.getInt(11));

        setPreviewImagePath(cursorItem.isNull(12) ? DEFAULT_STRING_VALUE : cursorItem.getString(12));

        // The file size is read as a double with no NULL check, so unlike the dates it has no -1
        // sentinel.
        setFileSize(cursorItem.getDouble(13));

        setFilePath(cursorItem.isNull(14) ? DEFAULT_STRING_VALUE : cursorItem.getString(14));

        // Example: a row never synced, with NULL in column 15, gives getLastSyncDate() == -1,
        // while a stored value of 1500 comes back as 1500.
        setLastSyncDate(cursorItem.isNull(15) ? DEFAULT_INT_VALUE : cursorItem.getLong(15));

        setCreatedDate(cursorItem.isNull(16) ? DEFAULT_INT_VALUE : cursorItem.getLong(16));

        setModifiedDate(cursorItem.isNull(17) ? DEFAULT_INT_VALUE : cursorItem.getLong(17));

        setFileUpdatedStatus(cursorItem.getInt(18));

        setDocumentPropertyEditStatus(cursorItem.getInt(19));

        setPageId(cursorItem.isNull(20) ? DEFAULT_INT_VALUE : cursorItem.getInt(20));

        setDocumentChildEditStatus(cursorItem.getInt(21));

        setDocumentUpdateDate(cursorItem.isNull(22) ? DEFAULT_INT_VALUE : cursorItem.getLong(22));

        setDocumentPropertyUpdateDate(cursorItem.isNull(23) ? DEFAULT_INT_VALUE : cursorItem.getLong(23));

        setResolveConflict(cursorItem.getInt(24));

        setForceDeleteStatus(cursorItem.getInt(25));

        setDocumentConflictStatus(cursorItem.getInt(26));

        // The three local edit dates come last, from columns 27 to 29, and each defaults to -1
        // when NULL.
        setLocalEditDate(cursorItem.isNull(27) ? DEFAULT_INT_VALUE : cursorItem.getLong(27));

        setLocalPropertyEditDate(cursorItem.isNull(28) ? DEFAULT_INT_VALUE : cursorItem.getLong(28));

        setLocalChildEditDate(cursorItem.isNull(29) ? DEFAULT_INT_VALUE : cursorItem.getLong(29));
    }

    public int getConflictStatus() {
        return conflictStatus;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public int getDeleteStatus() {
        return deleteStatus;
    }

    public int getDocumentChildEditStatus() {
        return documentChildEditStatus;
    }

    public int getDocumentConflictStatus() {
        return documentConflictStatus;
    }

    public String getDocumentName() {
        return documentName;
    }

    public int getDocumentPropertyEditStatus() {
        return documentPropertyEditStatus;
    }

    public long getDocumentPropertyUpdateDate() {
        return documentPropertyUpdateDate;
    }

    public int getDocumentType() {
        return documentType;
    }

    public long getDocumentUpdateDate() {
        return documentUpdateDate;
    }

    public int getEditStatus() {
        return editStatus;
    }

    public String getFilePath() {
        return filePath;
    }

    public double getFileSize() {
        return fileSize;
    }

    public int getFileUpdatedStatus() {
        return fileUpdatedStatus;
    }

    public int getForceDeleteStatus() {
        return forceDeleteStatus;
    }

    /**
     * Returns -1 when column 15 was NULL at load time. Every other date getter does the same for
     * its own column.
     */
    public long getLastSyncDate() {
        return lastSyncDate;
    }

    public long getLocalChildEditDate() {
        return localChildEditDate;
    }

    public long getLocalEditDate() {
        return localEditDate;
    }

    public int getLocalId() {
        return localId;
    }

    public long getLocalPropertyEditDate() {
        return localPropertyEditDate;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    /**
     * Returns -1 when column 20 was NULL.
     */
    public int getPageId() {
        return pageId;
    }

    /**
     * Never null straight after construction, since NULL maps to an empty string. A later
     * setPreviewImagePath call can still store null.
     */
    public String getPreviewImagePath() {
        return previewImagePath;
    }

    public int getPreviewImageStatus() {
        return previewImageStatus;
    }

    public int getResolveConflict() {
        return resolveConflict;
    }

    /**
     * -1 means column 1 was NULL when the row was loaded, or a caller later stored -1.
     */
    public long getServerId() {
        return serverId;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    public String getUserId() {
        return userId;
    }

    public int getVersion() {
        return version;
    }

    public void setConflictStatus(final int conflictStatus) {
        this.conflictStatus = conflictStatus;
    }

    public void setCreatedDate(final long createdDate) {
        this.createdDate = createdDate;
    }

    public void setDeleteStatus(final int deleteStatus) {
        this.deleteStatus = deleteStatus;
    }

    public void setDocumentChildEditStatus(final int documentChildEditStatus) {
        this.documentChildEditStatus = documentChildEditStatus;
    }

    public void setDocumentConflictStatus(final int documentConflictStatus) {
        this.documentConflictStatus = documentConflictStatus;
    }

    public void setDocumentName(final String documentName) {
        this.documentName = documentName;
    }

    public void setDocumentPropertyEditStatus(final int documentPropertyEditStatus) {
        this.documentPropertyEditStatus = documentPropertyEditStatus;
    }

    public void setDocumentPropertyUpdateDate(final long documentPropertyUpdateDate) {
        this.documentPropertyUpdateDate = documentPropertyUpdateDate;
    }

    public void setDocumentType(final int documentType) {
        this.documentType = documentType;
    }

    public void setDocumentUpdateDate(final long documentUpdateDate) {
        this.documentUpdateDate = documentUpdateDate;
    }

    public void setEditStatus(final int editStatus) {
        this.editStatus = editStatus;
    }

    public void setFilePath(final String filePath) {
        this.filePath = filePath;
    }

    public void setFileSize(final double size) {
        this.fileSize = size;
    }

    public void setFileUpdatedStatus(final int fileUpdatedStatus) {
        this.fileUpdatedStatus = fileUpdatedStatus;
    }

    public void setForceDeleteStatus(final int forceDeleteStatus) {
        this.forceDeleteStatus = forceDeleteStatus;
    }

    public void setLastSyncDate(final long lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }

    public void setLocalChildEditDate(final long localChildEditDate) {
        this.localChildEditDate = localChildEditDate;
    }

    public void setLocalEditDate(final long localEditDate) {
        this.localEditDate = localEditDate;
    }

    public void setLocalId(final int localId) {
        this.localId = localId;
    }

    public void setLocalPropertyEditDate(final long localPropertyEditDate) {
        this.localPropertyEditDate = localPropertyEditDate;
    }

    /**
     * Fills the field read back by getModifiedDate. The constructor supplies it from column 17.
     */
    public void setModifiedDate(final long lastModifiedDate) {
        this.modifiedDate = lastModifiedDate;
    }

    public void setPageId(final int pageId) {
        this.pageId = pageId;
    }

    public void setPreviewImagePath(final String previewImagePath) {
        this.previewImagePath = previewImagePath;
    }

    public void setPreviewImageStatus(final int previewImageStatus) {
        this.previewImageStatus = previewImageStatus;
    }

    public void setResolveConflict(final int resolveConflict) {
        this.resolveConflict = resolveConflict;
    }

    /**
     * Accepts any long, including the -1 sentinel, without checking it.
     */
    public void setServerId(final long serverId) {
        this.serverId = serverId;
    }

    public void setSyncStatus(final int syncStatus) {
        this.syncStatus = syncStatus;
    }

    public void setUploadStatus(final int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public void setUserId(final String uid) {
        this.userId = uid;
    }

    public void setVersion(final int version) {
        this.version = version;
    }
}
