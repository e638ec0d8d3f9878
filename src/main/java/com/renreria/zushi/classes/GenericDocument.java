package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.AsyncResult;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.api.RequestManager;
import com.renreria.zushi.dao.DocumentDao;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.helpers.CloudResponseHandler;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import com.renreria.zushi.helpers.Utilities;

import org.json.JSONObject;

public class GenericDocument extends InkSpaceDocument {
	private static final String TAG = "InkSpace - GenericDocument";

	private double size;
	
	public static final Parcelable.Creator<GenericDocument> CREATOR = new Parcelable.Creator<GenericDocument>() {
		public GenericDocument createFromParcel(Parcel in) {
			return new GenericDocument(in);
		}

		public GenericDocument[] newArray(int size) {
			return new GenericDocument[size];
		}
	};

	/**
	 * Fetches the raw content data of the document.
	 * @param zushiHandler an instance of CloudResponseHandler which will handle the response of the request
	 * @throws CloudError
	 */
	public void getContentData(final CloudResponseHandler<byte[]> zushiHandler) throws CloudError {
		// All work runs on a new named thread, so handler callbacks arrive on that thread rather
		// than the caller's, and errors reach the handler instead of being thrown.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Utilities.throwErrorOnServiceDisabled(true);
					
					DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
					DocumentEntity documentEntity = documentDao.getDocument(getId());
					// If no entity is found for this id, the resulting exception is reported as
					// INTERNAL_ERROR.
					String relativePath = documentDao.getContentPath(documentEntity.getLocalId()); 

					/*
					 *  At first try to read the local file. The hash is verified only if the document
					 *  is neither syncing nor marked as locally updated.
					 */

					if (relativePath != null && relativePath.length() > 0) {
						// The hash is verified only when the document is not syncing and its
						// file-updated status is 0; any other status skips verification.
						boolean verifyHash = documentDao.getDocumentSyncStatus(getId()) == InkSpaceFileManager.SyncStatus.SYNCING ? false : documentEntity.getFileUpdatedStatus() == 0;
						byte[] data = documentDao.fetchData(relativePath, verifyHash);
						
						if (data != null && data.length > 0) {
							zushiHandler.onSuccess(data);
							return;
						}
					}
					
					/*
					 *  If we are here the local data is not available, so we need to download it. If the conflict resolution
					 *  is set to override the local copy (2) the version is not passed, otherwise the local version is requested.
					 */
					if (documentEntity.getServerId() != -1) {
						AsyncResult downloadResponse;
						if (documentEntity.getResolveConflict() == 2) {
							downloadResponse = RequestManager.getDocument(documentEntity.getServerId());	
						} else {
							downloadResponse = RequestManager.getDocument(documentEntity.getServerId(), documentEntity.getVersion());
						}
						
						if (downloadResponse.getResponseCode() == 200) {
							// The content URL is read from the "result" object of the metadata
							// response.
							ParseUploadSyncResponse.DocumentEntitySync docEnt = new ParseUploadSyncResponse.DocumentEntitySync (new JSONObject(downloadResponse.getData()).optJSONObject("result"));
							byte[] downloadedData = RequestManager.getData(docEnt.contentUrl);
							
							if (downloadedData != null && downloadedData.length > 0) {
								zushiHandler.onSuccess(downloadedData);
								return;
							}
						} else { // no successful result at this point
							CloudError cerr = Utilities.generateCloudError(downloadResponse.getResponseCode(), downloadResponse.getData());
							// Server error code 4110 is replaced by the VERSION_OUTDATED constant
							// so callers can match it directly.
							if (cerr.getErrorCode() == 4110) {
								cerr = CloudError.VERSION_OUTDATED;
							}
							
							// Thrown so the CloudError catch below delivers it through onFailure.
							throw cerr;
						}
					}
		
					// Reached when no local data was read and either the document has no server id
					// (-1) or the download returned no bytes.
					zushiHandler.onFailure(CloudError.DATA_IS_NULL);
				} catch (CloudError e) {
					InkLog.printStackTrace(e);
					if (zushiHandler != null) {
						zushiHandler.onFailure(e);
					}
				} catch (Exception e) {
					InkLog.printStackTrace(e);
					if (zushiHandler != null) {
						zushiHandler.onFailure(CloudError.INTERNAL_ERROR);
					}
				}
			}
		}, "Cloud-GDGetContentData").start();
	}

	/**
	 * Returns the size of the document's content.
	 * @return the size of the document's content
	 * @throws CloudError
	 */
	public double getSize() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);

		return size;
	}

	/**
	 * Replaces the raw content data of the document.
	 * @param data the content data
	 * @param zushiHandler an instance of CloudResponseHandler which will handle the response of the request
	 */
	public void setContentData(final byte[] data,
			final CloudResponseHandler<Integer> zushiHandler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Holding the shared edit lock keeps the pending-update check, the file write and
				// the sync trigger from interleaving with other code that holds the same lock.
				synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
					try {
						Utilities.throwErrorOnServiceDisabled(true);
						Utilities.throwErrorOnPendingUpdates(getId());
						
						DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
						String relativePath = documentDao.saveData(data, getId());
						
						// assert file write was successful
						if (relativePath != null && relativePath.length() > 0) {
							if (zushiHandler != null) {
								// Success is reported as soon as the file is written, before any
								// auto-upload sync starts.
								zushiHandler.onSuccess(200);
							}
							
							try {
								// if autoupload is on we can try to run the sync again...
								UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
								int autoUploadStatus = userDao.getAutoUploadStatus();
								if (autoUploadStatus == 1) {
									UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocument(getId());
								}
							} catch (Exception e) {
								InkLog.printStackTrace(e);
							}
						} else { // write failed
							InkLog.w(TAG, "Failed to save content data @ document#"
									+ getId());
							if (zushiHandler != null) {
								zushiHandler.onFailure(CloudError.INTERNAL_ERROR);
							}
						}
					} catch (CloudError e) {
						InkLog.printStackTrace(e);
						if (zushiHandler != null) {
							zushiHandler.onFailure(e);
						}
					} catch (Exception e) {
						InkLog.printStackTrace(e);
						if (zushiHandler != null) {
							zushiHandler.onFailure(CloudError.INTERNAL_ERROR);
						}
					}
				}
			}
		}, "Cloud-GDSetContentData").start();
	}

	/**
	 * Updates the document's content size information.
	 * @param size a double value representing the size of the document
	 * @throws CloudError
	 */
	public void setSize(double size) throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		Utilities.throwErrorOnPendingUpdates(getId());
		
		this.size = size;		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// Must stay after the superclass fields, in the same order that the Parcel constructor
		// reads them.
		out.writeDouble(size);
	}

	public GenericDocument(DocumentEntity document) {
		super(document);
		
		size = document.getFileSize();
	}

	private GenericDocument(Parcel in) {
		super(in);

		// Read last, matching writeToParcel, where size is written after the superclass fields.
		size = in.readDouble();
	}
}
