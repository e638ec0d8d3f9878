package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.ElementDao;
import com.renreria.zushi.dao.PageDao;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * API Class to retrieve data associated with a server page.
 */
public class ServerPage implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * documentId has no getter, but it is parceled because getServerElements needs it, together
     * with pageId, to query the elements.
     */
    @SuppressWarnings("CanBeFinal")
    private int documentId;

    private int pageId;

    private int version;
    private long createDate;
    private long lastModifiedDate;
    private long lastSyncDate;

    /**
     * Both collections are rebuilt from the database each time their getters run, not cached
     * between calls.
     */
    private ArrayList<ServerElement> serverElements;
    private HashMap<String, String> metaData;

    /**
     * Returns the create date of this page in epoch format.
     *
     * @return createDate create date of this page
     * @throws CloudError if something goes wrong
     */
    public long getCreateDate() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return createDate;
    }

    /**
     * Returns the last modified date of this page in epoch format.
     *
     * @return lastModifiedDate last modified date of this page
     * @throws CloudError if something goes wrong
     */
    public long getLastModifiedDate() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return lastModifiedDate;
    }

    /**
     * Returns the last sync date of this page in epoch format.
     *
     * @return lastSyncDate last sync date of this page
     * @throws CloudError if something goes wrong
     */
    public long getLastSyncDate() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return lastSyncDate;
    }

    /**
     * Returns the conflict metadata of this page
     *
     * @return metaDataHashMap conflict metadata
     * @throws CloudError if something goes wrong
     */
    public HashMap<String, String> getMetaDataList() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);

        try {
            // The metadata is read from the local database on each call. A CloudError is rethrown
            // as is, and anything else becomes INTERNAL_ERROR.
            PageDao pageDao = PageDao
                    .getInstance(CloudInkSpace.getCloudInkSpaceContext());
            ArrayList<MetaDataEntity> list = new ArrayList<MetaDataEntity>(
                    pageDao.getMetaDataListConflicted(pageId));

            metaData = new HashMap<String, String>();
            metaData = MetaDataEntity.convertAsMap(list);
            return metaData;

        } catch (Exception se) {
            InkLog.printStackTrace(se);
            if (se instanceof CloudError) {
                throw (CloudError) se;
            }
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Returns the local id of this page
     *
     * @return pageId local id of this page
     * @throws CloudError if something goes wrong
     */
    public int getPageId() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return pageId;
    }

    /**
     * Returns an ArrayList of ServerElement that this page contains
     *
     * @return serverElements ArrayList of ServerElement
     * @throws CloudError if something goes wrong
     */
    public ArrayList<ServerElement> getServerElements() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        // Only the conflicted elements of this document and page are returned, each wrapped in a
        // new ServerElement inside a list that is new on every call.
        ElementDao elementDao = ElementDao
                .getInstance(CloudInkSpace.getCloudInkSpaceContext());
        ArrayList<ElementEntity> elementUpdatesList = elementDao
                .getConflictedElementListOnly(documentId, pageId);
        serverElements = new ArrayList<ServerElement>();

        for (ElementEntity elementUpdate : elementUpdatesList) {
            ServerElement serverElement = new ServerElement(elementUpdate);
            serverElements.add(serverElement);
        }

        return serverElements;
    }

    /**
     * Returns the version of this page
     *
     * @return version version of this page
     * @throws CloudError if something goes wrong
     */
    public int getVersion() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return version;
    }

    /**
     * documentId and pageId are set only in the constructors and never changed afterwards, which
     * getServerElements relies on.
     */
    public ServerPage(PageEntity entity) {
        pageId = entity.getLocalId();
        documentId = entity.getDocumentId();

        version = entity.getVersion();
        createDate = entity.getCreatedDate();
        lastModifiedDate = entity.getLastModifiedDate();
        lastSyncDate = entity.getLastSyncDate();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match ServerPage(Parcel). serverElements and metaData are not
        // parceled and are rebuilt from the database.
        dest.writeInt(documentId);
        dest.writeInt(pageId);

        dest.writeInt(version);
        dest.writeLong(createDate);
        dest.writeLong(lastModifiedDate);
        dest.writeLong(lastSyncDate);
    }

    public static final Creator<ServerPage> CREATOR = new Creator<ServerPage>() {
        @Override
        public ServerPage[] newArray(int size) {
            return new ServerPage[size];
        }

        @Override
        public ServerPage createFromParcel(Parcel in) {
            return new ServerPage(in);
        }
    };

    private ServerPage(Parcel in) {
        documentId = in.readInt();
        pageId = in.readInt();

        version = in.readInt();
        createDate = in.readLong();
        lastModifiedDate = in.readLong();
        lastSyncDate = in.readLong();
    }
}
