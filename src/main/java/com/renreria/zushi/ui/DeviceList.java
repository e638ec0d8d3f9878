/*
 * Requests a redirect URL from the server on a background loader and opens it in whatever app
 * handles a view intent, reporting the outcome through a CloudResponseHandler. The static entry
 * point fills in the callback and activity, then restarts loader 200. onLoadFinished turns the
 * AsyncResult into message 2 carrying the URL, or fills zushiError and sends message 1.
 * handleMessage then calls onSuccess or onFailure, so zushiError must be complete before message 1
 * goes out.
 */
package com.renreria.zushi.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.renreria.zushi.R;
import com.renreria.zushi.api.API;
import com.renreria.zushi.api.AsyncResult;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.api.RequestManager;
import com.renreria.zushi.helpers.CloudResponseHandler;

import org.json.JSONObject;

public class DeviceList {
	public static final String TAG = "Zushi - DeviceList";
	private CloudResponseHandler<String> zushiHandler;
	private CloudError zushiError;
	private Context mActivity;

	public static void deviceList(CloudResponseHandler<String> wizushiHandler, Activity wactivity) {
		DeviceList deviceListTask = new DeviceList();
		deviceListTask.zushiHandler = wizushiHandler;
		deviceListTask.mActivity = wactivity;
		deviceListTask.deviceList();
	}
	
	/**
	 * Returns the "redirectUrl" field, or "" when the key is absent or the body is not valid JSON,
	 * because parse errors are caught here rather than thrown.
	 */
	private String parseRedirectUrl(String responseObj) throws Exception {
		String result = "";
		try {
			JSONObject editProfileJSON = new JSONObject(responseObj);
			result = editProfileJSON.optString("redirectUrl", "");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * restartLoader replaces any loader already registered under id 200 in this activity, so each
	 * call sends a new request.
	 */
	public void deviceList() {
		((Activity) mActivity).getLoaderManager().restartLoader(200, null, deviceListCallbacks);
	}
	
	public LoaderManager.LoaderCallbacks<AsyncResult> deviceListCallbacks = new LoaderManager.LoaderCallbacks<AsyncResult>() {

		@Override
		public Loader<AsyncResult> onCreateLoader(int id, Bundle args) {
			Loader<AsyncResult> loader = null;
			loader = new AsyncTaskLoader<AsyncResult>(mActivity) {
				@Override
				public AsyncResult loadInBackground() {
					return RequestManager.deviceList();
				}
			};
			// Needed because this loader does not override onStartLoading, so nothing else would
			// start loadInBackground.
			loader.forceLoad();
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<AsyncResult> loader, AsyncResult result) {
			// The defaults are the unknown-error message and code 604; they stay in place for a
			// null result and for codes 1005 and 1003.
			zushiError = new CloudError();
			String resp = "";
			String errorMsg = mActivity.getString(R.string.UnknownErrorMsg);
			int errorcode = 604;
			if (result != null) {
				if (result.getResponseCode() == 200) {
					resp = result.getData();
					try {
						String redirectUrl = parseRedirectUrl(resp);
						// On success the method returns here and zushiError holds no error values;
						// the response code becomes the error code only if this step throws.
						Message msg = handler.obtainMessage(2, redirectUrl);
						handler.sendMessage(msg);
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
					errorcode = result.getResponseCode();
				} else if (result.getResponseCode() == 1000) {
					errorMsg = mActivity.getString(R.string.NoNetworkConnection);
					errorcode = 601;
				} else if (result.getResponseCode() == 1005 || result.getResponseCode() == 1003) {
					errorMsg = mActivity.getString(R.string.UnknownErrorMsg);
				} else {
					try {
						// Example: code 500 with body {"status":"1295"} ends as code 69 with the
						// blocked-application message, while an unparsable body leaves code 500
						// with the unknown-error message.
						errorcode = result.getResponseCode();
						String resultStr = result.getData();
						if (resultStr != null && resultStr.length() > 0) {
							String responseObj = resultStr;
							JSONObject jsonObjChecler = new JSONObject(responseObj);
							String statusCode = "unknown";
							if (jsonObjChecler.has("status"))
								statusCode = jsonObjChecler.getString("status");
							if (statusCode.equals("1295")) {
								errorMsg = mActivity.getString(R.string.ApplicationHasBeenBlocked);
								errorcode = 69;
							} else if (API.isBeijingLogoutStatus(statusCode)) {
								errorMsg = mActivity.getString(R.string.user_session_expired);
								errorcode = 5001;
							} else if (statusCode.equals("1296") || statusCode.equals("1206")) {
								errorMsg = jsonObjChecler.getString("message");
								errorcode = 300;
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}

			zushiError.setMessage(errorMsg);
			zushiError.setErrorCode(errorcode);
			handler.sendEmptyMessage(1);
		}

		@Override
		public void onLoaderReset(Loader<AsyncResult> loader) {
		}
	};

	/**
	 * Built without a Looper, so messages run on the looper of the thread that constructed this
	 * DeviceList.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The session is removed before onFailure is called; an error while removing it is
				// only logged.
				if (zushiError.getErrorCode() == 69 || zushiError.getErrorCode() == 5001) {
					// if we have a soft or hard block, logout
					try {
						Logout.removeCurrentSession();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				zushiHandler.onFailure(zushiError);
				break;
			case 2:	
				String redirectUrl = (String) msg.obj;
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(redirectUrl));
				// If no app can view the URL, failure code 604 is reported instead of success.
				try {
					mActivity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					zushiError.setMessage(mActivity.getString(R.string.UnknownErrorMsg));
					zushiError.setErrorCode(604);
					zushiHandler.onFailure(zushiError);
					break;
				}
				// Success carries the string "200" rather than the URL.
				zushiHandler.onSuccess(String.valueOf(200));
				break;
			}
		}
	};
}
