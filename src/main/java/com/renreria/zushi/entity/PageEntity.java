/*
 * Holds one page row read from a database cursor and exposes every column through a getter and
 * setter with no checks. The constructor copies 22 columns by position into the fields. NULL id
 * and date columns become -1 and a NULL preview path becomes DEFAULT_STRING_VALUE, so callers test
 * for those markers rather than for null.
 */
package com.renreria.zushi.entity;

import android.database.Cursor;

public class PageEntity
{
    /**
     * Equals the -1 the constructor writes for NULL server id and date columns; the constructor
     * uses the literal rather than this constant, so the two only agree while both stay -1.
     */
    public static final int DEFAULT_INT_VALUE = -1;
    /**
     * Stored in previewImagePath when its column is NULL, so a page read from a cursor returns an
     * empty string from getPreviewImagePath instead of null.
     */
    public static final String DEFAULT_STRING_VALUE = "";
    private int localId;
    /**
     * Read as a long from column 1 while localId is an int, so the local and server ids do not
     * share a range.
     */
    private long serverId;
    private int documentId;
    private int pageIndex;
    private int version;
    private String previewImagePath;
    private int editStatus;
    private int deleteStatus;
    private int syncStatus;
    private int uploadStatus;
    private int conflictStatus;
    /**
     * Each long date field holds the stored column value as is, or -1 when that column was NULL.
     */
    private long lastSyncDate;
    private long createdDate;
    private long lastModifiedDate;
    private int pagePropertyEditStatus;
    private int pageChildEditStatus;
    private long pageUpdateDate;
    private long pagePropertyUpdateDate;
    private int resolveConflict;
    private long localEditDate;
    private long localPropertyEditDate;
    private long localChildEditDate;

    /**
     * Reads the row the cursor is currently on, so c must already be moved to a row. Columns are
     * taken strictly by index, so the query must return them in exactly this order; adding or
     * reordering a column in the query shifts every later field.
     */
    public PageEntity(Cursor c)
    {
        setLocalId(c.getInt(0));
        // A NULL in column 1 gives getServerId() == -1, which callers can test to find a row with
        // no server value.
        setServerId(c.isNull(1) ? -1L : c.getLong(1));
        setDocumentId(c.getInt(2));
        setPageIndex(c.getInt(3));
        setVersion(c.getInt(4));
        setPreviewImagePath(c.isNull(5) ? DEFAULT_STRING_VALUE : c.getString(5));
        setEditStatus(c.getInt(6));
        setDeleteStatus(c.getInt(7));
        setSyncStatus(c.getInt(8));
        // Column 9 feeds conflictStatus and column 10 feeds uploadStatus, which is the reverse of
        // the field declaration order; keep this pairing if the query changes.
        setConflictStatus(c.getInt(9));
        setUploadStatus(c.getInt(10));
        // The same NULL-to-minus-one rule is used for every date column (11–13, 16, 17 and 19–21).
        // For example, a NULL in column 12 makes getCreatedDate() return -1.
        setLastSyncDate(c.isNull(11) ? -1 : c.getLong(11));
        setCreatedDate(c.isNull(12) ? -1 : c.getLong(12));
        setLastModifiedDate(c.isNull(13) ? -1 : c.getLong(13));
        // Integer status columns are read with getInt and have no NULL check; what getInt returns
        // for a NULL is left to the Cursor implementation.
        setPagePropertyEditStatus(c.getInt(14));
        setPageChildEditStatus(c.getInt(15));
        setPageUpdateDate(c.isNull(16) ? -1 : c.getLong(16));
        setPagePropertyUpdateDate(c.isNull(17) ? -1 : c.getLong(17));
        setResolveConflict(c.getInt(18));
        setLocalEditDate(c.isNull(19) ? -1 : c.getLong(19));
        setLocalPropertyEditDate(c.isNull(20) ? -1 : c.getLong(20));
        setLocalChildEditDate(c.isNull(21) ? -1 : c.getLong(21));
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

    public int getDocumentId() {
        return documentId;
    }

    public int getEditStatus() {
        return editStatus;
    }

    public long getLastModifiedDate() {
        return lastModifiedDate;
    }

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

    public int getPageChildEditStatus() {
        return pageChildEditStatus;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPagePropertyEditStatus() {
        return pagePropertyEditStatus;
    }

    public long getPagePropertyUpdateDate() {
        return pagePropertyUpdateDate;
    }

    public long getPageUpdateDate() {
        return pageUpdateDate;
    }

    public String getPreviewImagePath() {
        return previewImagePath;
    }

    public int getResolveConflict() {
        return resolveConflict;
    }

    /**
     * Returns -1 for rows whose server id column was NULL.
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

    public int getVersion() {
        return version;
    }

    /**
     * Setters store whatever they are given, so a caller can overwrite a -1 marker or put any code
     * into a status field.
     */
    public void setConflictStatus(int conflictStatus) {
        this.conflictStatus = conflictStatus;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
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

    public void setLastModifiedDate(long lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public void setLastSyncDate(long lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }

    public void setLocalChildEditDate(long localChildEditDate) {
        this.localChildEditDate = localChildEditDate;
    }

    public void setLocalEditDate(long localEditDate) {
        this.localEditDate = localEditDate;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public void setLocalPropertyEditDate(long localPropertyEditDate) {
        this.localPropertyEditDate = localPropertyEditDate;
    }

    public void setPageChildEditStatus(int pageChildEditStatus) {
        this.pageChildEditStatus = pageChildEditStatus;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setPagePropertyEditStatus(int pagePropertyEditStatus) {
        this.pagePropertyEditStatus = pagePropertyEditStatus;
    }

    public void setPagePropertyUpdateDate(long pagePropertyUpdateDate) {
        this.pagePropertyUpdateDate = pagePropertyUpdateDate;
    }

    public void setPageUpdateDate(long pageUpdateDate) {
        this.pageUpdateDate = pageUpdateDate;
    }

    public void setPreviewImagePath(String previewImagePath) {
        this.previewImagePath = previewImagePath;
    }

    public void setResolveConflict(int resolveConflict) {
        this.resolveConflict = resolveConflict;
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
}
