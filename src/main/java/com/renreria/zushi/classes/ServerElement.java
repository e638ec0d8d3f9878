package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.api.AsyncResult;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.api.RequestManager;
import com.renreria.zushi.dao.ElementDao;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.helpers.CloudResponseHandler;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import com.renreria.zushi.helpers.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * API Class to retrieve data associated with a server element.
 */
public class ServerElement implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * elementType is stored 1-based (1 ink, 2 image, 3 text, 4 generic). The typed getters below
     * subtract 1 to compare it with a CONTENT_TYPE ordinal.
     */
    private int elementId;
    private int elementType;

    private int version;
    private long createDate;
    private long lastModifiedDate;
    private long lastSyncDate;

    /**
     * This map is not written to the parcel. It is filled only by getMetaDataList, so it stays
     * null on a new or unparceled instance until that is called.
     */
    private HashMap<String, String> metaData;

    /**
     * Returns the local id of this element
     *
     * @return elementId local id of this element
     * @throws CloudError if something goes wrong
     */
    public int getElementId() throws CloudError {
        // The service state is checked before each field is returned. A CloudError raised here
        // reaches the caller instead of the value.
        Utilities.throwErrorOnServiceDisabled(true);
        return elementId;
    }

    /**
     * Returns the element type of this element: 1 for INK_CONTENT, 2 for IMAGE_CONTENT,
     * 3 for TEXT_CONTENT or 4 for GENERIC_CONTENT.
     *
     * @return elementType type of this element
     * @throws CloudError if something goes wrong
     */
    public int getElementType() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return elementType;
    }

    /**
     * Returns the version of this element.
     *
     * @return version local version of this element
     * @throws CloudError if something goes wrong
     */
    public int getVersion() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return version;
    }

    /**
     * Returns the create date of this element in epoch format.
     *
     * @return createDate create date of this element
     * @throws CloudError if something goes wrong
     */
    public long getCreateDate() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return createDate;
    }

    /**
     * Returns the last modified date of this element in epoch format.
     *
     * @return lastModifiedDate last modfied date of this element
     * @throws CloudError if something goes wrong
     */
    public long getLastModifiedDate() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return lastModifiedDate;
    }

    /**
     * Returns the last sync date of this element in epoch format.
     *
     * @return lastSyncDate last sync date of this element
     * @throws CloudError if something goes wrong
     */
    public long getLastSyncDate() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return lastSyncDate;
    }

    /**
     * Returns the conflict meta data Hashmap of this element
     *
     * @return metaDataHashMap meta data
     * @throws CloudError if something goes wrong
     */
    public HashMap<String, String> getMetaDataList() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);

        try {
            // The metadata is read from the local database on every call, so the map shows the
            // conflicted metadata stored now, not when this object was built.
            ElementDao elementDao = ElementDao.getInstance(CloudInkSpace
                    .getCloudInkSpaceContext());
            ArrayList<MetaDataEntity> list = new ArrayList<MetaDataEntity>(
                    elementDao.getMetaDataListConflicted(elementId));

            metaData = new HashMap<String, String>();
            metaData = MetaDataEntity.convertAsMap(list);
            return metaData;

        } catch (Exception se) {
            // A CloudError passes through unchanged. Any other exception, including a database
            // error, is reported as INTERNAL_ERROR.
            InkLog.printStackTrace(se);
            if (se instanceof CloudError) {
                throw (CloudError) se;
            }
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * This holds the last content fetched by getData. It is written from the worker thread and
     * kept on this instance.
     */
    private byte[] contentData;

    /**
     * Returns the text data of this element
     *
     * @param zushiHandler CloudResponseHandler&lt;byte[]&gt; for success and failure callbacks; fails with
     *                     {@link CloudError#DATA_IS_NULL} if no data is found for this element.
     * @throws CloudError if the element type of this element is not equal to {@link InkSpaceElement.CONTENT_TYPE#TEXT_CONTENT}
     * @throws CloudError if something goes wrong
     */
    public void getTextElement(final CloudResponseHandler<byte[]> zushiHandler) throws CloudError {
        // TEXT_CONTENT is stored as 3, so 3 - 1 = 2 must equal its ordinal. All four checks hold
        // only while CONTENT_TYPE declares ink, image, text and generic in that order. An unmapped
        // type (elementType 0) gives -1 and is rejected by all four.
        if ((getElementType() - 1) != InkSpaceElement.CONTENT_TYPE.TEXT_CONTENT.ordinal()) {
            throw CloudError.UNSUPPORTED_METHOD;
        }
        getData(zushiHandler);
    }

    /**
     * Returns the image data of this element
     *
     * @param zushiHandler CloudResponseHandler&lt;byte[]&gt; for success and failure callbacks; fails with
     *                     {@link CloudError#DATA_IS_NULL} if no data is found for this element.
     * @throws CloudError if the element type of this element is not equal to {@link InkSpaceElement.CONTENT_TYPE#IMAGE_CONTENT}
     * @throws CloudError if something goes wrong
     */
    public void getImageElement(final CloudResponseHandler<byte[]> zushiHandler) throws CloudError {
        // This uses the same 1-based comparison: image is stored as 2, so it matches ordinal 1.
        if ((getElementType() - 1) != InkSpaceElement.CONTENT_TYPE.IMAGE_CONTENT.ordinal()) {
            throw CloudError.UNSUPPORTED_METHOD;
        }
        getData(zushiHandler);
    }

    /**
     * Returns the ink data of this element
     *
     * @param zushiHandler CloudResponseHandler&lt;byte[]&gt; for success and failure callbacks; fails with
     *                     {@link CloudError#DATA_IS_NULL} if no data is found for this element.
     * @throws CloudError if the element type of this element is not equal to {@link InkSpaceElement.CONTENT_TYPE#INK_CONTENT}
     * @throws CloudError if something goes wrong
     */
    public void getInkElement(final CloudResponseHandler<byte[]> zushiHandler) throws CloudError {
        // Ink is stored as 1, so it matches ordinal 0.
        if ((getElementType() - 1) != InkSpaceElement.CONTENT_TYPE.INK_CONTENT.ordinal()) {
            throw CloudError.UNSUPPORTED_METHOD;
        }
        getData(zushiHandler);
    }

    /**
     * Returns the generic data of this element
     *
     * @param zushiHandler CloudResponseHandler&lt;byte[]&gt; for success and failure callbacks; fails with
     *                     {@link CloudError#DATA_IS_NULL} if no data is found for this element.
     * @throws CloudError if the element type of this element is not equal to {@link InkSpaceElement.CONTENT_TYPE#GENERIC_CONTENT}
     * @throws CloudError if something goes wrong
     */
    public void getGenericElement(final CloudResponseHandler<byte[]> zushiHandler) throws CloudError {
        // Generic is stored as 4, so it matches ordinal 3.
        if ((getElementType() - 1) != InkSpaceElement.CONTENT_TYPE.GENERIC_CONTENT.ordinal()) {
            throw CloudError.UNSUPPORTED_METHOD;
        }
        getData(zushiHandler);
    }

    /**
     * The content is delivered asynchronously. onSuccess or onFailure runs on a new thread, not
     * the caller's. Local data is preferred, and the server is asked only when no non-empty local
     * file is found.
     */
    private void getData(final CloudResponseHandler<byte[]> zushiHandler) throws CloudError {
        try {
            Utilities.throwErrorOnServiceDisabled(true);
        } catch (CloudError cloudError) {
            if (zushiHandler != null) {
                zushiHandler.onFailure(cloudError);
            }
            return;
        }
        Thread thread = new Thread(
                new Runnable() {
                    @SuppressWarnings("ConstantConditions")
                    public void run() {
                        try {
                            // If getConflictedElementOnly returns null, the dereference below
                            // throws. That exception is caught at the end and reported as
                            // INTERNAL_ERROR.
                            ElementDao elementDao = ElementDao.getInstance(CloudInkSpace
                                    .getCloudInkSpaceContext());

                            // Prefer locally stored data, otherwise fetch the content from the server
                            ElementEntity elementEntity = elementDao
                                    .getConflictedElementOnly(elementId);
                            // A null or empty path, or a file that yields no bytes, falls through
                            // to the server fetch instead of returning zero bytes.
                            if ((elementEntity.getDataPath() != null)
                                    && (elementEntity.getDataPath().length() > 0)) {
                                contentData = elementDao.fetchData(elementEntity.getDataPath(),
                                        false);
                                if ((contentData != null) && (contentData.length > 0)) {
                                    zushiHandler.onSuccess(contentData);
                                    return;
                                }
                            }
                            // With server id -1 no request is made, and the callback receives
                            // DATA_IS_NULL.
                            if (elementEntity.getServerId() != -1) {
                                AsyncResult asyncResult = RequestManager
                                        .getElement(elementEntity.getServerId(),
                                                elementEntity.getVersion());

                                // Any status other than 200 becomes a CloudError. Error code 4110
                                // is reported as VERSION_OUTDATED, and every other code as
                                // generated.
                                if (asyncResult.getResponseCode() != 200) {
                                    CloudError cloudError = Utilities.generateCloudError(
                                            asyncResult.getResponseCode(), asyncResult.getData());
                                    throw ((cloudError.getErrorCode() == 4110) ? CloudError.VERSION_OUTDATED
                                            : cloudError);
                                }

                                // A malformed body throws a JSONException, which the generic catch
                                // turns into INTERNAL_ERROR.
                                ParseUploadSyncResponse.ElementEntitySync enittySync = new ParseUploadSyncResponse.ElementEntitySync(
                                        new JSONObject(asyncResult.getData())
                                                .optJSONObject("result"));

                                // The content bytes come from a second request to the URL found in
                                // the element response.
                                contentData = RequestManager.getData(enittySync.contentUrl);
                                if ((contentData != null) && (contentData.length > 0)) {
                                    zushiHandler.onSuccess(contentData);
                                    return;
                                }
                            }
                            // This is reached when neither the local file nor the server returned
                            // any bytes.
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
                }, "Cloud-SEGetData");
        thread.start();
    }

    /**
     * Only the scalar fields are copied; content and metadata are loaded on demand. A content type
     * outside the four cases leaves elementType at 0.
     */
    public ServerElement(ElementEntity entity) {
        elementId = entity.getLocalId();
        switch (entity.getContentType()) {
            case INK_CONTENT:
                elementType = 1;
                break;
            case IMAGE_CONTENT:
                elementType = 2;
                break;
            case TEXT_CONTENT:
                elementType = 3;
                break;
            case GENERIC_CONTENT:
                elementType = 4;
                break;
        }
        version = entity.getVersion();
        createDate = entity.getCreatedDate();
        lastModifiedDate = entity.getLastModifiedDate();
        lastSyncDate = entity.getLastSyncDate();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match ServerElement(Parcel) exactly. contentData and metaData
        // are not parceled.
        dest.writeInt(elementId);
        dest.writeInt(elementType);

        dest.writeInt(version);
        dest.writeLong(createDate);
        dest.writeLong(lastModifiedDate);
        dest.writeLong(lastSyncDate);
    }

    public static final Creator<ServerElement> CREATOR = new Creator<ServerElement>() {
        @Override
        public ServerElement[] newArray(int size) {
            return new ServerElement[size];
        }

        @Override
        public ServerElement createFromParcel(Parcel in) {
            return new ServerElement(in);
        }
    };

    /**
     * The fields are read in the same order that writeToParcel writes them.
     */
    private ServerElement(Parcel in) {
        elementId = in.readInt();
        elementType = in.readInt();

        version = in.readInt();
        createDate = in.readLong();
        lastModifiedDate = in.readLong();
        lastSyncDate = in.readLong();
    }
}
