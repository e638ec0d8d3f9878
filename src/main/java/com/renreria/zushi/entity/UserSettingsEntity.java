/*
 * Plain mutable holder for one user's cache, sync and upload settings, with a getter and setter
 * per field and no validation. Nothing in this class fills it, so each field starts at Java's
 * default (null, 0 or 0L) until a caller sets it.
 */
package com.renreria.zushi.entity;

public class UserSettingsEntity
{
    private String userId;
    private int cacheStatus;
    private int cacheLimit;
    private int downloadSyncStatus;
    /**
     * Stays null until set, unlike PageEntity, which substitutes an empty string for missing text.
     */
    private String nextPageToken;
    /**
     * Held as a long; no unit or range is enforced here.
     */
    private long updateDate;
    private int syncInterval;
    private int autoUploadStatus;

    public int getAutoUploadStatus() {
        return autoUploadStatus;
    }

    public int getCacheLimit() {
        return cacheLimit;
    }

    public int getCacheStatus() {
        return cacheStatus;
    }

    public int getDownloadSyncStatus() {
        return downloadSyncStatus;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    public long getUpdateDate() {
        return updateDate;
    }

    public String getUserId() {
        return userId;
    }

    public int getSyncInterval() {
        return syncInterval;
    }

    public void setAutoUploadStatus(int autoUploadStatus) {
        this.autoUploadStatus = autoUploadStatus;
    }

    public void setCacheLimit(int cacheLimit) {
        this.cacheLimit = cacheLimit;
    }

    public void setCacheStatus(int cacheStatus) {
        this.cacheStatus = cacheStatus;
    }

    public void setDownloadSyncStatus(int downloadSyncStatus) {
        this.downloadSyncStatus = downloadSyncStatus;
    }

    public void setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
    }

    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSyncInterval(int syncInterval) {
        this.syncInterval = syncInterval;
    }
}
