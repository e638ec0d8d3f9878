/*
 * Reacts to connectivity broadcasts and, once per return to an online state, restarts syncing for
 * an authenticated user. It flushes pending uploads, queues either all pending documents or only
 * pending deletions depending on the auto upload setting, and starts a download sync when that
 * service is on.
 */
package com.renreria.zushi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.Utilities;

public class NetworkStateChangedReceiver extends BroadcastReceiver
{
	private static final String CONNECTION_INTENT_ACTION="android.net.conn.CONNECTIVITY_CHANGE";
	private static final String TAG="InkSpace-NetworkStateChangedReceiver";
	/**
	 * Static, so the flag is shared by every receiver instance and survives between broadcasts.
	 */
	private static boolean isFirstTime = true;
	@Override
	public void onReceive(Context context, Intent intent)
	{
		InkLog.i(CONNECTION_INTENT_ACTION, "Network State Changed. Current Network status @:"+Utilities.isOnline());
		
		if(Utilities.isOnline())
		{
			/**
			 * This has to be sent only once when the network is back online. 
			 */
			if (!isFirstTime) return; 
			// Cleared before the try block, so a failed attempt still counts and is not retried
			// until the network drops again.
			isFirstTime = false;
			try
			{
				boolean userLoggedOn= UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isUserAuthenticated();
				if(userLoggedOn)
				{
					// Both statuses are stored as strings and must equal "1".
					boolean isInkSpaceActive= UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getInkSpaceStatus().equals(""+1);
					boolean isUserLocked= UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserStatus().equals(""+1);
					if(isInkSpaceActive && isUserLocked)
					{
						UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).processAnyPendingUploads(true);		
						if(UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAutoUploadStatus()==1)
						{
							UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).addPendingDocumentsToSyncQueue();
						}
						else
						{
							UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).addPendingDeletedDocumentsToSyncQueue();
						}
						int downloadService= UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getDownloadSyncStatus();
						if(downloadService==1) 
						{
							DownloadSyncManager.getInstance().sync();
						}
					}				
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}			
		}
		else{
			// Going offline re-arms the one-time resume for the next reconnect.
			isFirstTime = true;
		}
	
	}	

}
