package com.renreria.zushi;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renreria.zushi.api.AsyncResult;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.api.RequestManager;
import com.renreria.zushi.dao.DocumentDao;
import com.renreria.zushi.dao.MiscDao;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.NotificationManager;
import com.renreria.zushi.helpers.ParseDownloadSyncResponse;
import com.renreria.zushi.helpers.Utilities;

import java.util.ArrayList;

/**
 * Manager class implementation for Download sync
 */
public class DownloadSyncManager {

    private static final String TAG = "DownloadSyncManager";

    private static final int WHAT_DOWNLOAD_SYNC=1;

    private Handler mDownloadSyncScheduler;

    private boolean isDownloadInProgress = false;

    private static DownloadSyncManager mSyncManager;

    /**
     * Method to get the DownloadSyncManager instance
     * @return the shared DownloadSyncManager instance
     */
    public static DownloadSyncManager getInstance() {
        if(mSyncManager==null) {
            mSyncManager= new DownloadSyncManager();
        }
        return mSyncManager;
    }

    private DownloadSyncManager() {
        // Scheduled syncs run sync() on the main thread. Only the work inside the thread started
        // there leaves the main thread.
        mDownloadSyncScheduler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if(msg.what == WHAT_DOWNLOAD_SYNC) {
                    sync();
                }
                return true;
            }
        });
    }

    /**
     * Performs the download sync.
     * 1.checks if download sync is disabled, the session is invalid or a version update is required, then do not perform download sync
     * 2.gets user id
     * 3.gets update date
     * 4.sends document download sync started notification
     * 5. checks if network is not available, then throw the wifi or network error
     * 6.gets sync documents
     * 7.if session is not valid return
     * 8.if  loggedInUserId is not the userId  return
     * 9.process the response and repeat while more data is to be fetched
     * 10.if download sync failed then send notification
     */
    private boolean startDownloadSync() throws CloudError {
        try {
            do {
                // Checked on every pass, so turning download sync off stops the loop before the
                // next request.
                if (UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getDownloadSyncStatus() != 1) {
                    return false;
                }
                if (isInvalidUserSession() || UploadSyncManager.isVersionUpdateRequired()) {
                    return false;
                }

                /* whether sync is restricted to WiFi */
                boolean isWifiSyncEnabled = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getWifiSyncStatus() == 1;

                /* sync started */
                String userId = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId();
                InkLog.i(TAG, "Starting download Sync");

                String updateDate = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUpdateDate();

                /* notify sync started */
                NotificationManager.getInstance().sendDownloadSyncStartedNotification();

                // Thrown errors land in the catch below, send a failure notification and
                // propagate, which cancels scheduled syncs.
                if (!Utilities.isOnline()) {
                    if (isWifiSyncEnabled) {
                        throw CloudError.WIFI_NOT_AVAILABLE;
                    } else {
                        throw CloudError.NO_NETWORK_ERROR;
                    }
                }

                AsyncResult result = RequestManager.syncDocuments(updateDate);
                if (isInvalidUserSession()) {
                    return false;
                }

                String loggedInUserId = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId();
                // If another user logged in during the request, the response is dropped rather
                // than processed under the new account.
                if (!userId.equalsIgnoreCase(loggedInUserId)) {
                    return false;
                }

                // A true result means more data is waiting. The loop repeats, re-checking status
                // and session and re-reading the update date each time.
                if (ParseDownloadSyncResponse.processDocumentDownloadResponse(result.getResponseCode(), result.getData(),
                        userId)) {
                    continue;

                } else {
                    break;
                }
            } while (true);


        } catch (Exception e) {
            InkLog.printStackTrace(e);
            InkLog.e(TAG, "Download sync Failed !!!!");

            if (e instanceof CloudError) {
                CloudError error = (CloudError) e;
                // Errors with code 150 skip the failure notification, but still go through the
                // rethrow check below.
                if(error.getErrorCode() != 150) {
                    NotificationManager.getInstance().sendDownloadSyncFailedNotification((CloudError) e);
                }

                // Only these errors reach sync(), which then cancels pending syncs; every other
                // failure is logged and ends with true, so the next sync is still scheduled.
                if (error.getErrorCode() == CloudError.UN_AUTHORIZED_ACCESS.getErrorCode() ||
                        error.getErrorCode() == CloudError.APPLICATION_BLOCKED.getErrorCode() ||
                        error.getErrorCode() == CloudError.USER_SERVICE_DISABLED.getErrorCode() ||
                        error.getErrorCode() == CloudError.SERVICE_DISABLED.getErrorCode() ||
                        error.getErrorCode() == CloudError.NO_NETWORK_ERROR.getErrorCode() ||
                        error.getErrorCode() == CloudError.WIFI_NOT_AVAILABLE.getErrorCode() ||
                        error.getErrorCode() == CloudError.VERSION_UPDATE_REQUIRED.getErrorCode()) {
                    throw (CloudError) e;
                }
            }
            // Returning true here makes the caller reschedule, so a passing failure does not stop
            // periodic syncing.
            return true;
        }
        return true;
    }

    /**
     *Method to verify invalid user session
     */
    public boolean isInvalidUserSession() throws CloudError {
        // The session counts as valid only when the user is authenticated and both the ink space
        // status and the user status equal "1"; any other value makes this return true.
        boolean isInkSpaceInactive = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getInkSpaceStatus().equals(String.valueOf(1));
        boolean isUserInactive = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserStatus().equals(String.valueOf(1));
        return !UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isUserAuthenticated() || !isInkSpaceInactive || !isUserInactive;
    }

    /**
     * Method to make download sync handler do sync automatically after specified interval
     */
    public void reScheduleDownloadSync() {
        try {
            int downloadSyncInterval = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getSyncInterval();
            InkLog.i(TAG, "Scheduled next download sync after " + downloadSyncInterval + " seconds");

            mDownloadSyncScheduler.removeMessages(WHAT_DOWNLOAD_SYNC);
            // The interval is in seconds. For example, 300 becomes a 300000 ms delay. Removing
            // first leaves at most one pending sync message.
            mDownloadSyncScheduler.sendEmptyMessageDelayed(WHAT_DOWNLOAD_SYNC, downloadSyncInterval * 1000);
        } catch (Exception e) {
            InkLog.printStackTrace(e);
        }
    }

    /**
     * Stop all pending download sync requests
     */
    public void stopSync() {
        mDownloadSyncScheduler.removeMessages(WHAT_DOWNLOAD_SYNC);
        InkLog.i(TAG,"Cancelled all pending download sync requests");
    }

    /**
     * sync documents in background
     * if uploads or deletes are pending then cancel download sync and reschedule..
     * runs download sync in background.
     * verifies user authentication
     * catches and logs exception error
     */
    public void sync() {
        // Download already in progress
        if (isDownloadInProgress) {
            // Calls made during a running download are dropped without rescheduling. The running
            // download reschedules when it finishes successfully.
            return;
        }
        if (MiscDao.getInstance().isPendingRequestsAvailable()) {
            /* if upload sync needed then cancel download sync and reschedule */
            InkLog.i(TAG, "User has pending uploads. Canceling current Download Sync & Re-scheduling");
            reScheduleDownloadSync();
            return;
        }

        try {
            if (DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getDeleteDocumentCount() > 0) {
            /* if deletes are pending then cancel download sync and reschedule */
                InkLog.i(TAG, "User has pending delete documents. Canceling current Download Sync & Re-scheduling");
                reScheduleDownloadSync();
                return;
            }
        } catch (CloudError cloudError) {
            InkLog.printStackTrace(cloudError);
            reScheduleDownloadSync();
            return;
        }
        // Set before the worker starts so that another sync() call returns early. It is cleared in
        // the finally block whatever the outcome.
        isDownloadInProgress = true;
        /* run download sync in background */
        Thread t = new Thread(new Runnable() {
            public void run() {
                InkLog.i(TAG,"Sync Lock : Waiting for Download Sync");
                // Waits for any other code holding UploadSyncManager.GLOBAL_SYNC_LOCK, so this
                // work and that work never overlap.
                synchronized (UploadSyncManager.GLOBAL_SYNC_LOCK) {
                    InkLog.i(TAG,"Sync Lock : Processing Download Sync");
                    try {
                        /* if user authenticated, start download sync */
                        if (UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isUserAuthenticated()) {
                            // Checked again after acquiring the lock, because uploads may have
                            // been queued while waiting.
                            if (MiscDao.getInstance().isPendingRequestsAvailable()) {
                                /* if upload sync needed then cancel download sync and reschedule */
                                InkLog.i(TAG, "User has pending uploads. Canceling current Download Sync & Re-scheduling");
                                reScheduleDownloadSync();
                                return;
                            }

                            // False means sync was disabled, the session became invalid, the user
                            // changed or a version update is needed. No further sync is scheduled
                            // from here.
                            if (startDownloadSync()) {
                                reScheduleDownloadSync();
                            }
                        }
                    } catch (Exception e) {
                        InkLog.printStackTrace(e);
                        // After a propagated error, no automatic sync happens until
                        // reScheduleDownloadSync() is called again.
                        mDownloadSyncScheduler.removeMessages(WHAT_DOWNLOAD_SYNC);
                    } finally {
                        isDownloadInProgress = false;
                    }
                }
            }
        },"Cloud-DownloadSync");
        /* start download sync */
        t.start();
    }


    public interface DownloadSyncCompletedListener {
        /**
         * This function will be triggered after sync is complete
         *  @param deletedFoldersList Array of IDs of folder which are  Deleted during the last complete sync
         * @param deletedDocumentsList Array of IDs of documents which are  Deleted during the last complete sync
         * @param refreshedFoldersList Array of IDs of folder which are Refreshed during the last complete sync
         * @param refreshedDocumentsList Array of IDs of documents which are Refreshed during the last complete sync
         */
        void onDownloadSyncCompleted(ArrayList<Integer> deletedFoldersList,
                                     ArrayList<Integer> deletedDocumentsList,
                                     ArrayList<Integer> refreshedFoldersList,
                                     ArrayList<Integer> refreshedDocumentsList);
    }
}
