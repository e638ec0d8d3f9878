package com.renreria.zushi.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.DownloadSyncManager;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.API;
import com.renreria.zushi.api.AsyncResult;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.api.RequestManager;
import com.renreria.zushi.dao.DocumentDao;
import com.renreria.zushi.dao.MiscDao;
import com.renreria.zushi.dao.NotificationDao;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.helpers.CacheFile;
import com.renreria.zushi.helpers.CloudBasePreference;
import com.renreria.zushi.helpers.CloudResponseHandler;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.Utilities;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Class that handles logout. Call "logout()" which sends logout request to the
 * cloud. On response it removes current session by calling
 * "removeCurrentSession(false)".
 * 
 */
public class Logout {

	/**
	 * Shared by all instances. Listeners fire once and are then removed, so they must be added
	 * again before each logout. Adding one twice makes it fire twice.
	 */
	private static ArrayList<LogoutCompleteListener> mLogoutCompleteListeners = new ArrayList<Logout.LogoutCompleteListener>();

	private Context mActivity;
	private CloudResponseHandler<String> zushiHandler;
	private CloudError mLogoutError;

	public static void setLogoutCompleteListener(LogoutCompleteListener listener) {
		mLogoutCompleteListeners.add(listener);
	}

	public static interface LogoutCompleteListener {
		void onLogoutComplete();
	}

