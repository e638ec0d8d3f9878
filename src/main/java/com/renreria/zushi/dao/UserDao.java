/*
 * Keeps the active user's account row and settings row in a local SQLite database and serves them
 * through an in-memory string map, so the getters read the map and query the database only when a
 * key is missing. A miss rebuilds the whole map from a join of the user and user_settings tables
 * under a static lock. Writes to columns the map caches in init, updateUserSettings,
 * updateServiceStatus and updateUserStatus take the same lock, so a reload running at the same
 * time cannot put back an older value. On login, setAccessToken stores the encrypted token at
 * once. A background thread then calls the remote service, saves the resulting statuses and starts
 * the syncs; init repeats that service call for an existing session. logout and
 * removeSessionOfCurrentUser clear the token and leave a small map that reads as signed out.
 */
package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.DownloadSyncManager;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.AsyncResult;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.api.RequestManager;
import com.renreria.zushi.helpers.CacheFile;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.NotificationManager;
import com.renreria.zushi.helpers.SimpleCrypto;
import com.renreria.zushi.helpers.Utilities;
import com.renreria.zushi.ui.Logout;
import com.renreria.zushi.ui.WebViewFragment;

import java.util.HashMap;

/**
 * getInstance keeps one instance per process. dbHelper is fetched again from
 * InkSpaceDBHelper.getInstance before each database use. The context, the cache map and its lock
 * are static, so every caller shares them.
 */
public class UserDao {
    private static final String TAG = "InkSpace - UserDao";
    /**
     * Static, but assigned only in the constructor, so it holds the context passed to the first
     * getInstance call. Every later database access uses that context.
     */
    private static Context context;
    /**
     * Set before init starts its worker thread and cleared when that thread finishes, so calls to
     * init that overlap start only one service request.
     */
    private boolean isRequestingInit = false;
    private InkSpaceDBHelper dbHelper;
    /**
     * Keys of userDetailsMap. Each matches a column that populateUserDetailsMap reads by position,
     * except KEY_USER_AUTHENTICATED, which is derived from column 5 as "1" or "0".
     */
    private String KEY_USER_ID = "user_id";
    private String KEY_USER_STATUS = "user_status";
    private String KEY_INKSPACE_STATUS = "inkspace_status";
    private String KEY_ACCESS_TOKEN = "access_token";
    private String KEY_LOGIN_TYPE = "login_type";
    private String KEY_NEXT_PAGE_TOKEN = "next_page_token";
    private String KEY_UPDATE_DATE = "update_date";
    private String KEY_AUTO_UPLOAD_STATUS = "auto_upload_status";
    private String KEY_DOWNLOAD_SYNC_STATUS = "download_sync_status";
    private String KEY_SYNC_INTERVAL = "sync_interval";
    private String KEY_CACHE_STATUS = "cache_status";
    private String KEY_CACHE_LIMIT = "cache_limit";
    private String KEY_USER_AUTHENTICATED = "user-authenticated";
    private String KEY_WIFI_SYNC_STATUS = "wifi_sync_status";
    private final String AES_ENCRYPTION_KEY = "YOUR_AES_ENCRYPTION_KEY";
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static UserDao userDao;
    /**
     * Guards the map rebuild and the writes to cached columns, so a rebuild sees a row either
     * wholly before or wholly after such a write.
     */
    private static final Object POPULATE_USER_DETAIL_LOCK = new Object();
    /**
     * Volatile, so a map swapped in by one thread is seen by getters on other threads. Getters
     * read it without locking and treat an absent key as a cache miss.
     */
    private static volatile HashMap<String, String> userDetailsMap = new HashMap<>();

    private UserDao(Context context) {
        this.context = context;
    }

    /**
     * A context passed after the first call is ignored, because the instance and its static
     * context are already set.
     */
    public static UserDao getInstance(Context context) {
        if (userDao == null) {
            userDao = new UserDao(context);
        }
        return userDao;
    }

