/*
 * Builds HMAC request signatures, maps server replies to CloudError values, checks network, login
 * and service status through UserDao, and reads and writes SDK files on the device. Writes resolve
 * a root with getStorageRoot, then a per-user folder with getUserStorageLocation, then a Cache or
 * Upload subfolder, all under one lock. Files in the cache folder add to the size total tracked by
 * CacheFile, and deleteFile subtracts the length of any file it removes. APP_NAME is shared static
 * state, filled lazily the first time a user folder is resolved.
 */
package com.renreria.zushi.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.view.ContextThemeWrapper;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.R;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.API;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.NotificationDao;
import com.renreria.zushi.dao.UserDao;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Utility class that contains all necessary methods used by CloudInkSpace SDK
 *
 */
@SuppressLint("DefaultLocale")
public final class Utilities {

	/**
	 * Folder names nest as storageRoot/APP_NAME/InkSpace/userId, with Cache and Upload inside the
	 * user folder.
	 */
	public static final String DIR_SDK_ROOT = "InkSpace";
	public static final String DIR_CACHE = "Cache";
	public static final String DIR_ZIP = "Zip";
	public static final String DIR_UPLOAD = "Upload";
    public static final String FILE_UPLOAD_ZIP = "upload.zip";
    public static final String FILE_UPLOADING_ZIP = "uploading.zip";

	public static final String FILE_LOG = "inklog.log";
	/**
	 * Prefixes for file names built by the timestamp variant of saveDataToStorageSpace and by
	 * savePreviewImage.
	 */
	public static final String FILE_PREFIX_ELEMENT = "e";
	public static final String FILE_PREFIX_DOCUMENT = "d";
	public static final String FILE_PREFIX_PAGE_PREVIEW = "PGEPreview";
    public static final String FILE_PREFIX_CANVAS_PREVIEW = "CVSPreview";

	/**
	 * An empty string means the name is not yet resolved; getUserStorageLocation checks for that
	 * and calls getApplicationName.
	 */
	public static String APP_NAME = "";
	/**
	 * Lock object for saveDataToStorageSpace, so folder creation and file writes from different
	 * threads run one at a time.
	 */
	private static String SYNC_KEY = "data_writing_sync_key";

