package com.renreria.zushi;

import android.annotation.SuppressLint;
import android.content.Context;

import com.renreria.zushi.api.API;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.helpers.CacheFile;
import com.renreria.zushi.helpers.NotificationManager;

/**
 * Main class for Cloud Ink Space API that contains methods to access secure Cloud files and data
 * 
 **/
@SuppressLint("UseSparseArrays")
public class CloudInkSpace extends CloudBase 
{
	/**
	 * Single shared instance, created by the first initCloudService call that passes validation.
	 */
	private static CloudInkSpace instance = null;
	private Context context = null;

	private CloudInkSpace(String appKey, Context context) 
	{
		super(appKey, context);
		this.context = context;
	}

	/** Returns the CloudInkSpace Context which can be used for accessing resources like local
	 *  files etc.
	 *  
	 * @return - The Cloud Ink Space context
	 * @throws CloudError Returns CloudError with details about the error
	 */
	public static Context getCloudInkSpaceContext() throws CloudError
	{
		// Both are null until initCloudService has created the instance.
		if (instance != null && instance.context != null) 
		{
			return instance.context;
		}
		
		throw CloudError.SDK_NOT_INITIALIZED_YET;
	}

	/**
	 * Initializes the Cloud service. If the user is authenticated, pending uploads are processed;
	 * otherwise an init notification with an unauthorized error is sent.
	* @param appKey Application Key of your project
	* @param context Context of your application
	* @param configuration Target server configuration
	* @throws CloudError Returns CloudError with details about the error
	* 
	* @return CloudInkSpace
	*/
	public static CloudInkSpace initCloudService(String appKey, Context context, API.Configuration configuration) throws CloudError
	{
		if (context == null)
		{
			throw CloudError.INVALID_CONTEXT;
		}
		
		if (appKey == null || appKey.length() == 0)
		{
			throw CloudError.INVALID_APP_KEY;
		}
		
		// Later calls keep the first instance with its app key and context; only the server
		// configuration is applied again.
		if (instance == null)
		{
			instance = new CloudInkSpace(appKey, context);
		}
		
		API.setTargetServerDetails(configuration);
		
		// The instance is assigned above with a non-null context, so getCloudInkSpaceContext
		// cannot throw here.
		if (UserDao.getInstance(getCloudInkSpaceContext()).isUserAuthenticated())
		{
			UploadSyncManager.resetVersionUpdateRequired();
			UploadSyncManager.getInstance(getCloudInkSpaceContext()).processAnyPendingUploads(false);
			UserDao.getInstance(getCloudInkSpaceContext()).init();
            CacheFile.updateCachedFileSize(UserDao.getInstance(getCloudInkSpaceContext()).getUserId());
		}
        else
        {
			NotificationManager.getInstance().sendInkSpaceInitNotification(0, CloudError.UN_AUTHORIZED_ACCESS);
        }
	
		return instance;
    }
	
	/** 
	 * Returns the cloudInkSpace FileManager for all fileInteraction with cloud
	 *  
	 * @return  inkSpaceFileManager
	 */
	public InkSpaceFileManager getFileManagerInstance()
	{
		return InkSpaceFileManager.getInstance(context);
	}
}