    /**
     * Rebuilds the whole cache from the database and returns the value for key. The row read is
     * the one with is_active_user 1 or 2. The map is built anew, so values from an earlier user
     * never survive, and then put in place whole: a reader on another thread never sees it cleared or
     * half filled (a signed-in user read as signed out). Returns null when no such row exists, or
     * when the requested column is NULL.
     */
    private String populateUserDetailsMap(String key) throws CloudError {
        synchronized (POPULATE_USER_DETAIL_LOCK) {
            dbHelper = InkSpaceDBHelper.getInstance(context);

            String query;
            if (!dbHelper.initDB()) {
                InkLog.e(TAG, "Failed to initiate database connection.");
                throw CloudError.INTERNAL_ERROR;
            }

            // The left join keeps the user row even when user_settings has no matching row; the
            // settings columns then come back NULL. Only rows with is_active_user 1 or 2 qualify,
            // so after logout sets every row to 0 the query finds nothing.
            query = "SELECT u.*, s.* FROM user u LEFT OUTER JOIN user_settings s " +
                    " ON u.user_id = s.user_id WHERE u.is_active_user in(1,2)";
            Cursor cursor = dbHelper.getDB().rawQuery(query, null);
            HashMap<String, String> userDetailsMap = new HashMap<>();

            String value;
            // Only the first matching row is read. If several users are marked 1 or 2, which one
            // is read depends on the row order SQLite returns.
            if (cursor.moveToFirst()) {
                // Starts as "0", so a NULL or non-1 value in column 5 still leaves a definite
                // answer in the map, and isUserAuthenticated does not reload each time.
                userDetailsMap.put(KEY_USER_AUTHENTICATED, "0");
                if (!cursor.isNull(5)) {
                    boolean isAuthenticated = cursor.getInt(5) == 1;
                    if (isAuthenticated) {
                        userDetailsMap.put(KEY_USER_AUTHENTICATED, "1");
                    }
                }

                // The indexes 0 to 14 assume the user table's columns come first, in their table
                // order, followed by user_settings. Changing either schema shifts every index
                // below.
                if (!cursor.isNull(0)) {
                    value = cursor.getString(0);
                    userDetailsMap.put(KEY_USER_ID, value);
                }
                if (!cursor.isNull(1)) {
                    value = cursor.getString(1);
                    userDetailsMap.put(KEY_USER_STATUS, value);
                }
                if (!cursor.isNull(2)) {
                    value = cursor.getString(2);
                    userDetailsMap.put(KEY_INKSPACE_STATUS, value);
                }
                if (!cursor.isNull(3)) {
                    value = cursor.getString(3);
                    userDetailsMap.put(KEY_ACCESS_TOKEN, value);
                }
                if (!cursor.isNull(4)) {
                    value = cursor.getString(4);
                    userDetailsMap.put(KEY_LOGIN_TYPE, value);
                }

                // Column 6 is read as the user id a second time. When the left join found no
                // settings row it is NULL, so the id from column 0 stays.
                if (!cursor.isNull(6)) {
                    value = cursor.getString(6);
                    userDetailsMap.put(KEY_USER_ID, value);
                }

                if (!cursor.isNull(7)) {
                    value = cursor.getString(7);
                    userDetailsMap.put(KEY_NEXT_PAGE_TOKEN, value);
                }
                if (!cursor.isNull(8)) {
                    value = cursor.getString(8);
                    userDetailsMap.put(KEY_UPDATE_DATE, value);
                }
                if (!cursor.isNull(9)) {
                    value = cursor.getString(9);
                    userDetailsMap.put(KEY_AUTO_UPLOAD_STATUS, value);
                }
                if (!cursor.isNull(10)) {
                    value = cursor.getString(10);
                    userDetailsMap.put(KEY_DOWNLOAD_SYNC_STATUS, value);
                }
                if (!cursor.isNull(11)) {
                    value = cursor.getString(11);
                    userDetailsMap.put(KEY_SYNC_INTERVAL, value);
                }

                if (!cursor.isNull(12)) {
                    value = cursor.getString(12);
                    userDetailsMap.put(KEY_CACHE_STATUS, value);
                }

                if (!cursor.isNull(13)) {
                    value = cursor.getString(13);
                    userDetailsMap.put(KEY_CACHE_LIMIT, value);
                }

                if (!cursor.isNull(14)) {
                    value = cursor.getString(14);
                    userDetailsMap.put(KEY_WIFI_SYNC_STATUS, value);
                }

                // The access token is kept out of the log
                HashMap<String, String> loggedDetailsMap = new HashMap<>(userDetailsMap);
                loggedDetailsMap.remove(KEY_ACCESS_TOKEN);
                InkLog.i(TAG, "User Map Updated [" + loggedDetailsMap.toString() + "]");

                // If no token column was set, or decryption throws, the catch leaves the value as
                // read from the row, so getAccessToken can return the stored form rather than the
                // decrypted one.
                String accessToken = userDetailsMap.get(KEY_ACCESS_TOKEN);
                try {
                    String decryptAccessToken = SimpleCrypto.decrypt(AES_ENCRYPTION_KEY, accessToken);
                    // Removes line breaks from the decrypted text, so the token can be used as a
                    // single-line value.
                    decryptAccessToken = decryptAccessToken.replaceAll("\n", "");
                    userDetailsMap.put(KEY_ACCESS_TOKEN, decryptAccessToken);
                } catch (Exception exception) {
                    InkLog.printStackTrace(exception);
                }
                InkSpaceDBHelper.closeCursor(cursor);
                // The finished map replaces the static one in a single assignment. The local
                // variable of the same name hides the field, so the class-qualified name is
                // required here.
                UserDao.userDetailsMap = userDetailsMap;
                return userDetailsMap.get(key);
            } else {
                InkSpaceDBHelper.closeCursor(cursor);
                // An empty map is published, so every getter misses again and queries the database
                // on each call until an active row exists.
                UserDao.userDetailsMap = userDetailsMap;
                InkLog.e(TAG, "Un authorized Access");
                return null;
            }
        }
    }

