/*
 * Runs the profile-edit request on an AsyncTaskLoader and hands the returned URL to the system as
 * a view intent. editProfile(handler, activity) stores both on a new instance and restarts loader
 * 100, whose loader calls RequestManager.editProfile() off the main thread. onLoadFinished either
 * posts the URL as message 2 or fills the shared zushiError and posts message 1. handleMessage
 * turns these into onSuccess or onFailure on the handler's thread.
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

/**
 * Editing profile requests a redirect URL from the server and opens it in a
 * browser, where the user can edit his profile information.
 */
public class EditProfile {
	public static final String TAG = "Zushi - EditProfile";

	// zushi callback
	private CloudResponseHandler<String> zushiHandler;
	private CloudError zushiError;
	private Context mActivity;

	/**
	 * Open profile edit URL provided by server.
	 * 
	 * @param wizushiHandler
	 *            - callback about result of load process
	 * @param wactivity
	 *            - Android activity that is used for Android Loaders
	 */
	public static void editProfile(CloudResponseHandler<String> wizushiHandler, Activity wactivity) {
		EditProfile editProfileTask = new EditProfile();
		editProfileTask.zushiHandler = wizushiHandler;
		editProfileTask.mActivity = wactivity;
		editProfileTask.editProfile();
	}

	/**
	 * Parse failures are caught and logged inside, so a malformed body or a missing "redirectUrl"
	 * yields "" and no Exception escapes despite the throws clause.
	 */
	private String parseEditProfileResponse(String responseObj) throws Exception {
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
	 * The cast needs mActivity to be an Activity, which the static entry point supplies; id 100
	 * keeps this loader apart from DeviceList's loader 200 in the same activity.
	 */
	public void editProfile() {
		((Activity) mActivity).getLoaderManager().restartLoader(100, null, editProfileCallbacks);
	}

	public LoaderManager.LoaderCallbacks<AsyncResult> editProfileCallbacks = new LoaderManager.LoaderCallbacks<AsyncResult>() {

		@Override
		public Loader<AsyncResult> onCreateLoader(int id, Bundle args) {
			Loader<AsyncResult> loader = null;
			loader = new AsyncTaskLoader<AsyncResult>(mActivity) {
				@Override
				public AsyncResult loadInBackground() {
					return RequestManager.editProfile();
				}
			};
			// An AsyncTaskLoader only loads when forceLoad is called, unless onStartLoading does
			// it, and this subclass leaves onStartLoading alone.
			loader.forceLoad();
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<AsyncResult> loader, AsyncResult result) {
			// zushiError is replaced on every result and later read by the handler, so it must be
			// filled in before message 1 is sent.
			zushiError = new CloudError();
			String resp = "";
			String errorMsg = mActivity.getString(R.string.UnknownErrorMsg);
			int errorcode = 604;
			if (result != null) {
				if (result.getResponseCode() == 200) {
					resp = result.getData();
					try {
						String redirectUrl = parseEditProfileResponse(resp);
						Message msg = handler.obtainMessage(2, redirectUrl);
						handler.sendMessage(msg);
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Reached only if posting the URL throws; the failure then carries code 200
					// with the unknown-error message.
					errorcode = result.getResponseCode();
				} else if (result.getResponseCode() == 1000) {
					errorMsg = mActivity.getString(R.string.NoNetworkConnection);
					errorcode = 601;
				} else if (result.getResponseCode() == 1005 || result.getResponseCode() == 1003) {
					errorMsg = mActivity.getString(R.string.UnknownErrorMsg);
				} else {
					try {
						// The response code is recorded first, so it survives a body that cannot
						// be parsed. Example: {"status":"1206","message":"m"} gives code 300 with
						// message m, while {"status":"1206"} throws at getString and leaves the
						// response code with the unknown-error message.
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
	 * With no explicit Looper this Handler uses the constructing thread's, so callbacks are
	 * delivered there after onLoadFinished has returned.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Codes 69 and 5001 are set only by the status checks in onLoadFinished; for those
				// the session is removed before the failure is reported.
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
				// A missing viewer app turns the result into failure 604; onSuccess with "200"
				// follows only when the activity started.
				try {
					mActivity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					zushiError.setMessage(mActivity.getString(R.string.UnknownErrorMsg));
					zushiError.setErrorCode(604);
					zushiHandler.onFailure(zushiError);
					break;
				}
				zushiHandler.onSuccess(String.valueOf(200));
				break;
			}
		}
	};
}
