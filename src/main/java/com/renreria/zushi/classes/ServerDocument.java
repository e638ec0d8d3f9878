/*
 * Read-only snapshot of one document's values, built from a DocumentEntity, used to load
 * conflicted content, metadata, pages and elements. The constructor maps stored types 0, 1 and 2
 * to 1, 2 and 3, and that mapped type decides which loader works: content for 3, pages for 1,
 * elements for 2; other calls throw UNSUPPORTED_METHOD. Each public getter first checks service
 * state. getContentData runs on its own thread and reports through a handler, trying a local file
 * before a server request. Only the scalar fields travel through a Parcel; metadata and lists are
 * loaded from the DAOs on demand.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.api.AsyncResult;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.api.RequestManager;
import com.renreria.zushi.dao.DocumentDao;
import com.renreria.zushi.dao.ElementDao;
import com.renreria.zushi.dao.PageDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.CloudResponseHandler;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import com.renreria.zushi.helpers.Utilities;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ServerDocument implements Parcelable
{

    private int documentId;

    private int documentType;

    /**
     * Stays -1 unless the stored type is 1; getServerElements uses it to pick the page whose
     * elements are loaded.
     */
    private int pageId = -1;

    private String documentName;

    private int version;

    private long createdDate;

    private long lastModifiedDate;

    private long lastSyncDate;

    private boolean previewImageStatus;

    /**
     * Filled by getMetaDataList and replaced on each call; it is not parcelled.
     */
    private HashMap<String, String> metaData;

    /**
     * Rebuilt by each getServerElements call; it is not parcelled.
     */
    private ArrayList<ServerElement> serverElements;

    /**
     * Rebuilt by each getServerPages call; it is not parcelled.
     */
    private ArrayList<ServerPage> serverPages;

    public ServerDocument(DocumentEntity documentEntity)
    {
        // Map the stored document type to the public document type
        switch (documentEntity.getDocumentType())
        {
            // A stored type outside 0 to 2 leaves documentType at 0, which none of the type-gated
            // loaders accepts.
            case 0:

                documentType = 1;

                break;

            case 1:

                documentType = 2;

                pageId = documentEntity.getPageId();

                break;

            case 2:

                documentType = 3;

                break;
        }

        // The local id, not the server id, is the key for every DAO lookup in this class.
        documentId = documentEntity.getLocalId();
        documentName = documentEntity.getDocumentName();
        version = documentEntity.getVersion();
        createdDate = documentEntity.getCreatedDate();
        lastModifiedDate = documentEntity.getModifiedDate();
        lastSyncDate = documentEntity.getLastSyncDate();
        // True only when the stored status is exactly 1.
        previewImageStatus = documentEntity.getPreviewImageStatus() == 1 ? true : false;
    }

    public void getContentData(final CloudResponseHandler<byte[]> zushiHandler)
    {
        try
        {
            // Validation errors are sent to the handler on the caller's thread and nothing else
            // runs; with a null handler they are dropped.
            Utilities.throwErrorOnServiceDisabled(true);

            if (documentType != 3)
            {
                throw CloudError.UNSUPPORTED_METHOD ;
            }
        }
        catch (CloudError error)
        {
            if (zushiHandler != null)
            {
                zushiHandler.onFailure(error);
            }

            return;
        }

        // The loading runs on a new thread named "Cloud-SDGetContentData", so success and failure
        // callbacks arrive on that thread, not on the caller's.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

                    // Reads the conflicted copy of this document.
                    DocumentEntity entity = documentDao.getConflictedDocumentOnly(documentId);

                    // A stored local file is tried first; a missing path or empty data falls
                    // through to the server request.
                    if (entity.getFilePath()!= null && entity.getFilePath().length() > 0)
                    {
                        byte[] data = documentDao.fetchData(entity.getFilePath(), false);

                        if (data != null && data.length > 0)
                        {
                            zushiHandler.onSuccess(data);

                            return;
                        }
                    }

                    // With server id -1 no request is made, and the call ends with DATA_IS_NULL.
                    if(entity.getServerId() != -1)
                    {
                        // Requests this snapshot's version; the "result" object of the response
                        // gives a content URL, which is then downloaded.
                        AsyncResult result = RequestManager.getDocument(entity.getServerId(), entity.getVersion());

                        if (result.getResponseCode() == HttpURLConnection.HTTP_OK)
                        {
                            ParseUploadSyncResponse.DocumentEntitySync documentEntitySync = new ParseUploadSyncResponse.DocumentEntitySync(new JSONObject(result.getData()).optJSONObject("result"));

                            byte[] data = RequestManager.getData(documentEntitySync.contentUrl);

                            if (data != null && data.length > 0)
                            {
                                zushiHandler.onSuccess(data);
                                return;
                            }
                        }
                        else
                        {
                            CloudError cloudError = Utilities.generateCloudError(result.getResponseCode(), result.getData());

                            // Error code 4110 is reported as VERSION_OUTDATED; any other error is
                            // thrown as generated from the response.
                            if (cloudError.getErrorCode() == 4110)
                            {
                                throw CloudError.VERSION_OUTDATED;
                            }
                            else
                            {
                                throw cloudError;
                            }
                        }
                    }

                    // Reached when neither source produced non-empty data, including a 200
                    // response whose download came back empty.
                    zushiHandler.onFailure(CloudError.DATA_IS_NULL);
                }
                catch (CloudError error)
                {
                    // CloudErrors reach the handler unchanged; any other exception, such as a JSON
                    // parse failure, becomes INTERNAL_ERROR.
                    InkLog.printStackTrace(error);

                    if (zushiHandler != null)
                    {
                        zushiHandler.onFailure(error);
                    }
                }
                catch (Exception e)
                {
                    InkLog.printStackTrace(e);

                    if (zushiHandler != null)
                    {
                        zushiHandler.onFailure(CloudError.INTERNAL_ERROR);
                    }
                }
            }
        }, "Cloud-SDGetContentData").start();
    }

    public long getCreatedDate() throws CloudError
    {
        Utilities.throwErrorOnServiceDisabled(true);

        return createdDate;
    }

    public int getDocumentId() throws CloudError
    {
        Utilities.throwErrorOnServiceDisabled(true);

        return documentId;
    }

    public String getDocumentName() throws CloudError
    {
        Utilities.throwErrorOnServiceDisabled(true);

        return documentName;
    }

    public int getDocumentType() throws CloudError
    {
        Utilities.throwErrorOnServiceDisabled(true);

        return documentType;
    }

    public long getLastModifiedDate() throws CloudError
    {
        Utilities.throwErrorOnServiceDisabled(true);

        return lastModifiedDate;
    }

    public long getLastSyncDate() throws CloudError
    {
        Utilities.throwErrorOnServiceDisabled(true);

        return lastSyncDate;
    }

    public HashMap<String, String> getMetaDataList() throws CloudError
    {
        Utilities.throwErrorOnServiceDisabled(true);

        try
        {
            DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

            // Loads the conflicted metadata rows for this document on every call.
            final ArrayList<MetaDataEntity> metaDataList = new ArrayList<>(documentDao.getMetaDataListConflicted(documentId));

            metaData = new HashMap<>();

            // The field is overwritten on each call, and the same map object is returned to the
            // caller.
            metaData = MetaDataEntity.convertAsMap(metaDataList);

            return metaData;
        }
        catch (Exception e)
        {
            InkLog.printStackTrace(e);

            if (e instanceof CloudError)
            {
                throw (CloudError) e;
            }
            else
            {
                throw CloudError.INTERNAL_ERROR;
            }
        }

    }

    public ArrayList<ServerElement> getServerElements() throws CloudError
    {
        Utilities.throwErrorOnServiceDisabled(true);

        // Elements load only for mapped type 2 (stored type 1), using the page id captured by the
        // constructor.
        if (documentType == 2)
        {

            ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

            ArrayList<ElementEntity> entityList = elementDao.getConflictedElementListOnly(documentId, pageId);

            // Each call builds a new list and replaces the field, so an earlier returned list is
            // not updated.
            serverElements = new ArrayList<>();

            for (ElementEntity entity : entityList)
            {
                ServerElement element = new ServerElement(entity);

                serverElements.add(element);
            }

            return serverElements;
        }
        else
        {
            throw CloudError.UNSUPPORTED_METHOD;
        }
    }

    public ArrayList<ServerPage> getServerPages() throws CloudError
    {
        Utilities.throwErrorOnServiceDisabled(true);

        // Pages load only for mapped type 1 (stored type 0).
        if (documentType == 1)
        {

            PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

            ArrayList<PageEntity> entityList = pageDao.getConflictedPagesOnly(documentId);

            // Each call builds a new list and replaces the field.
            serverPages = new ArrayList<>();

            for (PageEntity entity : entityList)
            {
                ServerPage serverPage = new ServerPage(entity);

                serverPages.add(serverPage);
            }

            return serverPages;
        }
        else
        {
            throw CloudError.UNSUPPORTED_METHOD;
        }
    }

    public int getVersion() throws CloudError
    {
        Utilities.throwErrorOnServiceDisabled(true);

        return version;
    }

    public boolean isPreviewImageStatus() throws CloudError
    {
        Utilities.throwErrorOnServiceDisabled(true);

        return previewImageStatus;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        // The write order must match the private Parcel constructor exactly; metadata and the
        // lists are not written, so they stay null after unparcelling until a loader runs.
        parcel.writeInt(documentType);
        parcel.writeInt(documentId);
        parcel.writeInt(pageId);
        parcel.writeString(documentName);
        parcel.writeInt(version);
        parcel.writeLong(createdDate);
        parcel.writeLong(lastModifiedDate);
        parcel.writeLong(lastSyncDate);
        // The boolean is written as one byte, and any nonzero byte reads back as true.
        parcel.writeByte((byte) (previewImageStatus ? 1 : 0));
    }

    /**
     * Lets Android rebuild a ServerDocument from a Parcel through the private constructor.
     */
    public static final Creator<ServerDocument> CREATOR = new Creator<ServerDocument>()
    {
        @Override
        public ServerDocument createFromParcel(Parcel parcel)
        {
            return new ServerDocument(parcel);
        }

        @Override
        public ServerDocument[] newArray(int i)
        {
            return new ServerDocument[i];
        }
    };

    private ServerDocument(Parcel in)
    {
        documentType = in.readInt();
        documentId = in.readInt();
        pageId = in.readInt();
        documentName = in.readString();
        version = in.readInt();
        createdDate = in.readLong();
        lastModifiedDate = in.readLong();
        lastSyncDate = in.readLong();
        previewImageStatus = in.readByte() != 0;
    }

}