    /**
     * Saves the login locally and makes userId the active user. readFromServer only matters for a
     * user already in the table: true resets the settings row through addUserSettings, false keeps
     * the current settings. A new user always gets addUserSettings. The map is then rebuilt and
     * the cached file size is recalculated for userId.
     */
    public void addUserDetails(String userId, int userStatus, int inkspaceStatus, String accessToken, boolean readFromServer) throws CloudError {
        // If encryption throws, the plain token is stored as it is, and populateUserDetailsMap
        // later fails to decrypt it and keeps it unchanged.
        String encryptAccessToken = accessToken;
        try {
            encryptAccessToken = SimpleCrypto.encrypt(AES_ENCRYPTION_KEY, accessToken);
        } catch (Exception exception) {
            InkLog.printStackTrace(exception);
        }

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            if (!ifUserExists(userId)) {
                ContentValues values = new ContentValues();
                // Clears the active flag on every row first, so the inserted row is the only one
                // marked 1.
                values.put("is_active_user", 0);
                dbHelper.getDB().update("user", values, null, null);

                values.clear();
                values.put("user_id", userId);
                values.put("user_status", userStatus);
                values.put("inkspace_status", inkspaceStatus);
                values.put("access_token", encryptAccessToken);
                values.put("is_active_user", 1);
                // SQLiteDatabase.insert returns the new row id, or -1 on failure. A failed insert
                // is only logged, and the settings and reload steps still run.
                int lastInsertedRow = (int) dbHelper.getDB().insert("user", "", values);
                if (lastInsertedRow > 0) {
                    InkLog.i(TAG, "Successfully inserted user details!!!!");
                } else {
                    InkLog.i(TAG, "Failed to insert user status!!!!");
                }
                addUserSettings(userId);
            } else {
                updateUserDetails(userId, userStatus, inkspaceStatus, accessToken);
                if (readFromServer) {
                    addUserSettings(userId);
                }
            }
        }
        // Rebuilds the cache from the rows just written. The argument only chooses the returned
        // value, which is ignored here.
        populateUserDetailsMap(KEY_USER_ID);
        CacheFile.updateCachedFileSize(userId);
    }

    /**
     * The update has no where clause, so it rewrites every user_settings row: user_id becomes
     * userId and update_date becomes NULL, while the other settings columns keep their values.
     * Only when no row exists is a new one inserted. For example, switching from user A to user B
     * moves A's settings row to B, keeps its auto upload and cache values, and clears the sync
     * date.
     */
    public void addUserSettings(String userId) {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            ContentValues values = new ContentValues();
            values.put("user_id", userId);
            values.putNull("update_date");
            // The return value counts rows changed; 0 means the table was empty.
            int affectedRows = dbHelper.getDB().update("user_settings", values, null, null);
            if (affectedRows == 0) {
                dbHelper.getDB().insert("user_settings", "", values);
            }
        }
    }

    /**
     * Returns the decrypted token from the cache, reloading on a miss. After logout the map holds
     * "", so this returns "" without touching the database.
     */
    public String getAccessToken() throws CloudError {
        String accessToken = userDetailsMap.get(KEY_ACCESS_TOKEN);
        if (accessToken == null) {
            accessToken = populateUserDetailsMap(KEY_ACCESS_TOKEN);
        }
        // Line breaks are removed again, because values put in the map directly are not passed
        // through the reload's stripping.
        if (accessToken != null) {
            accessToken = accessToken.replaceAll("\n", "");
        }
        return accessToken;
    }

    /**
     * The integer getters need an active user whose settings column is not NULL. Otherwise the
     * reload returns null and Integer.parseInt throws NumberFormatException, which is not a
     * CloudError.
     */
    public int getAutoUploadStatus() throws CloudError {
        String autoUploadStatusString = userDetailsMap.get(KEY_AUTO_UPLOAD_STATUS);
        if (autoUploadStatusString != null) {
            return Integer.parseInt(autoUploadStatusString);
        } else {
            return Integer.parseInt(populateUserDetailsMap(KEY_AUTO_UPLOAD_STATUS));
        }
    }

    public int getCacheLimit() throws CloudError {
        String cacheLimitString = userDetailsMap.get(KEY_CACHE_LIMIT);
        if (cacheLimitString != null) {
            return Integer.parseInt(cacheLimitString);
        } else {
            return Integer.parseInt(populateUserDetailsMap(KEY_CACHE_LIMIT));
        }
    }

    public int getCacheStatus() throws CloudError {
        String cacheStatusString = userDetailsMap.get(KEY_CACHE_STATUS);
        if (cacheStatusString != null) {
            return Integer.parseInt(cacheStatusString);
        } else {
            return Integer.parseInt(populateUserDetailsMap(KEY_CACHE_STATUS));
        }
    }

    public int getDownloadSyncStatus() throws CloudError {
        String downloadSyncStatusString = userDetailsMap.get(KEY_DOWNLOAD_SYNC_STATUS);
        if (downloadSyncStatusString != null) {
            return Integer.parseInt(downloadSyncStatusString);
        } else {
            return Integer.parseInt(populateUserDetailsMap(KEY_DOWNLOAD_SYNC_STATUS));
        }
    }

    /**
     * Returns null when no active row exists or the column is NULL.
     */
    public String getInkSpaceStatus() throws CloudError {
        String inkSpaceStatusString = userDetailsMap.get(KEY_INKSPACE_STATUS);
        if (inkSpaceStatusString != null) {
            return inkSpaceStatusString;
        } else {
            return populateUserDetailsMap(KEY_INKSPACE_STATUS);
        }
    }

    /**
     * Queries the database directly and does not use the cache. Returns the first row marked 2, or
     * null when none is marked.
     */
    public String getLastLoggedInUserId() throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            String msg = "InkSpace - Failed to initiate database";
            InkLog.d(TAG, msg);
            throw CloudError.INTERNAL_ERROR;
        }

        // removeSessionOfCurrentUser sets the value 2. addUserDetails and updateUserDetails reset
        // every row to 0 before marking one row 1.
        String query = "select user_id from user where is_active_user = 2";

        Cursor cursor = dbHelper.getDB().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            String lastLoggedUser = cursor.getString(0);
            InkSpaceDBHelper.closeCursor(cursor);
            return lastLoggedUser;
        }
        InkSpaceDBHelper.closeCursor(cursor);
        return null;
    }

    public int getSyncInterval() throws CloudError {
        String syncIntervalString = userDetailsMap.get(KEY_SYNC_INTERVAL);
        if (syncIntervalString != null) {
            return Integer.parseInt(syncIntervalString);
        } else {
            return Integer.parseInt(populateUserDetailsMap(KEY_SYNC_INTERVAL));
        }
    }

    public String getUpdateDate() throws CloudError {
        String updateDate = userDetailsMap.get(KEY_UPDATE_DATE);
        if (updateDate != null) {
            return updateDate;
        } else {
            return populateUserDetailsMap(KEY_UPDATE_DATE);
        }
    }

    /**
     * The update methods pass this value as the where argument, so a null result here makes their
     * writes match no row.
     */
    public String getUserId() throws CloudError {
        String userId = userDetailsMap.get(KEY_USER_ID);
        if (userId == null) {
            userId = populateUserDetailsMap(KEY_USER_ID);
        }
        return userId;
    }

    public String getUserStatus() throws CloudError {
        String userStatus = userDetailsMap.get(KEY_USER_STATUS);
        if (userStatus != null) {
            return userStatus;
        } else {
            return populateUserDetailsMap(KEY_USER_STATUS);
        }
    }

    public int getWifiSyncStatus() throws CloudError {
        String wifiSyncStatus = userDetailsMap.get(KEY_WIFI_SYNC_STATUS);
        if (wifiSyncStatus != null) {
            return Integer.parseInt(wifiSyncStatus);
        } else {
            return Integer.parseInt(populateUserDetailsMap(KEY_WIFI_SYNC_STATUS));
        }
    }

    /**
     * Also returns false when the database cannot be opened, so addUserDetails then skips its
     * writes.
     */
    public boolean ifUserExists(String userId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        String query;
        if (dbHelper.initDB()) {
            query = "select * from user where user_id=?";

            // String.valueOf turns a null userId into the text "null", which is bound as the
            // parameter.
            Cursor cursor = dbHelper.getDB().rawQuery(query, new String[]{String.valueOf(userId)});
            if (cursor.moveToFirst()) {
                InkSpaceDBHelper.closeCursor(cursor);
                return true;
            } else {
                InkSpaceDBHelper.closeCursor(cursor);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Refreshes the current session on a background thread. It calls the remote service and, on
     * HTTP 200, marks the user and service status as 1 in the database and in the cache, then
     * starts the pending uploads and the syncs.
     */
    public void init() {
        // A string literal is interned, so every call locks the same object, and the check and set
        // of isRequestingInit happen together.
        final String LOCK = "InkSpace - UserDao";
        synchronized (LOCK) {
            if (isRequestingInit) {
                return;
            }
            isRequestingInit = true;
            Thread authenticationThread = new Thread(new Runnable() {
                public void run() {
                    UploadSyncManager.resetVersionUpdateRequired();
                    int responseCode = 0;
                    CloudError cloudError = CloudError.INTERNAL_ERROR;
                    try {
                        AsyncResult asyncResult = RequestManager.initEdinburghService();
                        if (asyncResult.getResponseCode() == 200) {
                            ContentValues values = new ContentValues();
                            values.put("user_status", (short) 1);
                            values.put("inkspace_status", (short) 1);
                            // The getUserId call inside may reload the map. That works because the
                            // lock is reentrant for this thread.
                            synchronized (POPULATE_USER_DETAIL_LOCK) {
                                int affectedRows = dbHelper.getDB().update("user", values,
                                        "user_id = ?", new String[]{getUserId()});
                                if (affectedRows > 0) {
                                    // Copies the map, changes the copy and swaps it in, so other
                                    // threads reading without the lock never see a map that is
                                    // half changed.
                                    HashMap<String, String> updatedMap = new HashMap<>(userDetailsMap);
                                    updatedMap.put(KEY_USER_STATUS, String.valueOf(1));
                                    updatedMap.put(KEY_INKSPACE_STATUS, String.valueOf(1));
                                    userDetailsMap = updatedMap;
                                }
                            }
                            // check for any pending uploads
                            UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).processAnyPendingUploads(true);

                            // With auto upload set to 1, all pending documents are queued;
                            // otherwise only pending deletions are queued.
                            if (getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAutoUploadStatus() == 1) {
                                UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).addPendingDocumentsToSyncQueue();
                            } else {
                                UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).addPendingDeletedDocumentsToSyncQueue();
                            }

                            if (getInstance(CloudInkSpace.getCloudInkSpaceContext()).getDownloadSyncStatus() == 1) {
                                DownloadSyncManager.getInstance().sync();
                            }
                        } else {
                            cloudError = Utilities.generateCloudError(asyncResult.getResponseCode(), asyncResult.getData());
                        }
                        // This is set after the sync calls, so an exception anywhere earlier in
                        // the try leaves responseCode 0, and the notification then carries 0.
                        responseCode = asyncResult.getResponseCode();
                    } catch (Exception exception) {
                        InkLog.printStackTrace(exception);
                    }
                    NotificationManager.getInstance().sendInkSpaceInitNotification(responseCode, cloudError);
                    // Cleared after the notification is sent, so an init call made while this
                    // thread runs still returns without starting another request.
                    isRequestingInit = false;
                }
            }, "Cloud-InitCloudServices");
            authenticationThread.start();
        }
    }

    /**
     * Returns true only when the value is "1". A missing value, "0" or a null from the reload
     * gives false.
     */
    public boolean isUserAuthenticated() throws CloudError {
        String authenticated = userDetailsMap.get(KEY_USER_AUTHENTICATED);
        if (authenticated == null) {
            authenticated = populateUserDetailsMap(KEY_USER_AUTHENTICATED);
        }
        return !(authenticated == null || !authenticated.equalsIgnoreCase("1"));
    }

    /**
     * Signs every user out, not just one. All rows lose their token and get is_active_user 0, so
     * the next reload finds no row and getUserId returns null.
     */
    public void logout() {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            // Leaves only the token "" and authenticated "0" in the map, so getAccessToken and
            // isUserAuthenticated answer from the cache without querying the database.
            userDetailsMap.clear();
            userDetailsMap.put(KEY_ACCESS_TOKEN, "");
            userDetailsMap.put(KEY_USER_AUTHENTICATED, "0");

            ContentValues values = new ContentValues();
            values.put("access_token", "");
            values.put("is_active_user", 0);

            int affectedRows = dbHelper.getDB().update("user", values, null, null);
            if (affectedRows > 0) {
                InkLog.i(TAG, "Successfully logged out user");
            } else {
                InkLog.i(TAG, "No records updated");
            }
        }
    }

    /**
     * Marks the current user 2 and clears their token. getLastLoggedInUserId can then find them,
     * and setAccessToken can tell whether the next login is the same user. Returns the number of
     * rows changed.
     */
    public int removeSessionOfCurrentUser() throws CloudError {
        // Read before the map is cleared, so the update targets the user who was active.
        String userId = getUserId();

        ContentValues values = new ContentValues();
        values.put("is_active_user", 2);
        values.put("access_token", "");

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        int affectedRows = dbHelper.getDB().update("user", values,
                "user_id = ?", new String[]{userId});
        InkLog.i(TAG, "No.of rows affected with update query = " + affectedRows);
        // The map is reduced to the signed-out state only when a row changed, so a miss leaves the
        // cache as it was.
        if (affectedRows > 0) {
            userDetailsMap.clear();
            userDetailsMap.put(KEY_ACCESS_TOKEN, "");
            userDetailsMap.put(KEY_USER_AUTHENTICATED, "0");
        }
        return affectedRows;
    }

    /**
     * Does the local part of the login on the calling thread, then calls the service on a
     * background thread. Same user as last time: settings are kept. Different user: the previous
     * user's data is cleared and the settings reset. No previous user: the settings are reset.
     * Exceptions here are printed, and the background thread starts anyway.
     */
    public void setAccessToken(final String userId, final String accessToken) {
        try {
            String lastLoggedInUserId = getLastLoggedInUserId();
            if (lastLoggedInUserId != null) {
                if (lastLoggedInUserId.equals(userId)) {
                    //Already Logged in user
                    addUserDetails(userId, 1, 1, accessToken, false);
                } else {
                    //Different User
                    Logout.clearLastLoggedUserData(lastLoggedInUserId);
                    addUserDetails(userId, 1, 1, accessToken, true);
                }
            } else {
                addUserDetails(userId, 1, 1, accessToken, true);
            }
        } catch (Exception tr) {
            tr.printStackTrace();
        }

        // Saves the user a second time with statuses taken from the service response, so the local
        // row reflects what the server reported.
        Thread authenticationThread = new Thread(new Runnable() {
            public void run() {
                int responseCode = 0;
                int serviceStatus = 1;
                int accountStatus = 1;
                CloudError error = CloudError.INTERNAL_ERROR;
                try {
                    UploadSyncManager.resetVersionUpdateRequired();
                    AsyncResult asyncResult = RequestManager.initEdinburghService();
                    // A null result leaves responseCode 0 and both statuses 1, so the saves and
                    // syncs below still run.
                    if (asyncResult != null) {
                        responseCode = asyncResult.getResponseCode();
                        if (asyncResult.getResponseCode() != 200) {
                            error = Utilities.generateCloudError(asyncResult.getResponseCode(), asyncResult.getData());
                            // Each status drops to 0 only for its own error code. For example,
                            // error code 2003 gives accountStatus 0 and serviceStatus 1.
                            serviceStatus = (error.getErrorCode() == 2000 ? 0 : 1);
                            accountStatus = (error.getErrorCode() == 2003 ? 0 : 1);
                        }
                    }

                    // Passes readFromServer false, so this second save keeps the settings written
                    // during the first save.
                    getInstance(CloudInkSpace.getCloudInkSpaceContext()).addUserDetails(userId, accountStatus, serviceStatus, accessToken, false);
                    // Syncs start only when both statuses are non-zero. Download sync runs before
                    // the pending uploads here, which is the reverse of the order in init.
                    if (accountStatus != 0 && serviceStatus != 0) {
                        if (getInstance(CloudInkSpace.getCloudInkSpaceContext()).getDownloadSyncStatus() == 1) {
                            DownloadSyncManager.getInstance().sync();
                        }
                        // check for any pending uploads
                        UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).processAnyPendingUploads(true);
                    }
                } catch (CloudError cloudError) {
                    cloudError.printStackTrace();
                }
                NotificationManager.getInstance().sendInkSpaceInitNotification(responseCode, error);
            }
        }, "Cloud-InitCloudServices-Login");
        authenticationThread.start();
    }

    /**
     * Checks a requested window size and stores it in pixels for WebViewFragment. It throws
     * UNSUPPORTED_METHOD off tablets, and INVALID_WINDOW_SIZE when the size is below 320 or its
     * pixel size exceeds the shorter side of the display.
     */
    public void setWindowLayout(int screenSize) throws CloudError {
        //Window layout is supported on tablets only
        if (!Utilities.isTablet(CloudInkSpace.getCloudInkSpaceContext())) {
            throw CloudError.UNSUPPORTED_METHOD;
        }
        int defaultWindowSize = 321;
        // 320 is first mapped to 321, so it passes the lower-bound check. Any value under 320 is
        // rejected.
        if (screenSize == 320) {
            screenSize = defaultWindowSize;
        }
        //To check whether window size mentioned by developer is applicable or not
        int screenWidth = CloudInkSpace.getCloudInkSpaceContext().getResources().getDisplayMetrics().widthPixels;
        int screenHeight = CloudInkSpace.getCloudInkSpaceContext().getResources().getDisplayMetrics().heightPixels;
        // Scaled by display density. For example, 400 at density 1.5 gives 600 pixels, which is
        // accepted on an 800 by 1280 display because the shorter side is 800.
        int actual_window_Size = (int) (screenSize * CloudInkSpace.getCloudInkSpaceContext().getResources().getDisplayMetrics().density);
        int min_size = screenWidth < screenHeight ? screenWidth : screenHeight;
        if (actual_window_Size > min_size || screenSize < 320) {
            throw CloudError.INVALID_WINDOW_SIZE;
        }
        WebViewFragment.setScreenSize(actual_window_Size);
    }

    /**
     * The settings updaters share one pattern: write the row through updateUserSettings, then put
     * the new value in the map only when a row changed. This keeps the cache from holding a value
     * the table lacks. They return the row count.
     */
    public int updateAutoUploadStatus(int autoUploadStatus) throws CloudError {
        int affectedRows;
        String userId = getUserId();
        ContentValues values = new ContentValues();
        values.put("auto_upload_status", autoUploadStatus);
        affectedRows = updateUserSettings(values, userId);

        if (affectedRows > 0) {
            userDetailsMap.put(KEY_AUTO_UPLOAD_STATUS, String.valueOf(autoUploadStatus));
            InkLog.i(TAG, "Successfully updated auto upload status : " + autoUploadStatus);
        } else {
            InkLog.i(TAG, "No records updated!!!!");
        }
        return affectedRows;
    }

    /**
     * cacheLimit must fit in an int. The log line reads it back through getCacheLimit, and
     * Integer.parseInt throws NumberFormatException for a value such as 3000000000 after the row
     * has already been written.
     */
    public int updateCacheLimit(long cacheLimit) throws CloudError {
        int affectedRows;
        String userId = getUserId();
        ContentValues values = new ContentValues();
        values.put("cache_limit", cacheLimit);
        affectedRows = updateUserSettings(values, userId);
        if (affectedRows > 0) {
            userDetailsMap.put(KEY_CACHE_LIMIT, String.valueOf(cacheLimit));
            InkLog.i(TAG, "Successfully updated cache limit : " + getCacheLimit());
        } else {
            InkLog.i(TAG, "No records updated!!!!");
        }
        return affectedRows;
    }

    public int updateCacheStatus(int cacheStatus) throws CloudError {
        int affectedRows;
        String userId = getUserId();
        ContentValues values = new ContentValues();
        values.put("cache_status", cacheStatus);
        affectedRows = updateUserSettings(values, userId);
        if (affectedRows > 0) {
            userDetailsMap.put(KEY_CACHE_STATUS, String.valueOf(cacheStatus));
            InkLog.i(TAG, "Successfully updated cache status : " + cacheStatus);
        } else {
            InkLog.i(TAG, "No records updated!!!!");
        }
        return affectedRows;
    }

    public int updateDownloadSyncStatus(int downloadSyncStatus) throws CloudError {
        int affectedRows;
        String userId = getUserId();
        ContentValues values = new ContentValues();
        values.put("download_sync_status", downloadSyncStatus);
        affectedRows = updateUserSettings(values, userId);
        if (affectedRows > 0) {
            userDetailsMap.put(KEY_DOWNLOAD_SYNC_STATUS, String.valueOf(downloadSyncStatus));
            InkLog.i(TAG, "Successfully updated download sync status : " + downloadSyncStatus);
        } else {
            InkLog.i(TAG, "No records updated!!!!");
        }
        return affectedRows;
    }

    /**
     * Unlike the settings updaters, this returns -1, and does not throw, when the database cannot
     * be opened.
     */
    public int updateServiceStatus(int serviceStatus) throws CloudError {
        int affectedRows = -1;
        String userId = getUserId();
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            ContentValues values = new ContentValues();
            values.put("inkspace_status", serviceStatus);
            // as in init: a reload of the cache reads the row before this write and puts its map
            // in place before this put, or reads it after the write
            synchronized (POPULATE_USER_DETAIL_LOCK) {
                affectedRows = dbHelper.getDB().update("user", values,
                        "user_id = ?", new String[]{userId});
                if (affectedRows > 0) {
                    userDetailsMap.put(KEY_INKSPACE_STATUS, String.valueOf(serviceStatus));
                    InkLog.i(TAG, "Successfully updated service status : " + serviceStatus);
                } else {
                    InkLog.i(TAG, "No records updated!!!!");
                }
            }
        }
        return affectedRows;
    }

    /**
     * syncDate is stored and cached as given. No format is checked here.
     */
    public int updateSyncDate(String syncDate) throws CloudError {
        int affectedRows;
        String userId = getUserId();
        ContentValues values = new ContentValues();
        values.put("update_date", syncDate);
        affectedRows = updateUserSettings(values, userId);
        if (affectedRows > 0) {
            userDetailsMap.put(KEY_UPDATE_DATE, syncDate);
            InkLog.i(TAG, "Successfully updated update date : " + syncDate);
        } else {
            InkLog.i(TAG, "No records updated");
        }
        return affectedRows;
    }

    public int updateSyncInterval(int syncInterval) throws CloudError {
        int affectedRows;
        String userId = getUserId();
        ContentValues values = new ContentValues();
        values.put("sync_interval", syncInterval);
        affectedRows = updateUserSettings(values, userId);
        if (affectedRows > 0) {
            userDetailsMap.put(KEY_SYNC_INTERVAL, String.valueOf(syncInterval));
            InkLog.i(TAG, "Successfully updated sync interval : " + syncInterval);
        } else {
            InkLog.i(TAG, "No records updated!!!!");
        }
        return affectedRows;
    }

    /**
     * Does not touch the cache. addUserDetails reloads the map after calling it.
     */
    public int updateUserDetails(String userId, int userStatus, int inkspaceStatus, String accessToken) throws CloudError {
        int affectedRows = -1;
        String encryptAccessToken = accessToken;
        try {
            encryptAccessToken = SimpleCrypto.encrypt(AES_ENCRYPTION_KEY, accessToken);
        } catch (Exception exception) {
            InkLog.printStackTrace(exception);
        }
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            ContentValues values = new ContentValues();
            // Clears the active flag on all rows before marking this one, so at most this user is
            // left at 1. If userId has no row, every row ends at 0 and the method returns 0.
            values.put("is_active_user", 0);
            dbHelper.getDB().update("user", values, null, null);

            values.clear();
            values.put("user_status", userStatus);
            values.put("inkspace_status", inkspaceStatus);
            // The token is encrypted; if encryption throws, the plain token is written, as in
            // addUserDetails.
            values.put("access_token", encryptAccessToken);
            values.put("is_active_user", 1);

            affectedRows = dbHelper.getDB().update("user", values,
                    "user_id = ?", new String[]{userId});
            if (affectedRows > 0) {
                InkLog.i(TAG, "Successfully updated user details!!!!");
            } else {
                InkLog.i(TAG, "No records updated!!!!");
            }
        }
        return affectedRows;
    }

    /**
     * Throws INTERNAL_ERROR when the database cannot be opened. The method is also synchronized on
     * the instance, so settings writes through it run one at a time.
     */
    public synchronized int updateUserSettings(ContentValues values, String userId) throws CloudError {
        int affectedRows;
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        // a reload of the cache reads the row before this write or after it, so it never puts back the value
        // it replaces (a download sync switched on and read as off)
        synchronized (POPULATE_USER_DETAIL_LOCK) {
            affectedRows = dbHelper.getDB().update("user_settings", values,
                    "user_id = ?", new String[]{userId});
        }
        InkLog.i(TAG, "No.of rows affected with update query = " + affectedRows);
        return affectedRows;
    }

    /**
     * Returns -1 when the database cannot be opened. The map entry changes only when the user row
     * was updated.
     */
    public int updateUserStatus(int userStatus) throws CloudError {
        int affectedRows = -1;
        String userId = getUserId();
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            ContentValues values = new ContentValues();
            values.put("user_status", userStatus);
            // as in init: a reload of the cache reads the row before this write and puts its map
            // in place before this put, or reads it after the write
            synchronized (POPULATE_USER_DETAIL_LOCK) {
                affectedRows = dbHelper.getDB().update("user", values,
                        "user_id = ?", new String[]{userId});
                if (affectedRows > 0) {
                    userDetailsMap.put(KEY_USER_STATUS, String.valueOf(userStatus));
                    InkLog.i(TAG, "Successfully updated user status : " + userStatus);
                } else {
                    InkLog.i(TAG, "No records updated!!!!");
                }
            }
        }
        return affectedRows;
    }

    /**
     * Writes the wifi_sync column and, when a row changed, caches the value under
     * KEY_WIFI_SYNC_STATUS.
     */
    public int updateWifiSyncStatus(int wifiSyncStatus) throws CloudError {
        int affectedRows;
        String userId = getUserId();
        ContentValues values = new ContentValues();
        values.put("wifi_sync", wifiSyncStatus);
        affectedRows = updateUserSettings(values, userId);
        if (affectedRows > 0) {
            userDetailsMap.put(KEY_WIFI_SYNC_STATUS, String.valueOf(wifiSyncStatus));
            InkLog.i(TAG, "Successfully updated wifi sync status : " + wifiSyncStatus);
        } else {
            InkLog.i(TAG, "No records updated!!!!");
        }
        return affectedRows;
    }
}