	/**
	 * Creates HMAC signature
	 *
	 * @param api
	 * @param url
	 * @param headers
	 * @param requestBody
	 * @return
	 */
    public static String createSignature(API api, URL url, Map<String, String> headers, String requestBody) {
        // Signed text is method, newline, path plus query, newline, each header as lowercase
        // key=value plus newline, then the body. For example, GET /docs?x=1 with one header Date:
        // D and no body gives "GET\n/docs?x=1\ndate=D\n". Header order follows the map's iteration
        // order, so the same headers in another order sign differently. Any exception returns
        // null.
        try {
            String _HTTPMethod = api.getMethod();
            String query = url.getQuery();
            String urlResource = url.getPath();
            // getQuery returns null when the URL has no query part, and then no "?" is appended.
            if (query != null) {
                urlResource += "?" + url.getQuery();
            }
            String headersS = _HTTPMethod + "\n" + urlResource + "\n";
            for (String key : headers.keySet()) {
                InkLog.i("Zushi Headers", "Header = " + key + "  value = " + headers.get(key));
                // Only keys are lowercased; values go in unchanged.
                headersS += key.toLowerCase() + "=" + headers.get(key) + "\n";
            }
            if (requestBody != null) {
                headersS += requestBody;
            }

            InkLog.i("Zushi Headers", "Headers = " + headersS);
            InkLog.i("Zushi Headers", "Length = " + headersS.length());
            return Signature.calculateHMAC(headersS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

	/**
	 * Creates request body.
	 *
	 * @param _map
	 * @return
	 * @throws JSONException
	 */
	public static String createRequestBody(Map<String, String> _map) throws JSONException {
		// Each map entry becomes a JSON property with a string value.
		JSONObject requestPayload = new JSONObject(_map);
		return requestPayload.toString();
	}

	/**
	 * Generates a unique request id for any Asynchronous operations.
	 *
	 * @return reqId
	 */
	public static String generateRequestId() {
		// A random UUID, so ids are unique without any shared counter.
		return UUID.randomUUID().toString();
	}

	/**
	 * Delete a file from storage space.
	 *
	 * @param filePath
	 * @return
	 */
	public static boolean deleteFile(String filePath) {
		File fileDelete = new File(filePath);
		// Length is read before deletion, since a deleted or missing file reports 0. The cached
		// total shrinks only when delete returns true.
		long filesize = fileDelete.length();
		boolean status = fileDelete.delete();

		InkLog.i("Utilities", "Deleting file : " + status);

		if(status) {
			CacheFile.updateCachedFileSize(-filesize);
		}

		return status;
	}

	/**
	 * Returns Error strings based on error code.
	 *
	 * @param serverResponseCode
	 * @param serverResponseMessage
	 * @return If there is no error returns {@code null}.
	 */
	public static CloudError generateCloudError(int serverResponseCode, String serverResponseMessage) {
		try {
			String errorMessage = CloudInkSpace.getCloudInkSpaceContext().getString(R.string.UnknownErrorMsg);

			// 200 means success, so null is returned. The codes 1000, 1003 and 1005 map directly
			// and are checked before the network test.
			if (serverResponseCode == 200) {
				return null;
			} else if(serverResponseCode == 1000) {
				return CloudError.NO_NETWORK_ERROR;
			} else if(serverResponseCode == 1003) {
				return CloudError.CONNECTION_TIMEOUT;
			} else if(serverResponseCode == 1005) {
                            return CloudError.UNEXPECTED_ERROR;
			} else if (!isOnline()) {
                return CloudError.NO_NETWORK_ERROR;
			} else if(serverResponseMessage != null && serverResponseMessage.length() > 0) {
				// The JSON "status" field, read as a string, picks the error. Both
				// {"status":"4022"} and {"status":4022} give "4022" and return CONFLICTED. A body
				// that is not valid JSON throws, which is caught and ends in UNEXPECTED_ERROR.
				JSONObject jsonResponse = new JSONObject(serverResponseMessage);
				String trueErrorCode = jsonResponse.optString("status", "unknown");

				if (trueErrorCode.equals("1292")) {
					return CloudError.INVALID_DATE_AND_TIME;
				} else if (trueErrorCode.equals("1295")) {
					return CloudError.APPLICATION_BLOCKED;
				} else if (trueErrorCode.equals("1296")) {
					errorMessage = jsonResponse.optString("message", CloudInkSpace.getCloudInkSpaceContext().getString(R.string.UnknownErrorMsg));
				} else if (trueErrorCode.equals("4051")) {
					return CloudError.INTERNAL_ERROR;
				} else if (trueErrorCode.equals("4020") || trueErrorCode.equals("4025")) {
					// Validation errors keep the server's message when present, with the standard
					// validation error code.
					errorMessage = jsonResponse.optString("message", CloudError.VALIDATION_ERROR.getMessage());
					return new CloudError(CloudError.VALIDATION_ERROR.getErrorCode(), errorMessage);
				} else if (trueErrorCode.equals("4021") || trueErrorCode.equals("4024")) {
					return CloudError.DOCUMENT_NOT_FOUND;
				} else if (trueErrorCode.equals("4022")) {
					return CloudError.CONFLICTED;
				} else if (trueErrorCode.equals("4026")) {
					return CloudError.DOCUMENT_DELETE_CONFLICTED;
				} else if (trueErrorCode.equals("2000")) {
					// Stores the disabled state as 0, so throwErrorOnServiceDisabled rejects later
					// calls without another request.
					UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateServiceStatus(0);
					return CloudError.SERVICE_DISABLED;
				} else if (trueErrorCode.equals("2003")) {
					UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateUserStatus(0);
					return CloudError.USER_SERVICE_DISABLED;
				} else if (trueErrorCode.equals("2102")) {
					return CloudError.USER_QUOTA_EXCEEDS;
				} else if (API.isInkSpaceFailureStatus(trueErrorCode)) {
					// Failed session status: report the session as expired
					errorMessage = CloudInkSpace.getCloudInkSpaceContext().getString(R.string.user_session_expired);

					return new CloudError(CloudError.UN_AUTHORIZED_ACCESS.getErrorCode(), errorMessage);
				} else if (trueErrorCode.equals("4201") || trueErrorCode.equals("4023")) {
					return CloudError.DOCUMENT_UPLOAD_ERROR;
				} else if (trueErrorCode.equals("4090")) {
					return CloudError.REQUEST_ID_FAILED;
				} else if (trueErrorCode.equals("4094")) {
					return CloudError.REQUEST_ID_NOT_FOUND;
				} else if (trueErrorCode.equals("1290")) {
					// Sets a global flag before returning the error, so the sync manager can see
					// that an update is required.
					UploadSyncManager.setVersionUpdateRequired(true);
					return CloudError.VERSION_UPDATE_REQUIRED;
				}
			}
		} catch (Exception exp) {
			InkLog.printStackTrace(exp);
		}

		// Reached for an unmatched status, a non-200 code with an empty body, or any exception.
		return CloudError.UNEXPECTED_ERROR;
	}

	/**
	 * Checks run in order: login only when asked, then user status, then account status. Statuses
	 * are stored as strings and "0" means disabled, matching the updateUserStatus(0) and
	 * updateServiceStatus(0) writes above. A null status string throws NullPointerException.
	 */
	public static void throwErrorOnServiceDisabled(boolean isUserAuthenticationRequired) throws CloudError {
		if (isUserAuthenticationRequired) {
			boolean isUserAuthenticated = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isUserAuthenticated();

			if (!isUserAuthenticated) {
				throw (CloudError.UN_AUTHORIZED_ACCESS);
			}
		}

		String userStatus = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserStatus();
		if (userStatus.equals(String.valueOf(0))) {
			throw (CloudError.USER_SERVICE_DISABLED);
		}

		String accountStatus = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getInkSpaceStatus();
		if (accountStatus.equals(String.valueOf(0))) {
			throw (CloudError.SERVICE_DISABLED);
		}
	}

	public static boolean isOnline() {
		// The default call applies the Wi-Fi-only restriction.
		return isOnline(true);
	}

	/**
	 * @return <code>boolean</code> Returns {@code true} if the device is connected to Network, otherwise returns {@code false} if there is no device connection.
	 */
	public static boolean isOnline(boolean ignoreWifiOnly) {
		// When ignoreWifiOnly is true and the logged-in user's Wi-Fi sync setting is 1, a
		// connected network counts only if it is Wi-Fi. Any exception, such as a missing context,
		// counts as offline.
		boolean _status = true;
		try {
			ConnectivityManager manager = (ConnectivityManager) CloudInkSpace.getCloudInkSpaceContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkinfo = manager.getActiveNetworkInfo();
			_status = networkinfo != null && networkinfo.isConnected();
			if(_status) {
				boolean isUserAuthenticated = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isUserAuthenticated();
				if(isUserAuthenticated && ignoreWifiOnly) {
					int syncCriteria = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getWifiSyncStatus();
					if (syncCriteria == 1) {
						_status = isWifiAvailable();
					}
				}
			}
		} catch (Exception exp) {
			InkLog.printStackTrace(exp);
			_status = false;
		}
		return _status;
	}

	public static boolean isWifiAvailable() {
		try{
			ConnectivityManager manager = (ConnectivityManager) CloudInkSpace.getCloudInkSpaceContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			// getNetworkInfo returns null on devices without Wi-Fi. The resulting exception is
			// caught and reported as false.
			return manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
		} catch (Exception exp) {
			InkLog.printStackTrace(exp);
		}
		return false;
	}
	/**
	 * Gets the name of the application
	 *
	 * @return Name of the application
	 */
	public static String getApplicationName() {
		String appName = "InkSpace_App";
		// APP_NAME is set to the default first, so it is never empty after this call, even if the
		// lookup fails.
		APP_NAME = appName;

		try {
			PackageManager packageManager;
			ApplicationInfo applicationInfo;

			packageManager = CloudInkSpace.getCloudInkSpaceContext().getApplicationContext().getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(CloudInkSpace.getCloudInkSpaceContext().getPackageName(), 0);

            if (applicationInfo != null) {
                // The label is cast to String. A label of another CharSequence type throws, is
                // caught, and leaves the default.
                appName = (String) packageManager.getApplicationLabel(applicationInfo);
            }
            APP_NAME = appName;
		} catch (Exception exp) {
			InkLog.printStackTrace(exp);
		}

		return APP_NAME;
	}

	/**
	 * Returns the writable root directory for the SDK's files.
	 * 
	 * @throws CloudError
	 */
	public static File getStorageRoot() throws CloudError {
		// Prefers the app-specific external directory when media is mounted and writable,
		// otherwise uses internal storage. INTERNAL_ERROR is thrown only if neither is available.
		Context context = CloudInkSpace.getCloudInkSpaceContext();

		File parentFile;
		if (isExternalStorageAvailable()) {
			parentFile = context.getExternalFilesDir(null);

			if(parentFile == null || !parentFile.canWrite()) {
				parentFile = context.getFilesDir();
			}
		} else {
			parentFile = context.getFilesDir();
		}

		if(parentFile == null) {
			throw CloudError.INTERNAL_ERROR;
		}

		return parentFile;
	}

	/**
	 * Creates a folder structure for the current user.
	 *
	 * @throws CloudError
	 */
	public static File getUserStorageLocation(File storageRoot) throws CloudError {
		// The stored user id becomes a folder name, so each user's files stay apart.
		String userID = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId();

		// Intializes Application Name
		if(APP_NAME.length() == 0) {
			APP_NAME = getApplicationName();
		}

		File appFolder = new File(storageRoot, APP_NAME);

			// mkdir makes one level at a time, so each parent is created before its child. A
			// failed mkdir is not reported here.
			if(!appFolder.isDirectory()) {
				appFolder.mkdir();
			}

			File ink_sdk_folder = new File(appFolder, DIR_SDK_ROOT);

			if(!ink_sdk_folder.isDirectory()) {
				ink_sdk_folder.mkdir();
			}

			File userFolder = new File(ink_sdk_folder, userID);
			if (!userFolder.isDirectory()) {
				userFolder.mkdir();
			}

			return userFolder;
	}

    public static CacheFile saveDataToStorageSpace(byte[] data, boolean isElement, long timeStamp, boolean noCache) throws CloudError {
        // For example, an element with timestamp 12345 and noCache true is named "e12345_l" and
        // goes to the Upload folder. A document with noCache false is named "d12345_s" and goes to
        // Cache.
        String fileName = isElement ? FILE_PREFIX_ELEMENT : FILE_PREFIX_DOCUMENT;
        fileName += String.valueOf(timeStamp) + (noCache ? "_l" : "_s");

		try {
			// A null return for lack of space passes through as null. Only exceptions turn into
			// INTERNAL_ERROR.
			return saveDataToStorageSpace(data, fileName, noCache);
		} catch (Exception e) {
			InkLog.printStackTrace(e);
		}

		throw CloudError.INTERNAL_ERROR;
    }

	public static CacheFile savePreviewImage(byte[] data, boolean isCanvas, int pageIndex) throws Exception {
		// For example, canvas page 3 is named "CVSPreview3". Saving the same page again overwrites
		// that file in the Upload folder, and it is not counted toward the cache size.
		String fileName = isCanvas ? FILE_PREFIX_CANVAS_PREVIEW : FILE_PREFIX_PAGE_PREVIEW;
		fileName += String.valueOf(pageIndex);

		return saveDataToStorageSpace(data, fileName, true);
	}

	public static void throwErrorOnPendingUpdates(int docID) throws CloudError {
		NotificationDao notificationDao = NotificationDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

		// Either pending updates or pending conflicts for the document block the caller with
		// UPDATES_PENDING.
		boolean hasPendingUpdates = notificationDao.hasPendingUpdates(docID);
		boolean hasPendingConflicts = notificationDao.hasPendingConflictUpdates(docID);

		if(hasPendingUpdates || hasPendingConflicts) {
			throw CloudError.UPDATES_PENDING;
		}
	}

	/**
	 * Save data to storage space.
	 *
	 * @param dataToSave
	 * @param fileName
	 * @return
	 * @throws Exception
	 */
	public static CacheFile saveDataToStorageSpace(byte[] dataToSave, String fileName, boolean upload) throws Exception {
		File fileHandle = null;
		BufferedOutputStream bufferedOutputStream = null;

		// Root lookup, space check, folder creation and the write all run under the same lock.
		synchronized (SYNC_KEY) {
			File storageRoot = getStorageRoot();

			// If storage space is not available
			if(!storageRoot.canWrite() || !isSpaceAvailableToWrite(storageRoot, dataToSave.length)) {
				// Returns null rather than throwing when the root is read-only or lacks room.
				return null;
			}

			File userFolder = getUserStorageLocation(storageRoot);
			File cacheFolder = new File(userFolder, DIR_CACHE);
			if (!cacheFolder.isDirectory()) {
				cacheFolder.mkdir();
			}

			File uploadFolder = new File(userFolder, DIR_UPLOAD);
			if (!uploadFolder.isDirectory()) {
				uploadFolder.mkdir();
			}

			// upload picks the Upload folder; otherwise the file goes to Cache and counts toward
			// the cached size.
			File fileParentDir = upload? uploadFolder : cacheFolder;

			// Create File
			fileHandle = new File(fileParentDir, fileName);

			if (!fileHandle.exists()) {
				fileHandle.createNewFile();
			}

			// Writes data to file.
			InkLog.i("Utilities", "Writing Data To : " + fileHandle.getAbsolutePath());
			// FileOutputStream truncates an existing file, so the new data replaces the old
			// content instead of appending.
			FileOutputStream outputStream = new FileOutputStream(fileHandle);
			bufferedOutputStream = new BufferedOutputStream(outputStream);
			try {
				bufferedOutputStream.write(dataToSave);
			} finally {
				// close runs even if write throws, which flushes the buffer and releases the file.
				bufferedOutputStream.close();
			}

			if(!upload) {
				// Only cache-folder writes are added to the tracked total.
				CacheFile.updateCachedFileSize(dataToSave.length);
			}

			return new CacheFile(fileHandle.getAbsolutePath(), dataToSave.length);
		}
	}

	public static boolean isExternalStorageAvailable() {
		boolean storageAvailableToWrite = false;

		// Only the fully mounted state counts; read-only or absent media returns false.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			storageAvailableToWrite = true;
		}

		return storageAvailableToWrite;
	}

	@SuppressWarnings("deprecation")
	public static boolean isSpaceAvailableToWrite(File destinationPath, long sizeToSave) {
		StatFs s = new StatFs(destinationPath.getPath());
		// One factor is cast to long before the multiply to avoid int overflow. For example, 4096
		// bytes times 1,000,000 blocks is 4,096,000,000, beyond the int range. The check is
		// strict, so a file exactly the size of the free space is refused.
		long availableSpace = (long) s.getBlockSize() * s.getAvailableBlocks();
		// Whether the available space exceeds the size to save
		boolean availableToWrite = availableSpace > sizeToSave;
		return availableToWrite;
	}

	/**
	 * Fetch data from storage space.
	 *
	 * @param filePath
	 * @param deleteOnFetch
	 * @return
	 */
	public static byte[] fetchDataFromStorageSpace(String filePath, boolean deleteOnFetch) {
		FileInputStream fileInputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;

		byte[] fetchedData = null;

		// An empty path returns null. A null path throws NullPointerException here, before the try
		// block.
		if (filePath.equalsIgnoreCase("")) {
			return fetchedData;
		}

		try {
			final File fileHandle = new File(filePath);
			InkLog.i("Utilities", "Fetching Data From : " + fileHandle.getAbsolutePath() + " [Exists : " + fileHandle.exists() + "]");
			if (!fileHandle.exists()) {
				return fetchedData;
			}
			fileInputStream = new FileInputStream(fileHandle);

			byteArrayOutputStream = new ByteArrayOutputStream();

			// Reads in 1 KB chunks into a growing in-memory buffer, so the whole file is held in
			// memory at once.
			byte[] buffer = new byte[1024];
			int len;

			while ((len = fileInputStream.read(buffer)) != -1) {
				byteArrayOutputStream.write(buffer, 0, len);
			}

			fetchedData = byteArrayOutputStream.toByteArray();

			fileInputStream.close();

			if (deleteOnFetch) {
				// deleteFile also lowers the tracked cache size.
				deleteFile(filePath);
			}
		} catch (OutOfMemoryError memoryError) {
			memoryError.printStackTrace();
		} catch (Exception exp) {
			InkLog.printStackTrace(exp);
		} finally {
			// Closes again in case an exception skipped the close above; closing an already closed
			// stream has no effect.
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (Exception exp) {
					InkLog.printStackTrace(exp);
				}
			}
		}

		return fetchedData;
	}

	public static int getCurrentActivityTheme(Activity activity) {
		int currentTheme;

		try {
			// Reads the activity's theme resource id via reflection
			Method getThemeId = ContextThemeWrapper.class.getMethod("getThemeResId");
			getThemeId.setAccessible(true);
			currentTheme = (Integer) getThemeId.invoke((activity));
		} catch (Exception exp) {
			InkLog.printStackTrace(exp);
			currentTheme = android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen;
		}

		return currentTheme;
	}

	/*
	 * Method to know the device layout mode used mainly to determine whether the device is phone or tablet.
	 */
	public static boolean isTablet(Context context) {
		// The value 4 is SCREENLAYOUT_SIZE_XLARGE, so large and extra-large layouts both count as
		// tablets.
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}

	/**
	 * Creates current Date of the device in the format of "yyyyMMddHHmmss" and timezone "GMT"
	 * 
	 * @throws Exception
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getDate() throws Exception {
		// Gives a 14-digit string of year, month, day, 24-hour hour, minute and second in GMT. A
		// new formatter is made on each call instead of sharing one.
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		Date date = new Date();
		String formattedDate = dateFormat.format(date);

		return formattedDate;
	}
}