	public LoaderManager.LoaderCallbacks<AsyncResult> logoutCallbacks = new LoaderManager.LoaderCallbacks<AsyncResult>() {

		@Override
		public Loader<AsyncResult> onCreateLoader(int id, Bundle args) {
			Loader<AsyncResult> loader = new AsyncTaskLoader<AsyncResult>(mActivity) {
				@Override
				public AsyncResult loadInBackground() {
					return RequestManager.logout();
				}
			};
			// AsyncTaskLoader does not begin loading by itself, so forceLoad starts the logout
			// request as soon as the loader is made.
			loader.forceLoad();
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<AsyncResult> loader, AsyncResult result) {
			// A null result sends no message, so zushiHandler gets neither onSuccess nor
			// onFailure.
			if (result != null) {
				int responseCode = result.getResponseCode();
				String resultString = result.getData();
				// The error is built before branching, even on 200, but the handler only reads it
				// for message 2.
				mLogoutError = Utilities.generateCloudError(responseCode,
						resultString);
				if (responseCode == 200) {

					mHandler.sendEmptyMessage(1);
				} else if (responseCode == 1000
						|| responseCode == 1005
						|| responseCode == 1003) {
					mHandler.sendEmptyMessage(2);
				} else {
					// parsing
					if (resultString != null && resultString.length() > 0) {
						try {
							JSONObject jsonObject = new JSONObject(resultString);
							String responseMessage = "unknown";
							if (jsonObject.has("status")) {
								responseMessage = jsonObject.getString("status");
							}
							// A non-200 reply whose "status" passes this check still counts as a
							// logout, and local data is cleared.
							if (API.isBeijingLogoutStatus(responseMessage)) {
								mHandler.sendEmptyMessage(1);
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Reached for any other status, for a missing or empty body, and when the JSON
					// fails to parse.
					mHandler.sendEmptyMessage(2);
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<AsyncResult> loader) {

		}
	};

	/**
	 * The context must be an Activity, because it is cast to get the LoaderManager. The Handler
	 * also needs a Looper on the calling thread.
	 */
	public static void logout(CloudResponseHandler<String> zushiHandler, Activity context) {
		Logout logout = new Logout();
		logout.zushiHandler = zushiHandler;
		logout.mActivity = context;
		logout.logout();
	}

	/**
	 * Call this function to perform Logout request to the cloud. It sends and
	 * handles response coming from the cloud.
	 */
	public void logout() {
		try {
			// Get Access Token
			String accessToken = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
					.getAccessToken();
			if (accessToken != null && accessToken.length() > 0) {
				// query the status of a pending request first, then log out
				if (MiscDao.getInstance().isPendingRequestsAvailable()) {
					String requestId = MiscDao.getInstance().getPendingRequestId();
					// The logout loader is started only after this status query finishes, whatever
					// it returns, so the two requests never run at once.
					new CancelPendingUploadAsync(requestId).execute();
				} else {
					((Activity) mActivity).getLoaderManager().restartLoader(100,
							null, logoutCallbacks);
				}
			} else {
				// clearing the database in case of no logged in account.
				removeCurrentSession(false);
				// Without an access token, no request is sent. Local data is cleared and success
				// is reported at once.
				zushiHandler.onSuccess(String.valueOf(200));
			}
		} catch (Exception e) {
			// Exceptions here are only printed, and zushiHandler receives no callback.
			e.printStackTrace();
		}
	}

	public class CancelPendingUploadAsync extends AsyncTask<Void, Void, AsyncResult> {
		private String requestId;

		public CancelPendingUploadAsync(String requestId) {
			this.requestId = requestId;
		}

		@Override
		public AsyncResult doInBackground(Void... params) {
			return RequestManager.getRequestIdStatus(requestId);
		}

		@Override
		public void onPostExecute(AsyncResult asyncResult) {
			super.onPostExecute(asyncResult);
			((Activity) mActivity).getLoaderManager().restartLoader(100, null,
					logoutCallbacks);
		}
	}

	/**
	 * Clears the upload queue, stops the download sync if it is running and
	 * removes the session of the current user.
	 * 
	 * @throws Exception
	 * 
	 */
	public static void removeCurrentSession() throws Exception {
		removeCurrentSession(true);
	}

	/**
	 * Clears the upload queue and stops the download sync if it is running.
	 * If removeSession is true only the session of the current user is
	 * removed, otherwise all local user data is cleared.
	 * 
	 * @throws Exception
	 */
	public static void removeCurrentSession(boolean removeSession) throws Exception {
		Context c = CloudInkSpace.getCloudInkSpaceContext();
		UploadSyncManager.getInstance(c).clearUploadQueue();
		int syncStatus = 0;
		// Check is syncing already has been started
		syncStatus = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
				.getDownloadSyncStatus();
		boolean isDownloadSyncInProgress = syncStatus == 1;

		// Stop only when sync is active
		if (isDownloadSyncInProgress) {
			// Stop Thread
			DownloadSyncManager.getInstance().stopSync();
		}

		// With true, only the session is removed. Other data stays and listeners are not notified.
		if (removeSession) {
			UserDao.getInstance(c).removeSessionOfCurrentUser();
		} else {
			// clearing user area
			CacheFile.clearUserArea(UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
					.getUserId());
			// Clear all user data from DBs
			MiscDao.getInstance().deletePendingRequests();
			NotificationDao.getInstance(c).deleteAllNotifications();
			UserDao.getInstance(c).logout();
			DocumentDao.getInstance(c).deleteAllDocuments();
			// Must run before clearPreference and setPreference so they act on the client
			// preferences.
			CloudBasePreference.setSharedPreference(CloudInkSpace.getCloudInkSpaceContext());
			// clearing
			// client
			// preferences
			CloudBasePreference.clearPreference();
			// marking the registration as already shown
			CloudBasePreference.setPreference("is-registration-shown", true);
			UploadSyncManager.resetVersionUpdateRequired();
			for (LogoutCompleteListener listener : mLogoutCompleteListeners) {
				listener.onLogoutComplete();
			}
			mLogoutCompleteListeners.clear();
		}
	}

	/**
	 * All local data DB is cleared along with clearing users area (in android->
	 * folder with userId as name.
	 * 
	 * @param userId
	 */
	public static void clearLastLoggedUserData(String userId) throws Exception {
		Context c = CloudInkSpace.getCloudInkSpaceContext();
		CacheFile.clearUserArea(userId);
		// clear all DB's
		MiscDao.getInstance().deletePendingRequests();
		NotificationDao.getInstance(c).deleteAllNotifications();
		DocumentDao.getInstance(c).deleteAllDocuments();
		CloudBasePreference.setSharedPreference(CloudInkSpace.getCloudInkSpaceContext());
		// clear all pref
		CloudBasePreference.clearPreference();

		// Set after clearPreference, or the clear would wipe it.
		CloudBasePreference.setPreference("is-registration-shown", true);
		UploadSyncManager.resetVersionUpdateRequired();

		for (LogoutCompleteListener listener : mLogoutCompleteListeners) {
			listener.onLogoutComplete();
		}
		mLogoutCompleteListeners.clear();
	}

	/**
	 * Handler for the logout result: 1 means success, 2 means failure.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				try {
					// Success is still reported if clearing local data throws.
					removeCurrentSession(false);
				} catch (Exception e) {
					InkLog.printStackTrace(e);
				}
				zushiHandler.onSuccess(String.valueOf(200));
				break;
			case 2:
				if (mLogoutError == null) {
					mLogoutError = CloudError.UNEXPECTED_ERROR;
				}
				zushiHandler.onFailure(mLogoutError);
				break;
			}
		}
	};
}
