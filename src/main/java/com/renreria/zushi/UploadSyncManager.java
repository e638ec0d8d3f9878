/*
 * Queues local document, page and element changes and uploads them to the cloud service one
 * request at a time on a background thread. For each queued SyncItem, a generate*SyncJson method
 * builds a ProcessedData holding the request JSON and a zip of the changed files. The same step
 * clears the entity edit flags in the database and records them in mRevertEditStatusJson, so they
 * can be set back if the upload fails. Each request is saved in the processed_data table and
 * marked as pending before the network call, so an interrupted upload can later be settled by
 * request id or replayed. startSync drains the queue, holding GLOBAL_SYNC_LOCK for each step,
 * while flag writes and response parsing hold GLOBAL_EDIT_LOCK. Zips above the server's chunk
 * threshold are uploaded in chunks, with the resume offset kept in shared preferences.
 */
package com.renreria.zushi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renreria.zushi.api.AsyncResult;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.api.RequestManager;
import com.renreria.zushi.classes.InkSpaceElement;
import com.renreria.zushi.dao.DocumentDao;
import com.renreria.zushi.dao.ElementDao;
import com.renreria.zushi.dao.MiscDao;
import com.renreria.zushi.dao.PageDao;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.CloudBasePreference;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.NotificationManager;
import com.renreria.zushi.helpers.ParseDownloadSyncResponse;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import com.renreria.zushi.helpers.Utilities;
import com.renreria.zushi.ui.Logout;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single manager registered as a logout listener: onLogoutComplete interrupts the uploader thread
 * and drops the singleton, so the next getInstance call builds a new manager.
 */
public class UploadSyncManager implements Logout.LogoutCompleteListener {

    /**
     * Action codes written as strings into the "action" field of page and element JSON; the
     * document-level JSON uses the integers 1 and 0 for its own "action" field instead.
     */
    public static final String ACTION_DELETE = "3";
    public static final String ACTION_EDIT = "2";
    public static final String ACTION_INSERT = "1";
    public static final String ACTION_NO_CHANGE = "0";
    /**
     * Marks a SyncItem or ProcessedData that has no processed_data row yet; sync() inserts a row
     * when it meets this value. It is -1, the same value a failed insert returns, so a failed
     * insert is also retried as an insert.
     */
    private static final int DEFAULT_PROCESS_ID                     = -1;
    /**
     * Debounce delay in milliseconds for auto-upload: each syncDocument call cancels the pending
     * message and posts a new one, so a burst of calls within 500 ms produces one batch.
     */
    private static final int DELAY_AUTO_UPLOAD_BATCH_HANDLE         = 500;
    /**
     * With a limit of 0 the check retryCount < MAX_RETRY_COUNT is never true, so a failed item is
     * removed from the queue on its first failure.
     */
    private static final short MAX_RETRY_COUNT                      = 0;
    private static final int WHT_AUTO_UPLOAD_BATCH_HANDLE           = 100;

    /**
     * Held while edit flags are written to the database and while server responses are parsed, so
     * these writes do not interleave; it is public so other classes can take the same lock.
     */
    public static final Object GLOBAL_EDIT_LOCK                     = new Object();
    /**
     * Held by startSync around every single sync() step; other code holding it keeps the next
     * queue item from starting.
     */
    public static final Object GLOBAL_SYNC_LOCK                     = new Object();

    public static boolean globalSyncStatus                          = false;

    /**
     * Lazily created by getInstance and set back to null on logout.
     */
    private static UploadSyncManager mSyncManager           = null;
    private static final String TAG                         = "UploadSyncManager";
	/**
	 * When true, startSync clears the whole queue and stops before processing anything further.
	 */
	private static boolean versionUpdateRequired            = false;

    private Context mContext                                = null;
    /**
     * Entries of the form {table: SYNC_TYPE ordinal, localId, flag names set to true} for every
     * flag cleared while building the current request. sync() resets it before each item, it is
     * saved in the revert_edit_json column, and it is replayed to set the flags back to 1.
     */
    private JSONArray mRevertEditStatusJson                 = null;
	/**
	 * Thread started by the most recent call that found the queue empty; onLogoutComplete
	 * interrupts it.
	 */
	private Thread mUploaderThread                          = null;
    /**
     * Failed attempts of the current head item; reset to 0 whenever the head is removed.
     */
    private short retryCount                                = 0;
    /**
     * Head item being processed by sync(); while it is non-null a new startSync call returns at
     * once. The nested page and element generators use its timeStamp for duplicate removal, so
     * they only work during a sync() step.
     */
    private SyncItem currentSyncItem                        = null;

    /**
     * FIFO of pending items. The head stays in the queue while it is processed and is removed only
     * after sync() decides its outcome.
     */
    private SyncQueue syncItemQueue = new SyncQueue();

