package com.renreria.zushi;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;

import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.api.HttpRequest;
import com.renreria.zushi.api.RequestManager;
import com.renreria.zushi.classes.RenreriaUser;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.helpers.CloudResponseHandler;
import com.renreria.zushi.ui.DeviceList;
import com.renreria.zushi.ui.EditProfile;
import com.renreria.zushi.ui.Logout;
import com.renreria.zushi.ui.WebViewFragment;

/**
 * Helper class for Cloud Ink Space API to provide components necessary for the user to be able to
 * perform security features
 * 
 **/
public class CloudBase 
{
	/** Initializes the request manager and the HTTP layer with the given application key.
	 * 
	 * @param appKey Application Key of your project
	 * @param context Context of your application
	 */
	public CloudBase(String appKey, Context context)
	{
		RequestManager.init();
		HttpRequest.init(appKey, context);
		
		try {
			// Uses the passed context directly, since the singleton is not assigned yet during
			// construction and getCloudInkSpaceContext would throw here. A failure is only printed
			// and does not stop construction.
			UserDao.getInstance(context).isUserAuthenticated();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Returns the current Access Token. <br>
	 * This token is stored internally by the SDK way.
	 * 
	 * @return The access token string
	 * @throws CloudError Returns CloudError with details about the error
	 */
	public static String getAccessToken() throws CloudError 
	{	
		// This and every other call through getCloudInkSpaceContext throws SDK_NOT_INITIALIZED_YET
		// until initCloudService has run.
		return UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAccessToken();
	}

	/** Returns the current User ID.<br>
	 * <br>
	 * This User ID is stored internally by the SDK.
	 * 
	 * @return String containing the user ID for Cloud service
	 * @throws CloudError Returns CloudError with details about the error
	 */
	public static String getUserId() throws CloudError 
	{
		return UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId();
	}

	/** Shows the list of devices registered to the account. <br>
	 * 
	 * @param responseHandler Response handler that will receive the details about operation result
	 * @param activity Should be a valid activity
	 */
	public void deviceList(CloudResponseHandler<String> responseHandler, Activity activity)
	{
		// A null activity is reported to the handler and nothing is shown. The handler itself may
		// be null, in which case the failure is silent.
		if (activity == null) {
			if (responseHandler != null) {
				responseHandler.onFailure(CloudError.INVALID_ACTIVITY_PARAMETER);
			}
			return;
		}
		try
		{
			DeviceList.deviceList(responseHandler, activity);
		}
		catch (Exception e)
		{

			// Any exception from showing the screen is reported as INVALID_ACTIVITY_PARAMETER and
			// is not rethrown.
			if (responseHandler != null)
			{
				responseHandler.onFailure(CloudError.INVALID_ACTIVITY_PARAMETER);
			}
		}
	}

	/** Shows the profile editing screen. <br>
	 * 
	 * @param responseHandler Response handler that will receive the details about operation result
	 * @param activity Should be a valid activity
	 */
	public void editProfile(CloudResponseHandler<String> responseHandler, Activity activity)
	{
		// Same null and exception handling as deviceList.
		if (activity == null) {
			if (responseHandler != null) {
				responseHandler.onFailure(CloudError.INVALID_ACTIVITY_PARAMETER);
			}
			return;
		}
		try
		{
			EditProfile.editProfile(responseHandler, activity);
		}
		catch (Exception e)
		{
			if (responseHandler != null)
			{
				responseHandler.onFailure(CloudError.INVALID_ACTIVITY_PARAMETER);
			}
		}
	}

	/** <p>Returns true if the user is logged in.<br>
	 * </p>
	 * 
	 * @return Is user authenticated
	 * @throws CloudError Returns CloudError with details about the error
	 */
	public boolean isLoggedIn() throws CloudError 
	{
		// Before initCloudService this throws instead of returning false.
		return UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isUserAuthenticated();
	}

	/**
	 * Sends the client to the login page, with the close button enabled.
	 * 
	 * @param responseHandler Response handler that will receive the details about operation result
	 * @param activity The activity of the parent class of this fragment
	 */
	public void login(CloudResponseHandler<RenreriaUser> responseHandler, Activity activity)
	{
		login(responseHandler, activity, true);
	}

	/** Logs the user out.<br>
	 * 
	 * @param responseHandler Response handler that will receive the details about operation result
	 * @param activity The activity of the parent class of this fragment
	 */
	public void logout(CloudResponseHandler<String> responseHandler, Activity activity)
	{
		// Same null and exception handling as deviceList.
		if (activity == null) {
			if (responseHandler != null) {
				responseHandler.onFailure(CloudError.INVALID_ACTIVITY_PARAMETER);
			}
			return;
		}
		try
		{
			Logout.logout(responseHandler, activity);
		}
		catch (Exception e)
		{
			if (responseHandler != null)
			{
				responseHandler.onFailure(CloudError.INVALID_ACTIVITY_PARAMETER);
			}
		}
	}

	/** Stores the given access and refresh tokens. <br>
	 * To perform a correct login, it is needed to use login method. <br>
	 * 
	 * @param accessToken Access token to store
	 * @param refreshToken Refresh token to store
	 * @throws CloudError Returns CloudError with details about the error
	 */
	public void setAccessToken(String accessToken, String refreshToken) throws CloudError 
	{
		UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).setAccessToken(accessToken, refreshToken);
	}

	/** Sets the UI window layout to use on the Cloud Ink Space Api.<br>
	 * 
	 * @param theme UI layout to use
	 * @throws CloudError Returns CloudError with details about the error
	 */
	public void setWindowLayout(int theme) throws CloudError 
	{
		UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).setWindowLayout(theme);
	}
	
		/**
		 * Sends the client to the login page. The close button can be enabled or disabled,
		 * which is useful if the validation should be forced.
		 * 
		 * @param responseHandler Response handler that will receive the details about operation result
		 * @param activity The activity where the fragment should be shown
		 * @param enableClose True to enable the close button, false otherwise
		 */
		public void login(CloudResponseHandler<RenreriaUser> responseHandler, Activity activity, boolean enableClose)
		{
			if (activity == null) {
				if (responseHandler != null) {
					responseHandler.onFailure(CloudError.INVALID_ACTIVITY_PARAMETER);
				}
				return;
			}
			try
			{
				FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
				// Removing an earlier login fragment with the same tag keeps only one on screen.
				// The removal and the new fragment go in one transaction.
				Fragment prevWeb = activity.getFragmentManager().findFragmentByTag("web-fragment-login");
				if (prevWeb != null)
				{
					ft.remove(prevWeb);
				}
				WebViewFragment webFragment = WebViewFragment.newLoginInstance(responseHandler, enableClose);
				webFragment.show(ft, "web-fragment-login");
			}
			catch (Exception e)
			{
				if (responseHandler != null)
				{
					responseHandler.onFailure(CloudError.INVALID_ACTIVITY_PARAMETER);
				}
			}
		}
}