    /**
     * Runs on the main looper, so syncDocumentBatch and the queueing it starts run on the main
     * thread; only the uploader thread does network work.
     */
    private Handler mAutoUploadBatchHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == WHT_AUTO_UPLOAD_BATCH_HANDLE) {
                // arg1 carries the local document id that syncDocument put into obtainMessage.
                int documentId = msg.arg1;
                syncDocumentBatch(documentId);
            }
            // Returning false also lets the Handler's own handleMessage run, which does nothing
            // for a plain Handler.
            return  false;
        }
    });

    /**
     * Ordinals are stored in the processed_data sync_type column and as "table" in the revert JSON
     * (DOCUMENT 0, PAGE 1, ELEMENT 2), and the revert code checks these numbers, so the order must
     * not change.
     */
    public static enum SYNC_TYPE {
        DOCUMENT,
        PAGE,
        ELEMENT
    }

    /**
     * The queue locks on the enclosing manager, the same monitor used by the synchronized enqueue
     * methods and removeNextOccurrences.
     */
    public class SyncQueue extends LinkedList<SyncItem> {
        private static final long serialVersionUID = 1L;

        private SyncQueue() {
        }

        /**
         * Places the item at index 1, right behind the head that may already be in progress; on an
         * empty queue it becomes the head. For example, with [A, B] the result is [A, new, B].
         */
        private void insertAsNext(int file_id, SYNC_TYPE type) {
            if(this.size() == 0) {
                addLast(new SyncItem(file_id, new Date().getTime(), type));
            }
            else {
                add(1, new SyncItem(file_id, new Date().getTime(), type));
            }
        }

        /**
         * Returns null instead of throwing NoSuchElementException on an empty queue. This matters
         * because clearUploadQueue can empty the queue while sync() still holds the head and later
         * calls remove().
         */
        @Override
        public SyncItem remove() {
            synchronized (UploadSyncManager.this) {
                if(this.size() > 0)
                    return super.remove();
                else
                    return null;
            }
        }
    }

	/**
	 * One queued request, identified by local id, type and creation time.
	 */
	public class SyncItem {
		/**
		 * Row id in processed_data, or DEFAULT_PROCESS_ID when no row was saved before queueing.
		 */
		private int uniqueId;
        /**
         * Local id of a document, page or element, depending on type.
         */
        private int localId                 = DEFAULT_PROCESS_ID;
		/**
		 * Creation time in milliseconds. removeNextOccurrences keeps the entry with this exact
		 * time and removes other queued entries for the same id and type, so two entries created
		 * in the same millisecond both survive.
		 */
		private long timeStamp              = 0;
		private SYNC_TYPE type              = SYNC_TYPE.DOCUMENT;

		/**
		 * A retry request does not send the upload-started notification in sync(ProcessedData).
		 */
		private boolean retry               = false;
		private boolean isCopy              = false;
		/**
		 * True for items replayed from saved processed_data rows. When the head has it, sync()
		 * first restores the saved edit flags.
		 */
		private boolean interrupted         = false;
		private boolean isForceUpload       = false;
		/**
		 * Resolve-conflict items skip the conflict checks in the generators and are never removed
		 * as duplicates.
		 */
		private boolean isResolveConflict   = false;

        /**
         * Used by insertAsNext; the item has no saved row.
         */
        private SyncItem(int localId, long timeStamp, SYNC_TYPE type) {
            this.localId        = localId;
            this.timeStamp      = timeStamp;
            this.type           = type;

            this.retry              = false;
            this.interrupted        = false;
            this.isResolveConflict  = false;
            this.isForceUpload      = false;
            this.isCopy             = false;
            this.uniqueId           = DEFAULT_PROCESS_ID;
        }

		private SyncItem(int localId, long timeStamp, SYNC_TYPE type, boolean retry, boolean interrupted) {
            this.uniqueId           = DEFAULT_PROCESS_ID;
			this.localId            = localId;
			this.timeStamp          = timeStamp;
			this.type               = type;
			this.retry              = retry;
			this.interrupted        = interrupted;
		}

		private SyncItem(int localId, long timeStamp, SYNC_TYPE type, boolean retry, boolean interrupted, boolean isResolveConflict) {
			this.localId            = localId;
			this.timeStamp          = timeStamp;
			this.type               = type;
			this.retry              = retry;
			this.interrupted        = interrupted;
			this.isResolveConflict  = isResolveConflict;
		}

        /**
         * Used by the public syncDocument, syncPage and syncElement methods, which pass every flag
         * explicitly.
         */
        private SyncItem(int uniqueId, int localId, long timeStamp, SYNC_TYPE type, boolean retry, boolean interrupted, boolean isResolveConflict, boolean isForceUpload, boolean isCopy) {
            this.uniqueId           = uniqueId;
            this.localId            = localId;
            this.timeStamp          = timeStamp;
            this.type               = type;
            this.retry              = retry;
            this.interrupted        = interrupted;
            this.isResolveConflict  = isResolveConflict;
            this.isForceUpload      = isForceUpload;
            this.isCopy             = isCopy;
        }
	}
	
	/**
	 * Holds one upload request: the JSON body, the files to send, their zip, the ids it concerns
	 * and the flags the upload call needs. The same fields are written to and read back from the
	 * processed_data table.
	 */
	public static class ProcessedData {
        public enum API_ACTION {
            CREATE,
            EDIT,
            DELETE,
            SAVE_AS_NEW
        }

        /**
         * Size in bytes of each read while copying a file into the zip.
         */
        private static final short BUFFER        = 2048;

        private int uniqueId;
        private int documentId;
        private int elementId;
        private int pageId;
        /**
         * Base version sent with delete requests.
         */
        private int version             = 0;

        /**
         * Sent with edit, copy and create uploads; it stays 0 when the generator never sets it, as
         * for copies in generateDocumentSyncJson.
         */
        private long lastSyncDate       = 0;

        private API_ACTION action                       = API_ACTION.CREATE;

        /**
         * Id returned by the chunk upload, or the stored id when every chunk was already sent;
         * passed with the final upload call.
         */
        private String uploadId;
        /**
         * Revert JSON read back from the table; used to restore flags after an interruption.
         */
        private String revertJson                       = null;
        /**
         * Generated anew for every attempt in sync(); it is stored as the pending request and used
         * later to ask the server for the outcome.
         */
        private String requestId;

        private SYNC_TYPE type;

        /**
         * Files are collected in the order they are added; the list has no duplicate paths.
         */
        private List<File> processedFiles               = new ArrayList<File>();

        private JSONObject processedJson                = null;

        /**
         * upload.zip, made by createZipFile; it stays null when there were no files or creation
         * failed.
         */
        private File zipFile                            = null;
        /**
         * uploading.zip in the same folder, which chunk uploads read from so that a later
         * upload.zip cannot replace it mid-upload.
         */
        private File uploadingZipFile                   = null;

		private boolean isRetryRequest                  = false;
        private boolean isForceUpload                   = false;
        private boolean isForceDelete                   = false;
        /**
         * Always set to true for rows read from the database.
         */
        private boolean isInterrupted                   = false;

        /**
         * File.equals compares paths, so the same path is added once, but two paths with the same
         * file name would both be added.
         */
        private void addFile(File file) {
            if (!processedFiles.contains(file)) {
                processedFiles.add(file);
            }
        }

        private static void closeQuietly(Closeable stream) {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private void setProcessedJson(JSONObject json) {
            processedJson = json;
        }

        /**
         * Writes every gathered file into Zip/upload.zip under the user's storage location,
         * replacing any earlier zip. Entries are stored uncompressed. No zip is made when there
         * are no files or storage is not writable, and zipFile then stays null. Entry names are
         * bare file names, and ZipOutputStream rejects a repeated name with a ZipException. That
         * exception, like any other here, is printed, the partial zip is deleted and zipFile is
         * set back to null.
         */
        public void createZipFile() {
           // Declared outside the try so the catch block can close whatever was opened before the
           // failure.
           FileOutputStream fos = null;
           ZipOutputStream zos = null;
           BufferedInputStream bis = null;
           try {
               // JSON-only requests, such as page deletes or flag-only edits, get no zip, and
               // sync() then skips the upload configuration and chunk steps.
               if (processedFiles.size() == 0) {
                   return;
               }

               File zipDir;
               FileInputStream fis;
               byte[] data = new byte[BUFFER];
               int count;

               File storageRootDir     = Utilities.getStorageRoot();
               // When the storage root is not writable nothing is written and zipFile keeps its
               // previous value.
               if (storageRootDir.canWrite()) {
                   File cloudinkPath       = Utilities.getUserStorageLocation(storageRootDir);

                   zipDir = new File(cloudinkPath, "Zip");
                   // mkdir creates only the last folder, so the user storage location must already
                   // exist.
                   if (!zipDir.isDirectory()) {
                       zipDir.mkdir();
                   }

                   zipFile = new File(zipDir, "upload.zip");
                   // Any earlier upload.zip is removed first so entries from a previous request
                   // cannot remain.
                   if (zipFile.exists()) {
                       zipFile.delete();
                   }

                   zipFile.createNewFile();

                   fos = new FileOutputStream(zipFile);
                   zos = new ZipOutputStream(new BufferedOutputStream(fos));

                   zos.setLevel(Deflater.NO_COMPRESSION);

                   InkLog.d(TAG, "Zip Compression Starting......");

                   for (File file : processedFiles) {
                       InkLog.i(TAG, "Adding: "
                               + file.getName());
                       fis = new FileInputStream(file);

                       bis = new BufferedInputStream(fis, BUFFER);

                       ZipEntry entry = new ZipEntry(file.getName());
                       zos.putNextEntry(entry);

                       // Copies the file in BUFFER-sized pieces; read returns -1 at end of file.
                       while ((count = bis.read(data, 0, BUFFER)) != -1) {
                           zos.write(data, 0, count);
                       }

                       // Each input is closed after its entry, so a long file list does not keep
                       // many handles open.
                       bis.close();
                   }

                   // Closing the zip stream also finishes the central directory and closes the
                   // buffered stream and fos beneath it.
                   zos.close();
                   InkLog.d(TAG, "Zip Compression Ending......");
               }
           }
           catch (Exception e) {
               e.printStackTrace();
               // Streams are closed before the delete so the partial file is no longer held open.
               closeQuietly(bis);
               closeQuietly(zos);
               closeQuietly(fos);
               if (zipFile != null) {
                   zipFile.delete();
                   zipFile = null;
               }
           }
        }

        /**
         * Moves upload.zip to uploading.zip, first deleting an older uploading.zip. sync() calls
         * it only when a chunk upload starts from offset 0. A null zipFile raises a
         * NullPointerException, which is caught and printed.
         */
        public void renameUploadZipFile() {
            try {
                if (zipFile.exists()) {
                    uploadingZipFile = new File(zipFile.getParent() + File.separatorChar + "uploading.zip");

                    if(uploadingZipFile.exists()) {
                        uploadingZipFile.delete();
                    }

                    // After a successful rename the data exists only at uploadingZipFile; the
                    // zipFile field still holds the upload.zip path.
                    zipFile.renameTo(uploadingZipFile);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        public API_ACTION getAPIAction() {
            return action;
        }

        public int getDocumentId() {
            return documentId;
        }

        public int getElementId() {
            return elementId;
        }

        public List<File> getFiles() {
            return processedFiles;
        }

        /**
         * Returns an empty string when no JSON was set, for example on rows created before
         * generation.
         */
        public String getJson() {
			if(processedJson == null)
				return "";
			
            return processedJson.toString();
        }

        public long getLastSyncDate() {
            return lastSyncDate;
        }

        public int getPageId() {
            return pageId;
        }

        public String getRequestId() {
            return requestId;
        }

        public String getRevertJson() {
            return revertJson;
        }

        public SYNC_TYPE getType() {
            return type;
        }

        public int getUniqueId() {
            return uniqueId;
        }

        public String getUploadId() {
            return uploadId;
        }

        public File getUploadingZipFile() {
            return uploadingZipFile;
        }

        public int getVersion() {
            return version;
        }

        public File getZipFile() {
            return zipFile;
        }

        public boolean isForceDelete() {
            return isForceDelete;
        }

        public boolean isForceUploadRequest() {
            return isForceUpload;
        }

        public boolean isInterrupted() {
            return isInterrupted;
        }

        public boolean isRetryRequest() {
            return isRetryRequest;
        }

        public void setAPIAction(API_ACTION actionType) {
            action = actionType;
        }

        public void setDocumentId(int id) {
            documentId = id;
        }

        public void setElementId(int id) {
            elementId = id;
        }

        public void setForceDelete(boolean isDelete) {
            isForceDelete = isDelete;
        }

        public void setForceUploadRequest(boolean status) {
            isForceUpload = status;
        }

        public void setInterrupted(boolean status) {
            isInterrupted = status;
        }

        public void setLastSyncDate(long date) {
            lastSyncDate = date;
        }

        public void setPageId(int id) {
            pageId = id;
        }

        public void setRequestId(String id) {
            requestId = id;
        }

        public void setRetryRequest(boolean status) {
            isRetryRequest = status;
        }

        public void setRevertJson(String json) {
            revertJson = json;
        }

        public void setType(SYNC_TYPE type) {
            this.type = type;
        }

        public void setUniqueId(int id) {
            uniqueId = id;
        }

        public void setUploadId(String id) {
            uploadId = id;
        }

        /**
         * Derives the uploading.zip path next to zipFile only once; it needs zipFile to be
         * non-null.
         */
        public void setUploadingZipFile() {
            if (uploadingZipFile == null) {
                uploadingZipFile = new File(zipFile.getParent() + File.separatorChar + "uploading.zip");
            }
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public void setZipFile(File zipFile) {
            this.zipFile = zipFile;
        }
	}

    /**
     * Callbacks keyed by local document id for the start, success and failure of an upload.
     */
    public interface UploadSyncCompleteListener {
	    public void onUploadFailure(int documentId);
	    public void onUploadStart(int documentId);
	    public void onUploadSuccess(int documentId);
    }

    /**
     * Registers this instance for logout so the uploader thread can be interrupted and the
     * singleton dropped.
     */
    private UploadSyncManager(Context context) {
        mContext    = context;

        Logout.setLogoutCompleteListener(this);
    }

    /**
     * Keeps the context passed on the first call; later calls return the same instance until
     * logout sets it to null.
     */
    public static UploadSyncManager getInstance(Context context) {
    	if (mSyncManager == null) {
    		mSyncManager = new UploadSyncManager(context);
    	}
    	
    	return mSyncManager;
    }

    /**
     * Appends one revert record. Flags are written only when true, so an absent key reads as false
     * through optBoolean when the record is replayed. For example, a page with only its property
     * flag cleared gives {"table":1,"localId":n,"document_property_edit_status":true}.
     */
    private void addToRevertEditStatusList(SYNC_TYPE type, int localId, boolean isEditStatus, boolean isPropertyEditStatus,
                                                                        boolean isChildEditStatus, boolean isFileUpdateStatus) throws Exception {

        JSONObject object = new JSONObject();
        object.put("table", type.ordinal());
        object.put("localId", localId);
        if (isEditStatus)
            object.put("edit_status", isEditStatus);
        if (isPropertyEditStatus)
            object.put("document_property_edit_status", isPropertyEditStatus);
        if (isChildEditStatus)
            object.put("document_child_edit_status", isChildEditStatus);
        if (isFileUpdateStatus)
            object.put("file_updated_status", isFileUpdateStatus);

        mRevertEditStatusJson.put(object);
    }

    /**
     * A fresh empty array, so the list holds only the flags cleared for the next request.
     */
    private void clearRevertEditStatusList() {
        mRevertEditStatusJson = new JSONArray();
    }

    /**
     * This method will compare two zip files and return true if two zip files data are same
     * otherwise it will return false
     * @param file1 - first zip file
     * @param file2 - second zip file
     * @return result true or false
     */
    private boolean compareZipFiles(ZipFile file1, ZipFile file2) {
        // Collect each entry in 1st zip file to a map with key = entryName & value = entry.getCrc()
        final Map<String, Long> map1 = new LinkedHashMap<String, Long>();
        // Only names and central-directory CRCs are compared, not the bytes; entry order does not
        // matter because map lookups are by name.
        ZipEntry entry = null;
        Enumeration<? extends ZipEntry> entries = file1.entries();
        while (entries.hasMoreElements()) {
            entry = (ZipEntry) entries.nextElement();
            // A repeated name keeps the last CRC seen for it.
            map1.put(entry.getName(), entry.getCrc());
        }

        // Collect each entry in 2nd zip file to a map with key = entryName & value = entry.getCrc()
        final Map<String, Long> map2 = new LinkedHashMap<String, Long>();
        entry = null;
        entries = file2.entries();
        while (entries.hasMoreElements()) {
            entry = (ZipEntry) entries.nextElement();
            map2.put(entry.getName(), entry.getCrc());
        }

        // Check:  Compare number of entries
        if (map1.size() != map2.size())
            return false;

        // Check: compare content of every entry of these zip files
        for(String name : map1.keySet()){
            if(!map2.containsKey(name))
                return false;
            // Long.equals compares the CRC values, so the same name with different content gives
            // false.
            if(!map1.get(name).equals(map2.get(name)))
                return false;
        }

        return true;
    }

    /**
     * Loads every saved request. Each row is marked interrupted, and the revert JSON and request
     * id come from column positions 14 and 16 of the table schema. A CloudError is logged and
     * whatever rows were read so far are returned.
     */
    private ArrayList<ProcessedData> fetchProcessedDataListFromDB() {
        ArrayList<ProcessedData> processedDataList = new ArrayList<ProcessedData>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            InkSpaceDBHelper cdbh = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            db = cdbh.getDB();

            cursor = db.query("processed_data", null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    ProcessedData data = new ProcessedData();
                    data.setUniqueId(cursor.getInt(0));
                    data.setDocumentId(cursor.getInt(1));
                    // Stored ordinals index the enum values; a value outside the range throws.
                    data.setAPIAction(ProcessedData.API_ACTION.values()[cursor.getInt(2)]);
                    data.setPageId(cursor.getInt(3));
                    data.setElementId(cursor.getInt(4));
                    data.setType(SYNC_TYPE.values()[cursor.getInt(5)]);
                    data.setRetryRequest(cursor.getInt(6) == 1 ? true : false);
                    data.setForceUploadRequest(cursor.getInt(7) == 1 ? true : false);
                    data.setForceDelete(cursor.getInt(8) == 1 ? true : false);
                    data.setRevertJson(cursor.getString(14));
                    data.setInterrupted(true);
                    data.setRequestId(cursor.getString(16));

                    InkLog.i(TAG, "Got processed data from DB : ProcessedData ID : " + data.getUniqueId());
                    processedDataList.add(data);
                } while (cursor.moveToNext());
            }

            InkSpaceDBHelper.closeCursor(cursor);
        }
        catch(CloudError error) {
            InkLog.printStackTrace(error);
        }
        return processedDataList;
    }

    /**
     * Builds the request for one document: it rejects conflicted or incomplete documents, removes
     * queued duplicates and chooses the action. It then writes the document JSON with its edited
     * pages, clears the document flags while recording them for revert, and zips the gathered
     * files. It returns null when nothing should be sent or any step throws.
     */
    private ProcessedData generateDocumentSyncJson(SyncItem item) {
        ProcessedData data  = new ProcessedData();
        JSONObject object   = new JSONObject();
        ArrayList<PageEntity> pageList;

        try {
            boolean isDocumentNew                = false;
            boolean isProperEntryForUpload       = false;
            boolean isDocumentPropertyEdited     = false;
            boolean isDocumentChildEdited        = false;
            boolean isDocumentEdited             = false;
            boolean isFileUpdated                = false;
            boolean isForceUpload                = false;
            boolean isCopy                       = false;

            DocumentEntity documentEntity = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getDocumentEdited(item.localId);

            // Check if this is a resolve conflict request or normal request
            if(!item.isResolveConflict) {
                // A conflicted document is sent only as a resolve-conflict request or when it
                // carries the force-delete flag; otherwise nothing is uploaded.
                boolean isDocumentConflicted = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isDocumentConflicted(documentEntity.getLocalId());
                if(isDocumentConflicted && documentEntity.getForceDeleteStatus() == 0) {// Simply return null. Not to upload in this case.
                    InkLog.e(TAG, "Document is in conflicted state. Can't perform this action, because this is not a resolve conflict request.");
                    return null;
                }
            }

            // Remove queued duplicates of this document
            removeNextOccurrences(documentEntity.getLocalId(), SYNC_TYPE.DOCUMENT, item.timeStamp);

            // Force upload and copy requests send all pages, other requests only the edited ones
            boolean isOverWrite     =  documentEntity.getDocumentConflictStatus() == 1;
            isForceUpload           =  documentEntity.getResolveConflict() == 1;
            isCopy                  =  documentEntity.getResolveConflict() == 2;
            if(isForceUpload || isCopy) {
                pageList = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAllPageList(documentEntity.getLocalId());
            }
            else {
                pageList = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPagesEdited(documentEntity.getLocalId());
            }

            // A server id of -1 means the document has never been uploaded, so it is created
            // rather than edited.
            isDocumentNew = documentEntity.getServerId() ==  -1;

            isDocumentEdited = documentEntity.getEditStatus() != 0;
            isDocumentChildEdited = documentEntity.getDocumentChildEditStatus() != 0;
            isDocumentPropertyEdited = documentEntity.getDocumentPropertyEditStatus() != 0;
            // Kept only to be recorded in the revert list; updateDocumentSyncJson reads the
            // entity's own file flag.
            isFileUpdated = documentEntity.getFileUpdatedStatus() == 1;

            // A document with no name never passes the check below, whatever its action.
            if(documentEntity.getDocumentName() != null && documentEntity.getDocumentName().length() != 0) {
                isProperEntryForUpload = true;
            }

            if(isDocumentNew) {
                // A document deleted before it was ever uploaded has nothing on the server, so no
                // request is made.
                if(documentEntity.getDeleteStatus() == 1) {// Never uploaded, so nothing to delete on the server
                    return null;
                }

                data.setAPIAction(ProcessedData.API_ACTION.CREATE);

                // A new document must have content to be uploaded: type 0 needs at least one page,
                // type 1 needs elements on its first page, and type 2 needs a content file path.
                // For type 1 an empty page list makes get(0) throw, and the outer catch returns
                // null.
                if(documentEntity.getDocumentType() == 0) {
                    isProperEntryForUpload = isProperEntryForUpload && pageList.size() != 0;
                }
                else if(documentEntity.getDocumentType() == 1) {
                    PageEntity page = pageList.get(0);
                    int elementCount = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getElementsCount(page.getDocumentId(), page.getLocalId());

                    isProperEntryForUpload = isProperEntryForUpload && elementCount != 0;
                }
                else if(documentEntity.getDocumentType() == 2) {
                    boolean isContentFileAvailable = documentEntity.getFilePath() != null && documentEntity.getFilePath().length() != 0;
                    isProperEntryForUpload         = isProperEntryForUpload && isContentFileAvailable;
                }
            }
            else {
                // The base version and last sync date come from the DAO rather than the entity and
                // are sent so the server can check the edit against its copy.
                long     documentLastSyncDate = DocumentDao.getInstance(mContext).getLastSyncDateOfDocument(documentEntity.getLocalId());
                int      baseDocVersion       = DocumentDao.getInstance(mContext).getBaseVersionOfDocument(documentEntity.getLocalId());

                // A delete sends only the server id and returns before the name and edit checks,
                // so an unnamed deleted document can still be removed.
                if(documentEntity.getDeleteStatus() == 1) {
                    data.setAPIAction(ProcessedData.API_ACTION.DELETE);

                    object.put("id", documentEntity.getServerId());
                    data.setDocumentId(documentEntity.getLocalId());
                    data.setType(item.type);
                    data.setVersion(baseDocVersion);
                    data.setLastSyncDate(documentLastSyncDate);
                    data.setProcessedJson(object);
                    data.setRetryRequest(item.retry);
                    data.setInterrupted(item.interrupted);

                    if(documentEntity.getForceDeleteStatus() == 1) {
                        data.setForceDelete(true);
                    }
                    else {
                        data.setForceDelete(false);
                    }

                    return data;
                }

                // Copies become SAVE_AS_NEW without a last sync date. Plain edits proceed only
                // when the document is not in overwrite conflict or the upload is forced. A plain
                // edit of a conflicted document returns null.
                if (isCopy) {
                    data.setAPIAction(ProcessedData.API_ACTION.SAVE_AS_NEW);
                }
                else {
                    if(isForceUpload || !isOverWrite) {
                        data.setAPIAction(ProcessedData.API_ACTION.EDIT);
                        data.setLastSyncDate(documentLastSyncDate);
                    }
                    else {
                        InkLog.w(TAG, "Upload Failed-Document is in conflicted state!!!");
                        return null;
                    }
                }

                // A forced upload treats every part as edited, so the full name, properties and
                // all pages are sent.
                if (isForceUpload) {
                    isDocumentEdited         =  true;
                    isDocumentPropertyEdited =  true;
                    isDocumentChildEdited    =  true;
                }
                else {
                    isDocumentEdited         =  documentEntity.getEditStatus() != 0;
                    isDocumentPropertyEdited =  documentEntity.getDocumentPropertyEditStatus() != 0;
                    isDocumentChildEdited    =  documentEntity.getDocumentChildEditStatus() != 0;
                }

                object.put("document_id", documentEntity.getServerId());
                object.put("version", baseDocVersion);
                // Document action is 1 when the document itself or its properties changed and 0
                // otherwise; child_action tells whether pages follow. New documents get neither
                // these keys nor a document_id.
                object.put("action", (isDocumentEdited || isDocumentPropertyEdited) ? 1 : 0);
                object.put("child_action", isDocumentChildEdited ? 1 : 0);
            }

            if(!isProperEntryForUpload) {
                InkLog.e(TAG, "Failed to pass required criteria to sync [DOCUMENT #] " + item);
                return null;
            }

            // Copies and forced uploads go ahead even with no edit flags set; otherwise a document
            // with nothing edited yields null.
            if(isDocumentEdited || isDocumentPropertyEdited || isDocumentChildEdited || isForceUpload || isCopy) {
                data.setDocumentId(documentEntity.getLocalId());
                data.setType(item.type);
                data.setRetryRequest(item.retry);
                data.setInterrupted(item.interrupted);
                data.setForceUploadRequest(isForceUpload);

                // Adds name, type, content and preview files and properties to the same JSON
                // object, depending on the entity flags.
                JSONObject json = updateDocumentSyncJson(object, documentEntity, data);

                // Flags are cleared before the upload is sent; each cleared flag is recorded so a
                // failed upload can set it back to 1.
                ContentValues values = new ContentValues();
                if (isDocumentEdited) {
                    values.put("sync_status", InkSpaceFileManager.SyncStatus.SYNCING.ordinal());
                    values.put("edit_status", (short)0);
                    values.put("file_updated_status", (short)0);
                }

                if (isDocumentPropertyEdited) {
                    values.put("sync_status", InkSpaceFileManager.SyncStatus.SYNCING.ordinal());
                    values.put("document_property_edit_status", (short)0);
                }

                if (isDocumentChildEdited) {
                    values.put("sync_status", InkSpaceFileManager.SyncStatus.SYNCING.ordinal());

                    // Pages are sent only for document types 0 and 1
                    int documentType = documentEntity.getDocumentType();
                    // Only document types 0 and 1 carry pages; for type 2 the child flag is left
                    // as it is.
                    if (documentType == 0 || documentType == 1) {
                        // For type 1 the preview of the first page is also sent as the document
                        // preview.
                        if (documentType == 1) {
                            // Get first page preview image. This is document preview image
                            PageEntity page = pageList.get(0);

                            String filePath = page.getPreviewImagePath();
                            if (filePath != null && !filePath.equalsIgnoreCase("")) {
                                File previewImageFile = new File(filePath);
                                if (previewImageFile.exists()) {
                                    data.addFile(previewImageFile);
                                    json.put("preview_file",  previewImageFile.getName());
                                }
                            }
                        }

                        JSONArray pageArray = new JSONArray();
                        for (PageEntity page : pageList) {
                            // Each page call also clears that page's flags and may return null for
                            // a conflicted page, which is then left out.
                            JSONObject pageObject = generatePageSyncJson(data, page, item.isResolveConflict);
                            if (pageObject != null) {
                                pageArray.put(pageObject);
                            }
                        }

                        // "pages" is sent whenever the page list is non-empty, even if every page
                        // was skipped and the array is empty.
                        if (pageList.size() > 0) {
                            json.put("pages", pageArray);
                        }

                        // The child flag is cleared only when no edited child remains. A
                        // conflicted page skipped above keeps its flags, so the document stays
                        // marked.
                        if(DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getEditedChildCount(documentEntity.getLocalId()) == 0) {
                            values.put("document_child_edit_status", (short) 0);
                        }
                    }
                }

                if(values.size() > 0) {
                    InkSpaceDBHelper mDBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    // The flag update holds the shared edit lock so it cannot interleave with
                    // response parsing.
                    synchronized (GLOBAL_EDIT_LOCK) {
                        if (mDBHelper.initDB()) {
                            DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateDocument(mDBHelper, documentEntity.getLocalId(), values);
                        }
                    }

                    // Records exactly which document flags were just cleared; file_updated_status
                    // was cleared together with edit_status.
                    addToRevertEditStatusList(SYNC_TYPE.DOCUMENT, documentEntity.getLocalId(), isDocumentEdited, isDocumentPropertyEdited, isDocumentChildEdited, isFileUpdated);
                }

                data.setProcessedJson(json);
                // The zip is built last, after the document, page and element steps have added all
                // their files.
                data.createZipFile();
            }
            else
                data = null;
        }
        catch (Exception e) {
            data = null;
            InkLog.printStackTrace(e);
        }

        return data;
    }

    /**
     * Builds the request for a single element, wrapped in its page and document JSON. It has no
     * conflict check and sets no document sync status. It returns null when the document has no
     * name or any step throws.
     */
    private ProcessedData generateElementSyncJson(SyncItem item) {
        ProcessedData data = null;

        try {
            data = new ProcessedData();
            JSONObject object = new JSONObject();

            ElementEntity elementEntity = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getElementEdited(item.localId);

            // Remove queued duplicates of this element
            removeNextOccurrences(elementEntity.getLocalId(), SYNC_TYPE.ELEMENT, item.timeStamp);

            PageEntity pageEntity = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPageEdited(elementEntity.getPageId());

            DocumentEntity documentEntity = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getDocumentEdited(pageEntity.getDocumentId());

            boolean isDocumentNew               = false;
            boolean isDocumentEdited            = false;
            boolean isPageNew                   = false;
            boolean isProperEntryForUpload      = false;
            boolean isForceUpload               = false;

            isDocumentNew    = documentEntity.getServerId() == -1;
            isPageNew        = pageEntity.getServerId() == -1;
            isForceUpload    = documentEntity.getResolveConflict() == 1;

            if(documentEntity.getDocumentName() != null && documentEntity.getDocumentName().length() != 0) {
                isProperEntryForUpload = true;
            }

            // A new document is created together with this page and element and gets no
            // document_id; otherwise the document is edited using the entity's own version.
            if(isDocumentNew) {
                data.setAPIAction(ProcessedData.API_ACTION.CREATE);
            }
            else {
                data.setAPIAction(ProcessedData.API_ACTION.EDIT);

                isDocumentEdited = documentEntity.getEditStatus() != 0;
                boolean isDocumentPropertyEdited = documentEntity.getDocumentPropertyEditStatus() != 0;

                object.put("document_id", documentEntity.getServerId());
                object.put("version", documentEntity.getVersion());
                object.put("action", (isDocumentEdited || isDocumentPropertyEdited) ? 1 : 0);
                // child_action is always 1 because this request always carries one element.
                object.put("child_action", 1);
            }

            if(!isProperEntryForUpload) {
                InkLog.e(TAG, "Failed to pass required criteria to sync [ELEMENT #] " + item);
                return null;
            }

            JSONObject documentObject       = updateDocumentSyncJson(object, documentEntity, data);

            JSONObject pageObject   = new JSONObject();
            // A page without a server id is inserted, any other page is edited; page_id is still
            // sent, as -1 for a new page.
            if(isPageNew) {
                pageObject.put("action",UploadSyncManager.ACTION_INSERT);
            }
            else {
                pageObject.put("action",UploadSyncManager.ACTION_EDIT);
            }

            pageObject.put("temp_id", pageEntity.getLocalId());
            pageObject.put("child_action", 1);
            pageObject.put("page_id", pageEntity.getServerId());
            pageObject.put("version", pageEntity.getVersion());
            pageObject.put("page_index", pageEntity.getPageIndex());

            JSONArray array             = new JSONArray();
            // This call also clears the element's edit and file flags and adds its content file to
            // data.
            JSONObject elementObject    = generateElementSyncJson(data, elementEntity);
            if (elementObject != null) {
                array.put(elementObject);
            }

            pageObject.put("elements", array);

            JSONArray pageArray = new JSONArray();
            pageArray.put(pageObject);

            // The page array holds just this one page.
            documentObject.put("pages", pageArray);

            data.setDocumentId(documentEntity.getLocalId());
            data.setPageId(pageEntity.getLocalId());
            data.setElementId(elementEntity.getLocalId());
            data.setType(item.type);
            data.setProcessedJson(documentObject);
            // Zipped after the element's file was added, so the zip holds at most the document
            // files and this element's file.
            data.createZipFile();
            data.setRetryRequest(item.retry);
            data.setInterrupted(item.interrupted);
            data.setForceUploadRequest(isForceUpload);
        }
        catch (Exception e) {
            data = null;
            InkLog.printStackTrace(e);
        }

        return data;
    }

    /**
     * Builds the request for one page and its changed elements, wrapped in document JSON. It marks
     * the document as syncing and returns null when the page or document is conflicted outside
     * conflict resolution, the document has no name, or any step throws.
     */
    private ProcessedData generatePageSyncJson(SyncItem item) {
        ProcessedData data = null;

        try {
            data = new ProcessedData();
            JSONObject object = new JSONObject();

            PageEntity pageEntity = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPageEdited(item.localId);

            // We don't allow normal edit if page is conflicted
            if(!item.isResolveConflict && PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isPageConflicted(pageEntity.getLocalId())) {
                InkLog.e(TAG, "Page is in conflicted state. Can't perform this action, because this is not a resolve conflict request.");
                return null;
            }

            DocumentEntity documentEntity = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getDocumentEdited(pageEntity.getDocumentId());

            // We don't allow normal edit if document is conflicted
            if(!item.isResolveConflict && DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isDocumentConflicted(documentEntity.getLocalId())) {
                InkLog.e(TAG, "Document is in conflicted state. Can't perform this action, because this is not a resolve conflict request.");
                return null;
            }

            // Remove queued duplicates of this page
            removeNextOccurrences(pageEntity.getLocalId(), SYNC_TYPE.PAGE, item.timeStamp);

            boolean isDocumentNew               = false;
            boolean isProperEntryForUpload      = false;
            boolean isForceUpload               = false;
            boolean isCopy                      = false;

            isDocumentNew    = documentEntity.getServerId() == -1;
            // The page's own resolve-conflict value decides force and copy here, not the
            // document's.
            isForceUpload    = pageEntity.getResolveConflict() == 1;
            isCopy           = pageEntity.getResolveConflict() == 2;

            if(documentEntity.getDocumentName() != null && documentEntity.getDocumentName().length() != 0) {
                isProperEntryForUpload = true;
            }

            // The whole build runs only for a named document; otherwise the check below logs and
            // returns null.
            if(isProperEntryForUpload) {
                if(isDocumentNew) {
                    data.setAPIAction(ProcessedData.API_ACTION.CREATE);
                }
                else {
                    long     documentLastSyncDate = DocumentDao.getInstance(mContext).getLastSyncDateOfDocument(documentEntity.getLocalId());
                    int      baseDocVersion       = DocumentDao.getInstance(mContext).getBaseVersionOfDocument(documentEntity.getLocalId());

                    if (isCopy) {
                        data.setAPIAction(ProcessedData.API_ACTION.SAVE_AS_NEW);

                        // For copy request, add page_copy and page type flag
                        object.put("page_copy",1);

                        // Maps document type 0, 1 and 2 to page type 1, 2 and 3; any other type
                        // sends 0.
                        int pageType = 0;
                        if(documentEntity.getDocumentType() == 0) {
                            pageType = 1;
                        }
                        else if(documentEntity.getDocumentType() == 1) {
                            pageType = 2;
                        }
                        else if(documentEntity.getDocumentType() == 2) {
                            pageType = 3;
                        }

                        object.put("type", pageType);
                    }
                    else {
                        data.setAPIAction(ProcessedData.API_ACTION.EDIT);
                    }

                    // Copies and edits both carry the last sync date here, unlike the document
                    // path.
                    data.setLastSyncDate(documentLastSyncDate);
                    object.put("document_id", documentEntity.getServerId());
                    object.put("version", baseDocVersion);
                    // The document itself is unchanged (action 0) and only its children are sent
                    // (child_action 1).
                    object.put("action", 0);
                    object.put("child_action", 1);

                    if (isForceUpload) {
                        // Sent as the integer 1, while updateDocumentSyncJson sends the string
                        // "1".
                        object.put("force_update", 1);
                    }
                }

                JSONArray pageArray = new JSONArray();
                JSONObject pageObject = generatePageSyncJson(data, pageEntity, item.isResolveConflict);
                if (pageObject != null) {
                    pageArray.put(pageObject);
                }
                object.put("pages", pageArray);

                ContentValues values = new ContentValues();

                values.put("sync_status", InkSpaceFileManager.SyncStatus.SYNCING.ordinal());

                // The document child flag is cleared only when no edited child of the document
                // remains.
                if(DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getEditedChildCount(documentEntity.getLocalId()) == 0) {
                    values.put("document_child_edit_status", (short) 0);
                }

                InkSpaceDBHelper mDBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                if (mDBHelper.initDB()) {
                    DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateDocument(mDBHelper, documentEntity.getLocalId(), values);
                }

                isProperEntryForUpload = true;
                // Always recorded as a cleared child flag, so a revert sets
                // document_child_edit_status to 1 even if it was not cleared above.
                addToRevertEditStatusList(SYNC_TYPE.DOCUMENT, documentEntity.getLocalId(), false, false, true,false);

                data.setDocumentId(documentEntity.getLocalId());
                data.setPageId(pageEntity.getLocalId());
                data.setType(item.type);
                data.setProcessedJson(object);
                data.createZipFile();
                data.setRetryRequest(item.retry);
                data.setInterrupted(item.interrupted);
                data.setForceUploadRequest(isForceUpload);
            }

            if(!isProperEntryForUpload) {
                InkLog.e(TAG, "Failed to pass required criteria to sync [PAGE #] " + item);
                return null;
            }
        }
        catch (Exception e) {
            data = null;
            InkLog.printStackTrace(e);
        }

        return data;
    }

	public static boolean isVersionUpdateRequired() {
		return versionUpdateRequired;
	}

    /**
     * Returns the first saved request with this request id, built the same way as in
     * fetchProcessedDataListFromDB, or null when there is no such row or a CloudError occurs.
     */
    private ProcessedData getProcessDataFromRequestId(String requestId) {
        ProcessedData data              = null;
        SQLiteDatabase db               = null;
        Cursor cursor                   = null;
        try {
            InkSpaceDBHelper cdbh = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            db = cdbh.getDB();

            String whereClause = "request_id = ?";
            String[] whereArgs = {requestId};
            cursor = db.query("processed_data", null, whereClause, whereArgs, null, null, null);
            if (cursor.moveToFirst()) {
                data = new ProcessedData();
                data.setUniqueId(cursor.getInt(0));
                data.setDocumentId(cursor.getInt(1));
                data.setAPIAction(ProcessedData.API_ACTION.values()[cursor.getInt(2)]);
                data.setPageId(cursor.getInt(3));
                data.setElementId(cursor.getInt(4));
                data.setType(SYNC_TYPE.values()[cursor.getInt(5)]);
                data.setRetryRequest(cursor.getInt(6) == 1 ? true : false);
                data.setForceUploadRequest(cursor.getInt(7) == 1 ? true : false);
                data.setForceDelete(cursor.getInt(8) == 1 ? true : false);
                data.setRevertJson(cursor.getString(14));
                data.setInterrupted(true);
                data.setRequestId(cursor.getString(16));

                InkLog.i(TAG, "Got processed data from DB : ProcessedData ID : " + data.getUniqueId());
            }

            InkSpaceDBHelper.closeCursor(cursor);
        }
        catch(CloudError error) {
            InkLog.printStackTrace(error);
        }
        return data;
    }

	/**
	 * Removes every queued entry for the same local id and type whose timestamp differs from the
	 * given one, and deletes its saved row if it has one. Resolve-conflict entries are kept. For
	 * example, with the queue [DOC 5 at 100, PAGE 9 at 150, DOC 5 at 200], processing the head at
	 * time 100 removes the entry at 200. Nested page and element calls pass the head's timestamp,
	 * so every queued entry for that page or element is removed.
	 */
	private synchronized boolean removeNextOccurrences(int localId, SYNC_TYPE type, long timeStamp) {
        boolean removed = false;

        for(Iterator<SyncItem> iterator = syncItemQueue.iterator(); iterator.hasNext(); ) {
            SyncItem item = iterator.next();

            if(item.isResolveConflict) { // We don't remove the duplicate entry for resolve conflict
                continue;
            }

            if(item.localId == localId && item.type == type && item.timeStamp != timeStamp) {
                InkLog.w(TAG, "REMOVING DUPLICATE ENTRIES OF PROCESSING ITEM @"+item.localId+" ["+item.type.name()+"]");
                iterator.remove();

                if(item.uniqueId != DEFAULT_PROCESS_ID) {
                    InkSpaceDBHelper mDBHelper = InkSpaceDBHelper.getInstance(mContext);
                    if (mDBHelper.initDB()) {
                        deleteProcessedDataEntryByID(mDBHelper, item.uniqueId);
                    }
                }
                removed = true;
            }
        }

        return removed;
    }

	public static synchronized void resetVersionUpdateRequired() {
		versionUpdateRequired = false;
	}

	public static synchronized void setVersionUpdateRequired(boolean versionRequired) {
		versionUpdateRequired = versionRequired;
	}
	
	/**
	 * Runs on the uploader thread and handles one head item per pass until the queue is empty.
	 * Each pass stops and clears the in-memory queue when offline or when a version update is
	 * required; saved processed_data rows stay for later replay.
	 */
	private void startSync() {
        InkLog.e(TAG, "Starting THREAD for upload sync");

        // A step is already running, so this thread leaves the queue to it.
        if (currentSyncItem != null) {
            // Sync in progress. So return
            return;
        }

        while(syncItemQueue.size() != 0) {
            if (!Utilities.isOnline()) {
                clearUploadQueue();
                InkLog.w(TAG, "No Network! Clearing Queue.");
                return;
            }

            if (isVersionUpdateRequired()) {
                clearUploadQueue();
                InkLog.w(TAG, "SDK version outdated! Clearing Queue.");
                return;
            }

            InkLog.i(TAG, "Sync Lock : Waiting for Upload Sync");
            // Each step holds the global sync lock, so other holders of the lock wait for a whole
            // step to finish.
            synchronized (GLOBAL_SYNC_LOCK) {
                InkLog.i(TAG, "Sync Lock : Processing Upload Sync");
                sync();
            }

            try {
                // A short pause between steps; if the thread has been interrupted, sleep throws,
                // which is logged, and the loop goes on.
                Thread.sleep(1);
            }
            catch (Exception e) {
                InkLog.printStackTrace(e);
            }
        }

        InkLog.e(TAG, "Processed all queued items");
	}

	/**
	 * Sends one prepared request and returns success with an optional error. Deletes go straight
	 * to the delete call. Requests with files first pass quota and size checks and, above the
	 * chunk threshold, a resumable chunk upload. The main call is then made, or skipped with the
	 * check's error, and the response is parsed under the edit lock. An interrupted thread returns
	 * failure with no error and parses nothing.
	 */
	private UploadResult sync(ProcessedData processedData) {
        boolean success             = false;
        CloudError error            = null;
        AsyncResult result          = null;
        boolean isNetworkProceed   = true;

        InkLog.i(TAG, "Retry Count : " + retryCount);
        InkLog.i(TAG, "Revert Edit Status JSON : " + mRevertEditStatusJson);
        InkLog.i(TAG, "Upload Sync JSON : " + processedData.getJson());
        InkLog.i(TAG, "Processed Files #" + processedData.getFiles().size());

        // If it is for delete action
        if(processedData.getAPIAction() == ProcessedData.API_ACTION.DELETE) {
            try {
                JSONObject object = new JSONObject(processedData.getJson());
                // A missing id becomes -1.
                long serverDocumentId = object.optLong("id", -1);
                int localDocumentId = processedData.getDocumentId();

                NotificationManager.getInstance().sendDocumentDeleteStartedNotification(localDocumentId);
                result = RequestManager.deleteDocument(serverDocumentId, processedData.getVersion(), processedData.isForceDelete());

                // After logout interrupts the thread the result is discarded, so no local state is
                // changed for this delete.
                if(Thread.currentThread() != null && Thread.currentThread().isInterrupted()) {
                    return new UploadResult(false, null);
                }

                synchronized (GLOBAL_EDIT_LOCK) {
                    success = ParseUploadSyncResponse.deleteDocument(serverDocumentId, localDocumentId, result.getResponseCode(),result.getData());
                }

                if(!success) {
                    // Builds the error from the server response code and body.
                    error = Utilities.generateCloudError(result.getResponseCode(), result.getData());
                }

                return new UploadResult(success, error);
            }
            catch (JSONException jsonException) {
                // Unparseable JSON fails the delete without calling the server.
                return new UploadResult(false, null);
            }
        }

        if(!processedData.isRetryRequest) {// Send started notification only for normal requests
            NotificationManager.getInstance().sendDocumentUploadStartedNotification(processedData.getDocumentId());
        }
        else {
            InkLog.d(TAG, "A retry request-Not sending upload start notification !!!");
        }

        // Invalid request check
        if(processedData.getFiles().size() > 0) {
            result = RequestManager.getUploadConfiguration();
            if(result.getResponseCode() == 200) {
                try {
                    JSONObject object = new JSONObject(result.getData());

                    long quota_available = object.getLong("quota_available");
                    long max_file_size = object.getLong("max_file_size");
                    long chunk_size = object.getLong("chunk_size");
                    long chunk_threshold = object.getLong("chunk_threshold");

                    // Quota is checked against the zip size. A null zip throws here, which the
                    // catch below turns into UNEXPECTED_ERROR.
                    if(processedData.zipFile.length() <= quota_available) {
                        boolean isFileSizeOkay = true;
                        // Each file is checked on its own; the first oversized file stops the loop
                        // and blocks the upload.
                        for (File file : processedData.getFiles()) {
                            if(file.length() > max_file_size) {
                                isFileSizeOkay = false;
                                isNetworkProceed = false;
                                error = CloudError.FILE_SIZE_EXCEEDS_LIMIT;
                                InkLog.w(TAG, "File Size Exceeds the maximum size limit #fileSize @" + file.length() + " #SizeLimit @" + max_file_size);
                                break;
                            }
                        }

                        if(isFileSizeOkay) {
                            // Sizes are logged in whole megabytes by integer division, so
                            // 5,767,168 bytes logs as 5MB.
                            InkLog.d(TAG, "Zip File Size = " + (processedData.zipFile.length()/(1024 * 1024)) + "MB");
                            InkLog.d(TAG, "Chunk Threshold = " + (chunk_threshold/(1024 * 1024)) + "MB");
                            InkLog.d(TAG, "Maximum Chunk Size = " + (chunk_size/(1024 * 1024)) + "MB");
                            isNetworkProceed = true;

                            // Only zips larger than the threshold are chunked; smaller ones are
                            // sent whole with the main upload call.
                            if (processedData.zipFile.length() > chunk_threshold) {
                                CloudBasePreference.setSharedPreference(CloudInkSpace.getCloudInkSpaceContext());

                                // Preferences hold the document id, server upload id and byte
                                // offset of the last chunk upload, so it can resume across runs.
                                int mUploadChunkDocumentId = CloudBasePreference.getIntPreference("pref_chunk_document_id");
                                String mUploadChunkId = CloudBasePreference.getPreference("pref_chunk_upload_id");
                                long mUploadChunkOffSet = CloudBasePreference.getLongPreference("pref_chunk_off_set");

                                processedData.setUploadingZipFile();

                                // For the same document, a new zip identical to uploading.zip is
                                // deleted so the stored upload resumes at its offset. Otherwise
                                // the server upload is aborted, the stored id and offset are
                                // dropped and the old uploading.zip is deleted.
                                if (mUploadChunkDocumentId == processedData.getDocumentId()) {
                                    // Compare both zip files
                                    boolean isZipFilesSame = compareFiles(processedData.getZipFile(), processedData.getUploadingZipFile());
                                    if (isZipFilesSame) {
                                        InkLog.d(TAG, "Chunk Upload-Zip files are same !!");
                                        processedData.getZipFile().delete();
                                    } else {
                                        InkLog.d(TAG, "Chunk Upload-Zip files are not same !!");
                                        // An empty stored id means no server-side upload was
                                        // started, so there is nothing to abort.
                                        if (!mUploadChunkId.isEmpty()) {//The chunk upload is already running in the server side so abort the record
                                            try {
                                                InkLog.w(TAG, "Aborting previous chunk upload !!!");
                                                RequestManager.abortChunkUpload(mUploadChunkId);
                                            }
                                            catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }

                                        CloudBasePreference.removePreference("pref_chunk_upload_id");
                                        CloudBasePreference.removePreference("pref_chunk_off_set");
                                        processedData.getUploadingZipFile().delete();
                                        mUploadChunkId = "";
                                        mUploadChunkOffSet = 0;
                                    }
                                } else {// Another document's chunk upload is stored, so abort it
                                    if (!mUploadChunkId.isEmpty()) {//The chunk upload is already running in the server side so abort the record
                                        try {
                                            InkLog.w(TAG, "Aborting previous chunk upload !!!");
                                            RequestManager.abortChunkUpload(mUploadChunkId);
                                        }
                                        catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                                    CloudBasePreference.removePreference("pref_chunk_upload_id");
                                    CloudBasePreference.removePreference("pref_chunk_off_set");
                                    CloudBasePreference.setPreference("pref_chunk_document_id", processedData.getDocumentId());
                                    mUploadChunkId = "";
                                    mUploadChunkOffSet = 0;
                                }

                                // A fresh upload starts from offset 0, so the new zip is moved to
                                // uploading.zip first.
                                if (mUploadChunkOffSet == 0) {//rename upload file
                                    processedData.renameUploadZipFile();
                                }

                                // An offset equal to the file length means every chunk was sent
                                // earlier; for example, an offset of 10,485,760 on a
                                // 10,485,760-byte file reuses the stored upload id without sending
                                // anything.
                                if (processedData.uploadingZipFile.length() == mUploadChunkOffSet) {//All chunks are already uploaded
                                    processedData.setUploadId(mUploadChunkId);
                                } else {
                                    // Passes the file, stored upload id, offset and chunk size; a
                                    // non-200 result blocks the main upload.
                                    AsyncResult chunkResult = RequestManager.uploadChunkContent(processedData.uploadingZipFile, mUploadChunkId, mUploadChunkOffSet, chunk_size);
                                    if (chunkResult.getResponseCode() != 200) {
                                        error = Utilities.generateCloudError(chunkResult.getResponseCode(), chunkResult.getData());

                                        // For these three codes the flags cleared for this request
                                        // are set back to 1 at once; sync() also keeps the saved
                                        // row for them.
                                        if (error.getErrorCode() == 604 || error.getErrorCode() == 503 || error.getErrorCode() == 601) {
                                            revertEditStatusOfDocument();
                                        }

                                        isNetworkProceed = false;
                                    } else {
                                        object = new JSONObject(chunkResult.getData());
                                        // The returned upload id is sent with the main upload call
                                        // below.
                                        processedData.setUploadId(object.getString("upload_id"));
                                    }
                                }
                            }
                        }
                    }
                    else {
                        isNetworkProceed = false;
                        error = CloudError.USER_QUOTA_EXCEEDS;
                        InkLog.w(TAG, "User quota exceeds the storage limit #fileSize @" + processedData.zipFile.length() + " #SizeLimit @" + quota_available);
                    }
                }
                catch (Exception e) {
                    error = CloudError.UNEXPECTED_ERROR;
                    isNetworkProceed = false;
                }
            }
            else {
                isNetworkProceed = false;
                error = Utilities.generateCloudError(result.getResponseCode(), result.getData());

                if(error.getErrorCode() == 604 || error.getErrorCode() == 503 || error.getErrorCode() == 601) {
                    revertEditStatusOfDocument();
                }
            }
        }

        // Simply proceed the network call.
        if(isNetworkProceed) {
            // The pending marker is written before the call, so if the response is never processed
            // the next sync() can ask the server about this request id.
            MiscDao.getInstance().insertToPendingRequests(processedData.requestId, null, System.currentTimeMillis(), null);

            InkLog.d(TAG, "Uploading document..... ");
            if(processedData.getAPIAction() == ProcessedData.API_ACTION.SAVE_AS_NEW) {
                // Copies go to the copy call; every other action uses the upload call, which is
                // told whether this is a create.
                result = RequestManager.copyDocument(processedData.getJson(), processedData.getZipFile(), processedData.getLastSyncDate(), processedData.getUploadId(), processedData.getRequestId());
            }
            else {
                result = RequestManager.uploadDocumentContent(processedData.getJson(), processedData.getZipFile(), (processedData.getAPIAction() == ProcessedData.API_ACTION.CREATE), processedData.getLastSyncDate(), processedData.getUploadId(), processedData.getRequestId());
            }
        }
        else {
            // When a local check failed, the configuration result carries the local error code, so
            // the parser below sees a failure instead of the configuration's 200.
            result.setResponseCode(error.getErrorCode());
        }

        // An interrupted thread leaves the response unparsed and the flags as cleared.
        if(Thread.currentThread() != null && Thread.currentThread().isInterrupted()) {
            return new UploadResult(false, null);
        }

        // The response is parsed with the current revert list, so a failed upload can restore
        // exactly the flags cleared for it.
        synchronized (GLOBAL_EDIT_LOCK) {
            try {
                ParseUploadSyncResponse.processDocumentUploadResponse(processedData, result.getResponseCode(), result.getData(), mRevertEditStatusJson.toString(), error);
                ParseDownloadSyncResponse.processTemporaryDownloadedDocument(processedData.getDocumentId());
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
		// Only a 200 response counts as success.
		if (result.getResponseCode() == 200) {
			success = true;
		}

        // A failure with no earlier error gets one built from the response.
        if(!success && error == null) {
            error = Utilities.generateCloudError(result.getResponseCode(), result.getData());
        }

        return new UploadResult(success, error);
    }

    /**
     * Runs on the main thread when the debounce message fires. It queues the last requested
     * document and then every document the DAO reports as needing sync; copies of the same
     * document are later dropped by removeNextOccurrences.
     */
    private void syncDocumentBatch(int documentId) {
        try {
            InkLog.i(TAG, "Processing batch upload");
            syncDocument(DEFAULT_PROCESS_ID, documentId, false, false, false, false, false);
            addPendingDocumentsToSyncQueue();
        }
        catch (CloudError ce) {
            InkLog.printStackTrace(ce);
        }
    }

    /**
     * Adds document fields to json. Name, mapped type, preview status and files are added when
     * edit status is exactly 1 or the upload is forced. Properties are added when the property
     * flag is 1 or forced, and force_update is added for forced uploads. It returns the same
     * object.
     */
    private JSONObject updateDocumentSyncJson(JSONObject json, DocumentEntity documentEntity, ProcessedData data) throws Exception {
        if(documentEntity.getEditStatus() == 1 || data.isForceUploadRequest()) {
            json.put("name", documentEntity.getDocumentName());

            int type = 0;
            // Maps document type 0, 1 and 2 to 1, 2 and 3; for example a type 1 document is sent
            // as type 2, and any other type as 0.
            if (documentEntity.getDocumentType() == 0) {
                type = 1;
            }
            else if (documentEntity.getDocumentType() == 1) {
                type = 2;
            }
            else if (documentEntity.getDocumentType() == 2) {
                type = 3;
            }

            json.put("type", type);
            json.put("preview_image_status", documentEntity.getPreviewImageStatus());

            // The content file is sent only when the file-updated flag is set and the file exists,
            // so a forced upload without that flag sends no content file.
            if(documentEntity.getFileUpdatedStatus() == 1) {
                String filePath = documentEntity.getFilePath();

                if (filePath != null && !filePath.equalsIgnoreCase("")) {
                    File docContentFile = new File(filePath);
                    if (docContentFile.exists()) {
                        data.addFile(docContentFile);
                        json.put("content_file", docContentFile.getName());
                    }
                }
            }

            String filePath = documentEntity.getPreviewImagePath();

            if (filePath != null && !filePath.equalsIgnoreCase("")) {
                File previewImageFile = new File(filePath);
                if (previewImageFile.exists()) {
                    data.addFile(previewImageFile);
                    json.put("preview_file",  previewImageFile.getName());
                }
            }
        }

        if(documentEntity.getDocumentPropertyEditStatus() == 1 || data.isForceUploadRequest()) {
            List<MetaDataEntity> metaDataList = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getMetaDataList(documentEntity.getLocalId());

            Map<String, String> metaDataMap = new HashMap<String, String>();
            for(MetaDataEntity metaData : metaDataList) {
                // A repeated property name keeps the last value read.
                metaDataMap.put(metaData.getProperty(), metaData.getValue());
            }

            json.put("properties", new JSONObject(metaDataMap));
        }

        if(data.isForceUploadRequest()) {
            json.put("force_update", "1");
        }

        return json;
    }

    /**
     * Queues every deleted document of the current user without saving rows first, so sync()
     * inserts a row for each when it reaches it.
     */
    public void addPendingDeletedDocumentsToSyncQueue() throws CloudError {
        String userId = UserDao.getInstance(mContext).getUserId();

        for (DocumentEntity documentEntity : DocumentDao.getInstance(mContext).getDeletedDocumentList(userId)) {
            syncDocument(documentEntity.getLocalId(), false);
        }

        InkLog.i(TAG, "Added pending delete-sync documents to upload queue");
    }

    /**
     * Queues every document of the current user that the DAO reports as needing sync, bypassing
     * the auto-upload debounce.
     */
    public void addPendingDocumentsToSyncQueue() throws CloudError {
        String userId = UserDao.getInstance(mContext).getUserId();

        for (DocumentEntity documentEntity : DocumentDao.getInstance(mContext).getDocumentsToSync(userId)) {
            syncDocument(documentEntity.getLocalId(), false);
        }

        InkLog.i(TAG, "Added pending sync documents to upload queue");
    }

    /**
     * Inserts a new processed_data row or updates the row with data's unique id, and returns the
     * row id. It returns -1 when the database cannot be opened, the insert fails or an exception
     * occurs. The manager's current revert list is stored with the row, so it matches the request
     * only when called after generation, as sync() does.
     */
    public int addProcessedDataToDB(ProcessedData data, boolean isUpdate) {
        InkSpaceDBHelper mDBHelper = InkSpaceDBHelper.getInstance(mContext);
        boolean status = mDBHelper.initDB();
        long row = -1;

        if (status) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("document_id", data.getDocumentId());
                cv.put("action", data.getAPIAction().ordinal());
                cv.put("page_id", data.getPageId());
                cv.put("element_id", data.getElementId());
                cv.put("sync_type", data.getType().ordinal());

                cv.put("is_retry_request", data.isRetryRequest()? 1: 0);
                cv.put("is_force_upload", data.isForceUploadRequest()? 1: 0);
                cv.put("is_force_delete", data.isForceDelete()? 1: 0);

                cv.put("last_sync_date", data.getLastSyncDate());
                cv.put("version", data.getVersion());

                cv.put("upload_id", data.getUploadId());
                // An empty path is stored when no zip was made.
                cv.put("file_path", data.getZipFile() != null ? data.getZipFile().getAbsolutePath() : "");

                if(mRevertEditStatusJson != null) {
                    cv.put("revert_edit_json", mRevertEditStatusJson.toString());
                }

                cv.put("processed_json", data.getJson());

                cv.put("request_id", data.getRequestId());

                if (!isUpdate) {
                    row = mDBHelper.getDB().insert("processed_data", "", cv);
                    InkLog.e(TAG, "Inserted process data to Table.PROCESSED_DATA @@ID : " + (int)row + " @DOCUMENT_ID : ");
                }
                else {
                    String whereCondition = "id=?";
                    String[] args = {String.valueOf(data.getUniqueId())};
                    mDBHelper.getDB().update("processed_data", cv, whereCondition, args);
                    InkLog.e(TAG, "Updated process data to Table.PROCESSED_DATA @@ID : " + data.getUniqueId());

                    // An update returns the existing id rather than a count of changed rows.
                    row = data.getUniqueId();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return (int)row;
    }

	/**
	 * Empties only the in-memory queue, including a head that sync() may still hold; saved rows
	 * are kept for replay.
	 */
	public void clearUploadQueue() {
		synchronized (this) {
			if(syncItemQueue != null && syncItemQueue.size() > 0) {
				syncItemQueue.clear();
			}
		}
	}

	/**
	* Compares two zip files entry by entry. Returns true if both have the same entries
	* with matching CRCs, false if they differ or the second file does not exist.
	* 
	* @param file1 - The first zip file
	* @param file2 - The saved zip file
	* @return true - If both zip files are same otherwise false
	* @throws Exception - Throws an exception if any problem occurs while opening or reading the zip files
	*/
    @SuppressWarnings("resource")
    public boolean compareFiles(File file1, File file2) throws Exception {
    	try
    	{
	    	// A missing saved file is reported as different without opening either zip.
	    	if(!file2.exists()) {
                InkLog.i(TAG, "Saved zip file not exists !!!!!!!!!");
	    		return false;
	    	}
    	
            ZipFile zipFile1 = null;
            ZipFile zipFile2 = null;

            try {
                zipFile1 = new ZipFile(file1);
                zipFile2 = new ZipFile(file2);

                return compareZipFiles(zipFile1, zipFile2);
            }
            finally {
                if(zipFile1 != null) {
                    zipFile1.close();
                }

                if(zipFile2 != null) {
                    zipFile2.close();
                }
            }
    	}
        catch(Throwable tw) {
    		throw tw;
    	}
    }

    /**
     * Removes every saved request; errors are logged, not thrown.
     */
    public void deleteProcessedDataEntriesFromDB(InkSpaceDBHelper mDBHelper) {
        try {
            mDBHelper.getDB().delete("processed_data", null, null);
            InkLog.e(TAG, "Deleted all entries from Table.PROCESSED_DATA ");
        }
        catch (Exception e) {
            InkLog.printStackTrace(e);
        }
    }

    /**
     * Removes one saved request by id; errors are logged, not thrown.
     */
    public void deleteProcessedDataEntryByID(InkSpaceDBHelper mDBHelper, int id) {
        try {
            mDBHelper.getDB().delete("processed_data", "id = ?", new String[]{String.valueOf(id)});
            InkLog.e(TAG, "Deleted entry from Table.PROCESSED_DATA @ID : " + id);
        }
        catch (Exception e) {
            InkLog.printStackTrace(e);
        }
    }

    /**
     * True when the user is not authenticated or when the space status or user status is anything
     * other than "1". Errors from the DAO are thrown to the caller.
     */
    public boolean isInvalidUserSession() throws CloudError {
        boolean isActiveSpace  = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getInkSpaceStatus().equals(String.valueOf(1));
        boolean isActiveUser   = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserStatus().equals(String.valueOf(1));

        return !UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isUserAuthenticated() || !isActiveSpace || !isActiveUser;
    }

    @Override
    public void onLogoutComplete() {
        InkLog.i(TAG, "On Logout Completed");

        try {
            if (mUploaderThread != null) {
                InkLog.e(TAG, "Interrupting Upload Thread");
                mUploaderThread.interrupt();
            }
        } catch (Exception e) {
            InkLog.printStackTrace(e);
        }

        mSyncManager   = null;
    }

    /**
     * Works through every saved request in one of two modes. With isReverted false it restores
     * edit flags from each row's revert JSON and sets sync_status to NOT_SYNCED online or ERROR
     * offline. With isReverted true it skips the restore and, when online with a valid session,
     * queues each row again as an interrupted item. Any exception ends the loop and is logged.
     */
    public void processAnyPendingUploads(boolean isReverted) {
        try {
            InkLog.i(TAG, "Processing Pending uploads !!!");
            ArrayList<ProcessedData> processPendingList = new ArrayList<ProcessedData>();
            processPendingList.addAll(fetchProcessedDataListFromDB());

            if (processPendingList.size() <= 0) {
                return;
            }

            boolean isOnline = Utilities.isOnline();
            for (ProcessedData processedData : processPendingList) {

                // While an interrupted head is being handled, rows for the same local document or
                // page id are skipped.
                if (currentSyncItem != null && currentSyncItem.interrupted) {
                    if (currentSyncItem.type == SYNC_TYPE.DOCUMENT && currentSyncItem.localId == processedData.getDocumentId()) {
                        continue;
                    }

                    if (currentSyncItem.type == SYNC_TYPE.PAGE && currentSyncItem.localId == processedData.getPageId()) {
                        continue;
                    }
                }

                if (!isReverted && (processedData.getRevertJson() != null && processedData.getRevertJson().length() > 0)) {// Revert Pending edits
                    // Replaces the manager's revert list with this row's list.
                    mRevertEditStatusJson = new JSONArray(processedData.getRevertJson());
                    InkSpaceDBHelper mDBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    if (mDBHelper.initDB()) {
                        try {
                            ContentValues values = new ContentValues();
                            for (int index = 0; index < mRevertEditStatusJson.length(); index++) {
                                JSONObject object = mRevertEditStatusJson.optJSONObject(index);
                                values.clear();

                                // Table 0 holds document flags. For table 1 the document flag
                                // names map to the page's property and child columns, and table 2
                                // has only the edit and file flags.
                                if (object.optInt("table" , -1) ==  0) {
                                    /**
                                     * Reset the edit status to 1 for document table,if any error occurs in upload
                                     */
                                    if (object.optBoolean("edit_status", false)) {
                                        values.put("edit_status", (short) 1);
                                    }

                                    if (object.optBoolean("document_property_edit_status", false)) {
                                        values.put("document_property_edit_status", (short) 1);
                                    }

                                    if (object.optBoolean("document_child_edit_status", false)) {
                                        values.put("document_child_edit_status", (short) 1);
                                    }

                                    if (object.optBoolean("file_updated_status", false)) {
                                        values.put("file_updated_status", (short) 1);
                                    }

                                    if (values.size() > 0) {
                                        // isOnline was read once before the loop, so every row in
                                        // this pass gets the same status.
                                        values.put("sync_status", isOnline ? InkSpaceFileManager.SyncStatus.NOT_SYNCED.ordinal() : InkSpaceFileManager.SyncStatus.ERROR.ordinal());
                                        DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateDocument(mDBHelper, object.optInt("localId", -1), values);
                                    }
                                }
                                else if (object.optInt("table", -1) == 1) {
                                    /**
                                     * Reset the edit status to 1 for page table,if any error occurs in upload
                                     */
                                    if (object.optBoolean("edit_status", false)) {
                                        values.put("edit_status", (short) 1);
                                    }

                                    if (object.optBoolean("document_property_edit_status", false)) {
                                        values.put("page_property_edit_status", (short) 1);
                                    }

                                    if (object.optBoolean("document_child_edit_status", false)) {
                                        values.put("page_child_edit_status", (short) 1);
                                    }

                                    if (values.size() > 0) {
                                        values.put("sync_status", isOnline ? InkSpaceFileManager.SyncStatus.NOT_SYNCED.ordinal() : InkSpaceFileManager.SyncStatus.ERROR.ordinal());
                                        PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updatePage(mDBHelper, values, object.optInt("localId", -1));
                                    }
                                }
                                else if (object.optInt("table", -1) == 2) {
                                    /**
                                     * Reset the edit status to 1 for element table,if any error occurs in upload
                                     */
                                    if (object.optBoolean("edit_status", false)) {
                                        values.put("edit_status", (short) 1);
                                    }

                                    if (object.optBoolean("file_updated_status", false)) {
                                        values.put("file_updated_status", (short) 1);
                                    }

                                    if (values.size() > 0) {
                                        values.put("sync_status", isOnline ? InkSpaceFileManager.SyncStatus.NOT_SYNCED.ordinal() : InkSpaceFileManager.SyncStatus.ERROR.ordinal());
                                        ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateElement(mDBHelper, values, object.optInt("localId", -1));
                                    }
                                }
                            }
                        }
                        catch (CloudError error) {
                            // A CloudError with code 4000 from an update deletes this saved row;
                            // other CloudErrors are ignored and the loop moves on.
                            if(error.getErrorCode() == 4000) {
                                deleteProcessedDataEntryByID(mDBHelper, processedData.getUniqueId());
                            }
                        }
                    }
                    else {
                        // Thrown to the outer catch, which logs it and stops processing the
                        // remaining rows.
                        throw CloudError.INTERNAL_ERROR;
                    }
                }

                // Re-queue the pending request once its edits are reverted
                if(isOnline && !isInvalidUserSession() && isReverted) {
                    // Copies are queued as forced too, while only real force uploads count as
                    // resolve-conflict.
                    boolean isForce     = processedData.isForceUploadRequest() || processedData.getAPIAction() == ProcessedData.API_ACTION.SAVE_AS_NEW;
                    boolean isResolve   = processedData.isForceUploadRequest();
                    boolean isCopy      = processedData.getAPIAction() == ProcessedData.API_ACTION.SAVE_AS_NEW;

                    // The item is queued with its saved row id and marked interrupted, so sync()
                    // updates that row instead of inserting a new one.
                    switch (processedData.getType()) {
                        case DOCUMENT: {
                            syncDocument(processedData.getUniqueId(), processedData.getDocumentId(), false, true, isForce, isResolve, isCopy);
                            break;
                        }

                        case PAGE: {
                            syncPage(processedData.getUniqueId(), processedData.getPageId(), false, true, isForce, isResolve, isCopy);
                            break;
                        }

                        case ELEMENT: {
                            syncElement(processedData.getUniqueId(), processedData.getElementId(), false, true, isForce, isResolve, isCopy);
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception error) {
            InkLog.printStackTrace(error);
        }
    }

    /**
     * Sets back to 1 every flag recorded in the current revert list, for documents, pages and
     * elements. Unlike processAnyPendingUploads it leaves sync_status unchanged and works on a
     * parsed copy of the list.
     */
    public void revertEditStatusOfDocument() {
        InkLog.i(TAG, "Reverting Edit Statuses : Because of some unexpected error");
        try {
            String revertJSONString = this.mRevertEditStatusJson.toString();
            JSONArray revertEditJson = new JSONArray(revertJSONString);
            InkSpaceDBHelper mDBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());

            ContentValues values = new ContentValues();
            for (int index = 0; index < revertEditJson.length(); index++) {
                JSONObject object = revertEditJson.optJSONObject(index);
                values.clear();

                if (object.optInt("table", -1) == 0) {
                    if (object.optBoolean("edit_status", false)) {
                        values.put("edit_status", (short) 1);
                    }

                    if (object.optBoolean("document_property_edit_status", false)) {
                        values.put("document_property_edit_status", (short) 1);
                    }

                    if (object.optBoolean("document_child_edit_status", false)) {
                        values.put("document_child_edit_status", (short) 1);
                    }

                    if (object.optBoolean("file_updated_status", false)) {
                        values.put("file_updated_status", (short) 1);
                    }

                    if (values.size() > 0) {
                        DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateDocument(mDBHelper, object.optInt("localId", -1), values);
                    }
                }
                else if (object.optInt("table", -1) == 1) {
                    if (object.optBoolean("edit_status", false)) {
                        values.put("edit_status", (short) 1);
                    }

                    if (object.optBoolean("document_property_edit_status", false)) {
                        values.put("page_property_edit_status", (short) 1);
                    }

                    if (object.optBoolean("document_child_edit_status", false)) {
                        values.put("page_child_edit_status", (short) 1);
                    }

                    if (values.size() > 0) {
                        PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updatePage(mDBHelper, values, object.optInt("localId", -1));
                    }
                }
                else if (object.optInt("table", -1) == 2) {
                    if (object.optBoolean("edit_status", false)) {
                        values.put("edit_status", (short) 1);
                    }

                    if (object.optBoolean("file_updated_status", false)) {
                        values.put("file_updated_status", (short) 1);
                    }

                    if (values.size() > 0) {
                        ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateElement(mDBHelper, values, object.optInt("localId", -1));
                    }
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        catch (CloudError e) {
            e.printStackTrace();
        }
    }

    /**
     * Each document goes through syncDocument(int), so the auto-upload debounce and row saving
     * apply to every one.
     */
    public void syncAllDocuments() throws CloudError {
        String userId = UserDao.getInstance(mContext).getUserId();

        for (DocumentEntity documentEntity : DocumentDao.getInstance(mContext).getDocumentsToSync(userId)) {
            syncDocument(documentEntity.getLocalId());
        }

        InkLog.i(TAG, "Added all edited documents to upload queue");
    }

	/**
	 * With auto-upload on, the request is debounced through the main-thread handler. Otherwise a
	 * row is saved first and its id travels with the queued item, so the request can be replayed
	 * if the app stops.
	 */
	public void syncDocument(int documentId) {
        try {
            boolean autoUploadStatus = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAutoUploadStatus() == 1;
            if (autoUploadStatus) {
                // Removing earlier messages means that if document 3 and then document 4 are
                // requested within 500 ms, only document 4 is posted; document 3 is queued only if
                // the pending list in syncDocumentBatch still includes it.
                mAutoUploadBatchHandler.removeMessages(WHT_AUTO_UPLOAD_BATCH_HANDLE);

                Message msg = mAutoUploadBatchHandler.obtainMessage(WHT_AUTO_UPLOAD_BATCH_HANDLE, documentId, 0);
                mAutoUploadBatchHandler.sendMessageDelayed(msg, DELAY_AUTO_UPLOAD_BATCH_HANDLE);

                InkLog.i(TAG, "Adding Upload request to batch");
            }
            else {
                // Store the request in DB before queueing it
                ProcessedData data = new ProcessedData();
                data.setDocumentId(documentId);
                data.setType(SYNC_TYPE.DOCUMENT);
                // A failed insert returns -1, which equals DEFAULT_PROCESS_ID, so sync() will try
                // to insert the row again.
                int uploadItemId = addProcessedDataToDB(data, false);

                syncDocument(uploadItemId, documentId, false, false, false, false, false);
            }
        }
        catch (CloudError error) {
            InkLog.printStackTrace(error);
        }
    }

	/**
	 * Puts the document right after the current head and starts the uploader thread only if the
	 * queue was empty before this call.
	 */
	public synchronized void syncDocumentAsNext(int documentId) {
		syncItemQueue.insertAsNext(documentId, SYNC_TYPE.DOCUMENT);
		
		InkLog.e(TAG, "Added document to request to queue **{PRIORITY AS NEXT}** ["+SYNC_TYPE.DOCUMENT.name()+" : @"+documentId+"]");

        // A size of 1 means this call made the queue non-empty, so no running thread will pick the
        // item up; a larger queue is already being drained.
        if(syncItemQueue.size() == 1) {// First request added. So call the sync
            mUploaderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    startSync();
                }
            }, "Cloud-UploadDocumentAsNext");
            mUploaderThread.start();
        }
	}

    /**
     * Saves a row first, as a copy when isCopy is set, then queues the document as a
     * resolve-conflict item, which skips the conflict checks and is never removed as a duplicate.
     */
    public void syncDocumentResolveConflict(int documentId, boolean isRetry, boolean isForceUpload, boolean isCopy) {
        ProcessedData data = new ProcessedData();
        data.setDocumentId(documentId);
        data.setType(SYNC_TYPE.DOCUMENT);
        data.setRetryRequest(isRetry);
        data.setForceUploadRequest(isForceUpload);

        if(isCopy) {
            data.setAPIAction(ProcessedData.API_ACTION.SAVE_AS_NEW);
        }

        int uploadItemId = addProcessedDataToDB(data, false);
        syncDocument(uploadItemId, documentId, isRetry, false, true, isForceUpload, isCopy);
    }

    public void syncElement(int elementId) {
        syncElement(elementId, false);
    }

    /**
     * Saves a row first so the page request can be replayed if the app stops before it is sent.
     */
    public void syncPage(int pageId) {
        // Store the request in DB before queueing it
        ProcessedData data = new ProcessedData();
        data.setPageId(pageId);
        data.setType(SYNC_TYPE.PAGE);
        int uploadItemId = addProcessedDataToDB(data, false);
        syncPage(uploadItemId, pageId, false, false, false, false, false);
    }

    public void syncPageResolveConflict(int pageId, boolean isRetry, boolean isForceUpload, boolean isCopy) {
        // Queued without a saved row; sync() inserts one when the item is reached.
        syncPage(DEFAULT_PROCESS_ID, pageId, isRetry, false, true, isForceUpload, isCopy);
    }

    public void syncElement(int elementId, boolean isRetry) {
        syncElement(DEFAULT_PROCESS_ID, elementId, isRetry, false, false, false, false);
    }

    /**
     * Appends an element item and starts the uploader thread when this call made the queue
     * non-empty.
     */
    public synchronized void syncElement(int uniqueProcessId, int elementId, boolean isRetry, boolean isInterrupted, boolean isResolveConflict, boolean isForceUpload, boolean isCopy) {
        syncItemQueue.addLast(new SyncItem(uniqueProcessId, elementId, new Date().getTime(), SYNC_TYPE.ELEMENT, isRetry, isInterrupted, isResolveConflict, isForceUpload, isCopy));
        InkLog.w(TAG, "Added element request to queue [ ProcessID : @" + uniqueProcessId + " " + SYNC_TYPE.PAGE.name() + " : @" + elementId + " Retry : " + isRetry + " Interrupted : " + isInterrupted + " ResolveConflict : " + isResolveConflict + " ForceUpload : " + isForceUpload + " IsCopy : " + isCopy + " ] ");

        if(syncItemQueue.size() == 1) {// First request added. So call the sync
            mUploaderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    startSync();
                }
            }, "Cloud-UploadElement");
            mUploaderThread.start();
        }
    }

    public void syncPage(int uniqueProcessId, int pageId, boolean isRetry) {
        syncPage(uniqueProcessId, pageId, isRetry, false, false, false, false);
    }

    /**
     * Appends a page item and starts the uploader thread when this call made the queue non-empty.
     */
    public synchronized void syncPage(int uniqueProcessId, int pageId, boolean isRetry, boolean isInterrupted, boolean isResolveConflict, boolean isForceUpload, boolean isCopy) {
        syncItemQueue.addLast(new SyncItem(uniqueProcessId, pageId, new Date().getTime(), SYNC_TYPE.PAGE, isRetry, isInterrupted, isResolveConflict, isForceUpload, isCopy));
        InkLog.w(TAG, "Added page request to queue [ ProcessID : @" + uniqueProcessId + " " + SYNC_TYPE.PAGE.name() + " : @" + pageId + " Retry : " + isRetry + " Interrupted : " + isInterrupted + " ResolveConflict : " + isResolveConflict + " ForceUpload : " + isForceUpload + " IsCopy : " + isCopy + " ] ");

        if(syncItemQueue.size() == 1) {// First request added. So call the sync
            mUploaderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    startSync();
                }
            }, "Cloud-UploadPage");
            mUploaderThread.start();
        }
    }

    public void syncDocument(int documentId, boolean isRetry) {
        syncDocument(DEFAULT_PROCESS_ID, documentId, isRetry, false, false, false, false);
    }

    public void syncDocument(int uniqueProcessId, int documentId, boolean isRetry) {
        syncDocument(uniqueProcessId, documentId, isRetry, false, false, false, false);
    }

    /**
     * Appends a document item and starts the uploader thread when this call made the queue
     * non-empty.
     */
    public synchronized void syncDocument(int uniqueProcessId, int documentId, boolean isRetry, boolean isInterrupted, boolean isResolveConflict, boolean isForceUpload, boolean isCopy) {
        syncItemQueue.addLast(new SyncItem(uniqueProcessId, documentId, new Date().getTime(), SYNC_TYPE.DOCUMENT, isRetry, isInterrupted,isResolveConflict, isForceUpload, isCopy));
        InkLog.w(TAG, "Added document request to queue [ ProcessID : @" + uniqueProcessId + " " + SYNC_TYPE.DOCUMENT.name() + " : @" + documentId + " Retry : " + isRetry + " Interrupted : " + isInterrupted + " ResolveConflict: " + isResolveConflict + " ForceUpload : " + isForceUpload + " IsCopy : " + isCopy +" ] ");

        if(syncItemQueue.size() == 1) {// First request added. So call the sync
            mUploaderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    startSync();
                }
            }, "Cloud-UploadDocument");
            mUploaderThread.start();
        }
    }

    /**
     * Builds the JSON for one element inside a page. The action is delete, insert, edit or no
     * change, in that order of precedence. It adds the type, content file and properties when
     * edited, clears the element's flags whatever its action, and records them for revert. It
     * needs currentSyncItem to be set.
     */
    private JSONObject generateElementSyncJson(ProcessedData data, ElementEntity elementEntity) throws Exception {
        // Remove queued duplicates of this element
        removeNextOccurrences(elementEntity.getLocalId(), SYNC_TYPE.ELEMENT, currentSyncItem.timeStamp);

        JSONObject object   = new JSONObject();

        boolean isForceUpload       = (data.isForceUploadRequest());

        // A forced request treats every element as edited.
        boolean isElementEdited     = (isForceUpload || (elementEntity.getEditStatus() == 1));
        boolean isElementDeleted    = (elementEntity.getDeleteStatus() == 1);
        boolean isElementNew        = (elementEntity.getServerId() == -1);
        boolean isFileUpdated       = (elementEntity.getFileUpdatedStatus() == 1);

        int elementVersion          = ElementDao.getInstance(mContext).getBaseVersionOfElement(elementEntity.getLocalId());

        ContentValues values = new ContentValues();
        object.put("temp_id", elementEntity.getLocalId());

        if(isElementDeleted) {
            object.put("action", UploadSyncManager.ACTION_DELETE);
            object.put("element_id", elementEntity.getServerId());
            object.put("version", elementVersion);

            // A delete sends only the server id and version.
            isElementEdited = false;// This is to ensure that json is not filling up with unnecessary content
        }
        else if(isElementNew) {
            object.put("action", UploadSyncManager.ACTION_INSERT);
        }
        else if(isElementEdited){
            object.put("action", UploadSyncManager.ACTION_EDIT);
            object.put("element_id", elementEntity.getServerId());
            object.put("version", elementVersion);
        }
        else {
            object.put("action", UploadSyncManager.ACTION_NO_CHANGE);
            object.put("element_id", elementEntity.getServerId());
            object.put("version", elementVersion);
        }

        // A new element gets its type and properties only when its edit flag is set or the upload
        // is forced.
        if(isElementEdited) {
            int contentType = 0;
            // Maps ink, image, text and generic content to 1, 2, 3 and 4; any other content type
            // sends 0.
            if (elementEntity.getContentType() == InkSpaceElement.CONTENT_TYPE.INK_CONTENT) {
                contentType = 1;
            }
            else if (elementEntity.getContentType() == InkSpaceElement.CONTENT_TYPE.IMAGE_CONTENT) {
                contentType = 2;
            }
            else if (elementEntity.getContentType() == InkSpaceElement.CONTENT_TYPE.TEXT_CONTENT) {
                contentType = 3;
            }
            else if (elementEntity.getContentType() == InkSpaceElement.CONTENT_TYPE.GENERIC_CONTENT) {
                contentType = 4;
            }

            object.put("type", contentType);

            // The content file is sent only when its flag is set and the file exists at the stored
            // path.
            if(isFileUpdated) {
                String filePath = elementEntity.getDataPath();

                if (filePath != null && !filePath.equalsIgnoreCase("")) {
                    File docContentFile = new File(filePath);
                    if (docContentFile.exists()) {
                        data.addFile(docContentFile);
                        object.put("content_file", docContentFile.getName());
                    }
                }
            }

            List<MetaDataEntity> metaDataList = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAllMetaDataList(elementEntity.getLocalId());

            Map<String, String> metaDataMap = new HashMap<String, String>();
            for(MetaDataEntity metaData : metaDataList) {
                metaDataMap.put(metaData.getProperty(), metaData.getValue());
            }

            object.put("properties", new JSONObject(metaDataMap));
        }

        // These flags are cleared for every element reached, including no-change ones, and a file
        // flag that was set is recorded below so a revert can restore it.
        values.put("sync_status", InkSpaceFileManager.SyncStatus.SYNCING.ordinal());
        values.put("edit_status", (short)0);
        values.put("file_updated_status", (short)0);
        InkSpaceDBHelper mDBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        synchronized (GLOBAL_EDIT_LOCK) {
            if (mDBHelper.initDB()) {
                ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateElement(mDBHelper, values, elementEntity.getLocalId());
            }
        }

        // The edit flag is recorded as cleared for edited or deleted elements, so a revert marks
        // them edited again.
        addToRevertEditStatusList(SYNC_TYPE.ELEMENT, elementEntity.getLocalId(), (isElementEdited || isElementDeleted), false, false, isFileUpdated);

        return object;
    }

	/**
	 * Builds the JSON for one page and, when its children changed, its elements. It clears the
	 * page flags in the database and records them for revert. A conflicted page outside conflict
	 * resolution returns null with nothing cleared. It needs currentSyncItem to be set.
	 */
	private JSONObject generatePageSyncJson(ProcessedData data, PageEntity pageEntity, boolean isResolveConflict) throws Exception {
        // We don't allow normal edit if page is conflicted
        if(!isResolveConflict && PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isPageConflicted(pageEntity.getLocalId())) {
            InkLog.e(TAG, "Page is in conflicted state. Can't perform this action, because this is not a resolve conflict request.");
            return null;
        }

        // Remove queued duplicates of this page
        removeNextOccurrences(pageEntity.getLocalId(), SYNC_TYPE.PAGE, currentSyncItem.timeStamp);

		JSONObject pageObject   = new JSONObject();

        boolean isPageNew           = (pageEntity.getServerId() == -1);
        boolean isPageDeleted       = (pageEntity.getDeleteStatus() != 0);
        boolean isForceUpload       = (pageEntity.getResolveConflict() == 1);

        // The page is treated as fully edited when the whole request is forced or when the page
        // itself has resolve-conflict value 1.
        boolean isPageEdited        = (data.isForceUploadRequest() || isForceUpload || (pageEntity.getEditStatus() != 0));
        boolean isPageProEdited     = (data.isForceUploadRequest() || isForceUpload || (pageEntity.getPagePropertyEditStatus() != 0));
        boolean isPageChildEdited   = (data.isForceUploadRequest() || isForceUpload || (pageEntity.getPageChildEditStatus() != 0));

        int pageVersion             = PageDao.getInstance(mContext).getBaseVersionOfPage(pageEntity.getLocalId());

        pageObject.put("temp_id", pageEntity.getLocalId());
        // Overwritten with 0 below for deleted pages.
        pageObject.put("child_action", isPageChildEdited ? 1 : 0);

        pageObject.put("page_index", pageEntity.getPageIndex());

        // Delete wins over new and edited; a deleted page sends only its server id and version,
        // and its elements are not walked.
        if(isPageDeleted) {
            pageObject.put("action",UploadSyncManager.ACTION_DELETE);

            pageObject.put("page_id", pageEntity.getServerId());
            pageObject.put("version", pageVersion);
            pageObject.put("child_action", 0);

            isPageNew = false;
            isPageEdited = false; // This is to ensure that json is not filling up with unnecessary content
            isPageProEdited = false; // This is to ensure that json is not filling up with unnecessary content
            isPageChildEdited = false; // Ensures elements of this page are not added
        }
        else if(isPageNew) {
            pageObject.put("action",UploadSyncManager.ACTION_INSERT);
        }
        else if(isPageEdited || isPageProEdited || isPageChildEdited){
            pageObject.put("action",UploadSyncManager.ACTION_EDIT);

            pageObject.put("page_id", pageEntity.getServerId());
            pageObject.put("version", pageVersion);
        }
        else {
            pageObject.put("action",UploadSyncManager.ACTION_NO_CHANGE);

            pageObject.put("page_id", pageEntity.getServerId());
            pageObject.put("version", pageVersion);
        }

        ContentValues values = new ContentValues();
        // Resolve conflict request forces the update of this page
        if(isForceUpload) {
            pageObject.put("force_update", 1);
            values.put("sync_status", InkSpaceFileManager.SyncStatus.SYNCING.ordinal());
        }

        // New and edited pages send their preview image when the file exists.
        if(isPageEdited || isPageNew) {
            String filePath = pageEntity.getPreviewImagePath();

            if (filePath != null && !filePath.equalsIgnoreCase("")) {
                File previewImageFile = new File(filePath);
                if (previewImageFile.exists()) {
                    data.addFile(previewImageFile);
                    pageObject.put("preview_file",  previewImageFile.getName());
                }
            }

            values.put("sync_status", InkSpaceFileManager.SyncStatus.SYNCING.ordinal());
            values.put("edit_status", (short)0);
        }

        if(isPageProEdited) {
            List<MetaDataEntity> metaDataList = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAllMetaDataList(pageEntity.getLocalId());

            Map<String, String> metaDataMap = new HashMap<String, String>();
            for(MetaDataEntity metaData : metaDataList) {
                metaDataMap.put(metaData.getProperty(), metaData.getValue());
            }

            pageObject.put("properties", new JSONObject(metaDataMap));
            values.put("sync_status", InkSpaceFileManager.SyncStatus.SYNCING.ordinal());
            values.put("page_property_edit_status", (short)0);
        }

        if (isPageChildEdited) {
            values.put("sync_status", InkSpaceFileManager.SyncStatus.SYNCING.ordinal());

            ArrayList<ElementEntity> elementEntityList = null;
            // If force /resolve conflict is there, then operate directly on all elements
            if(data.isForceUploadRequest() || isForceUpload) {
                elementEntityList = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAllElementsList(pageEntity.getDocumentId(), pageEntity.getLocalId());
            }
            else {
                elementEntityList = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getElementsEdited(pageEntity.getDocumentId(), pageEntity.getLocalId());
            }

            JSONArray array     = new JSONArray();
            for (ElementEntity element : elementEntityList) {
                JSONObject elementObject = generateElementSyncJson(data, element);
                if (elementObject != null) {
                    array.put(elementObject);
                }
            }

            // "elements" is sent whenever the list is non-empty, even if every element call
            // returned nothing.
            if (elementEntityList.size() > 0) {
                pageObject.put("elements", array);
            }

            // Read after the element flags were cleared above, so the page child flag is cleared
            // only when no edited element remains.
            if(PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getEditedChildCount(pageEntity.getLocalId()) == 0) {
                values.put("page_child_edit_status", (short) 0);
            }
        }

        // If this page has been deleted, then child count dont matter.
        // So reset the edit flags of page, page child once deleted request is made
        if(isPageDeleted) {
            values.put("sync_status", InkSpaceFileManager.SyncStatus.SYNCING.ordinal());
            values.put("page_property_edit_status", (short)0);
            values.put("page_child_edit_status", (short)0);
            values.put("edit_status", (short)0);

            isPageEdited = true;
        }

        if(values.size() > 0) {
            InkSpaceDBHelper mDBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            synchronized (GLOBAL_EDIT_LOCK) {
                if (mDBHelper.initDB()) {
                    PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updatePage(mDBHelper, values, pageEntity.getLocalId());
                }
            }
            // Recorded only when some column was written, with flags matching what was cleared.
            addToRevertEditStatusList(SYNC_TYPE.PAGE, pageEntity.getLocalId(), isPageEdited, isPageProEdited, isPageChildEdited, false);
        }

		return pageObject;
	}

    /**
     * One step of the upload loop. It first checks the session and settles any pending request
     * from an earlier run, restores flags if the head was interrupted, and builds the head's
     * request. It then saves, sends and keeps or deletes the request row, and pops the head on
     * success or once retries run out.
     */
    private void sync() {
        try {
            // Any failure reading the session is treated like an invalid session and empties the
            // queue.
            if (isInvalidUserSession()) {
                InkLog.e(TAG, "Un authorized Sync request(User not logged in or service disabled). Clearing Queue");
                clearUploadQueue();
                return;
            }
        }
        catch (Exception ce) {
            InkLog.printStackTrace(ce);
            InkLog.e(TAG, "Un authorized Sync request. Clearing Queue");
            clearUploadQueue();
            return;
        }

        /**
         * check if there is a pending request.
         * if so, before performing any other operation, first check for that operation
         */
        if (MiscDao.getInstance().isPendingRequestsAvailable()) {
            String requestId = MiscDao.getInstance().getPendingRequestId();
            AsyncResult result = RequestManager.getRequestIdStatus(requestId);
            // A 200 status reply is parsed as if it were the upload's own response.
            if(result.getResponseCode() == 200) {
                ProcessedData processedData = getProcessDataFromRequestId(requestId);
                // With no saved row to match, the marker is dropped.
                if(processedData == null) {
                    MiscDao.getInstance().deletePendingRequests();
                    return;
                }

                // Restore the revert list stored with the pending request
                clearRevertEditStatusList();
                if(processedData.getRevertJson() != null && processedData.getRevertJson().length() > 0) {
                    try {
                        mRevertEditStatusJson = new JSONArray(processedData.getRevertJson());
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                synchronized (GLOBAL_EDIT_LOCK) {
                    // No local error is passed; the parser works from the status reply alone.
                    ParseUploadSyncResponse.processDocumentUploadResponse(processedData, result.getResponseCode(), result.getData(), mRevertEditStatusJson.toString(), null);

                    // Delete the pending request from table
                    try {
                        InkSpaceDBHelper mDBHelper = InkSpaceDBHelper.getInstance(mContext);
                        if (mDBHelper.initDB()) {
                            try {
                                deleteProcessedDataEntryByID(mDBHelper, processedData.getUniqueId());
                            }
                            catch (Exception e) {
                                InkLog.printStackTrace(e);
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                CloudError error = Utilities.generateCloudError(result.getResponseCode(), result.getData());
                // For 4090 and 4094 the pending marker is dropped and the stored edit flags of
                // every saved request are restored, so those changes are uploaded again. Any other
                // error keeps the marker and empties the queue, so the check repeats on a later sync.
                if(error.getErrorCode() == 4090 || error.getErrorCode() == 4094) {
                    MiscDao.getInstance().deletePendingRequests();
                    processAnyPendingUploads(false);
                }
                else {
                    InkLog.w(TAG, "Pending request status unavailable! Clearing Queue.");
                    clearUploadQueue();
                }
            }

            return;
        }

        /**
         * Process requests interrupted in a previous launch first
         */
        boolean isHeadInterrupted;
        // Generation reads edit flags that an earlier attempt already cleared, so the saved flags
        // are restored first for interrupted items.
        synchronized (this) {
            isHeadInterrupted = syncItemQueue.size() > 0 && syncItemQueue.element().interrupted;
        }
        if(isHeadInterrupted) {
            processAnyPendingUploads(false);
        }

        // Even after processing pending documents, there is nothing in queue or no items to process, then return back
        synchronized (this) {
            // Checked under the same monitor as the queue, which clearUploadQueue may have
            // emptied.
            if(syncItemQueue.size() == 0) {
                return;
            }
        }
        
        ProcessedData processedData = null;
        synchronized (this) {
            // element() reads the head without removing it, so enqueue calls during the step do
            // not start a second thread.
            currentSyncItem = syncItemQueue.element();
        }
        InkLog.i(TAG, "Processing ["+currentSyncItem.type.name()+" : @"+currentSyncItem.localId+"]");

        // The list then holds only the flags cleared for this item.
        clearRevertEditStatusList();
        switch(currentSyncItem.type) {
            case DOCUMENT: {
                processedData = generateDocumentSyncJson(currentSyncItem);
                break;
            }

            case PAGE: {
                processedData = generatePageSyncJson(currentSyncItem);
                break;
            }

            case ELEMENT: {
                processedData = generateElementSyncJson(currentSyncItem);
                break;
            }
        }

        // An item that produced no request is dropped and the next item gets a fresh retry count.
        if(processedData == null) {
            InkLog.e(TAG, "Invalid Sync Request ["+currentSyncItem.type.name()+" : @"+currentSyncItem.localId+"]");
            currentSyncItem        = null;// Reset the current sync item
            retryCount = 0; // Reset the retry count to 0, so that next processing item will get maximum attempts
            syncItemQueue.remove();// Pick the next valid item from queue
        }
        else {
            processedData.setUniqueId(currentSyncItem.uniqueId);
            // A new request id for every attempt, so the server status check refers to this
            // attempt only.
            processedData.setRequestId(Utilities.generateRequestId());
            
            // Items queued without a row get one now, while items with a row have it updated with
            // the generated JSON, zip path and revert list.
            if(processedData.getUniqueId() == DEFAULT_PROCESS_ID) {
                int uniqueProcessId = addProcessedDataToDB(processedData, false);
                processedData.setUniqueId(uniqueProcessId);
            }
            else {
                addProcessedDataToDB(processedData, true);
            }

            UploadResult result = sync(processedData);

            try {
                InkSpaceDBHelper mDBHelper = InkSpaceDBHelper.getInstance(mContext);
                if (mDBHelper.initDB()) {
                    try {
                        // A success deletes the saved row. A failure while online with a valid
                        // session deletes it too, except for errors 503, 604, 601 and 79. Offline
                        // or with an invalid session the row is kept for replay.
                        if (result.isSuccess) {
	                        deleteProcessedDataEntryByID(mDBHelper, processedData.getUniqueId());
                        }
                        else if(Utilities.isOnline() && !isInvalidUserSession()) {
                            // Keep the request in DB for these errors
                            if(result.error == null || (result.error.getErrorCode() != 503 && result.error.getErrorCode() != 604 && result.error.getErrorCode() != 601 && result.error.getErrorCode() != 79)) {
                                deleteProcessedDataEntryByID(mDBHelper, processedData.getUniqueId());
                            }
                        }
                    }
                    catch (Exception e) {
                        InkLog.printStackTrace(e);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            if (result.isSuccess) {
                InkLog.i(TAG, "Completed Request Successfully");
                retryCount = 0; // Reset the retry count to 0, so that next processing item will get maximum attempts
                syncItemQueue.remove();// Pick the next valid item from queue
            }
            else {
                // With MAX_RETRY_COUNT at 0, the check 0 < 0 is false, so a failed head is removed
                // at once.
                if (retryCount < MAX_RETRY_COUNT) {
                    retryCount++;// Increment the retry count
                }
                else {
                    InkLog.i(TAG, "Failed to get success");

                    retryCount = 0; // Reset the retry count to 0, so that next processing item will get maximum attempts
                    syncItemQueue.remove();// Pick the next valid item from queue
                }
            }

            // Clearing the current item lets the next startSync call or the next loop pass begin.
            currentSyncItem        = null;// Reset the current sync item
        }
    }
	
	/**
	 * Outcome of one upload attempt; error stays null on success and also when an interrupted
	 * thread or unreadable delete JSON ended the attempt.
	 */
	public class UploadResult {
		public boolean isSuccess = false;
		public CloudError error = null;
		
		public UploadResult(boolean success, CloudError err) {
			isSuccess = success;
			error = err;
		}
	}
}
