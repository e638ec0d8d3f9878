/*
 * Offers a static entry point for the REST calls. Each call first checks that init has run, then
 * turns its arguments into a data map, a positional argument list or a one-off API object and
 * hands it to HttpRequest. All calls except getData return the AsyncResult from HttpRequest;
 * getData instead returns bytes directly and can throw CloudError. The singleton holds no state:
 * the only thing checked is whether it is non-null, as a sign that init was called.
 */
package com.renreria.zushi.api;

import com.renreria.zushi.UploadSyncManager;

import java.io.File;
import java.util.HashMap;

/**
 * This class helps to send requests REST API calls in thread and returns back results in {@link AsyncResult}.
 */
public class RequestManager {

    public static final String TAG = "Zushi-RequestManager";

    /**
     * A non-null value means init has run; no other member of this object is ever used.
     */
    private static RequestManager instance;

    /**
     * Calling it again returns early, so repeated calls keep the first instance.
     */
    public static void init(){
        if(instance != null){
            return;
        }
        instance = new RequestManager();
    }

    private RequestManager() {
    }

    public static AsyncResult initEdinburghService(){
        if(instance == null)throw new IllegalStateException("RequestManager is not initialized");
        return HttpRequest.sendRequest(API.EDINBURGH_INIT, null);
    }

    /**
     * The username is sent under the form key "email", not "username".
     */
    public static AsyncResult login(String username, String password){
        if(instance == null)throw new IllegalStateException("RequestManager is not initialized");
        HashMap<String, String> data = new HashMap<>();
        data.put("email",username);
        data.put("password", password);
        return HttpRequest.sendRequest(API.LOGIN_API, data);
    }

    /**
     * Hits the same endpoint as the two-argument login but with a null data map instead of
     * credentials.
     */
    public static AsyncResult login(){
        if(instance == null)throw new IllegalStateException("RequestManager is not initialized");
        return HttpRequest.sendRequest(API.LOGIN_API, null);
    }

    public static AsyncResult register(){
        if(instance == null)throw new IllegalStateException("RequestManager is not initialized");
        return HttpRequest.sendRequest(API.REGISTRATION_API, null);
    }

    /**
     * The refresh token travels as an extra positional argument to sendRequest, not inside a data
     * map.
     */
    public static AsyncResult getAccessToken(String refreshToken){
        if(instance == null)throw new IllegalStateException("RequestManager is not initialized");
        return HttpRequest.sendRequest(API.ACCESS_TOKEN_API, null, refreshToken);
    }

    /**
     * Passes an empty map rather than null, as deviceList does; whatever difference that makes is
     * decided inside HttpRequest.
     */
    public static AsyncResult editProfile(){
        if(instance == null)throw new IllegalStateException("RequestManager is not initialized");
        HashMap<String, String> data = new HashMap<>();
        return HttpRequest.sendRequest(API.PROFILE_AUTO_LOGIN, data);
    }

    public static AsyncResult deviceList(){
        if(instance == null)throw new IllegalStateException("RequestManager is not initialized");
        HashMap<String, String> data = new HashMap<>();
        return HttpRequest.sendRequest(API.DEVICE_LIST_AUTO_LOGIN, data);
    }

    public static AsyncResult abortChunkUpload(String uploadId){
        if(instance == null)throw new IllegalStateException("RequestManager is not initialized");
        HashMap<String, String> data = new HashMap<>();
        data.put("upload_id", uploadId);
       return HttpRequest.sendRequest(API.ABORT_CHUNK_UPLOAD, data);
    }

    public static AsyncResult getUploadConfiguration(){
        if(instance == null)throw new IllegalStateException("RequestManager is not initialized");
        return HttpRequest.sendRequest(API.UPLOAD_CONFIGURATION, null);
    }

    /**
     * The file is attached only when documentType is null or empty; for any non-empty type, encl
     * stays null and only the type and file name are sent.
     */
    public static AsyncResult copyDocument(String documentId, File file, long deviceCount, String documentType, String fileName){
        if(instance == null)throw new IllegalStateException("RequestManager is not initialized");
        File encl = null;
        if(documentType == null || documentType.isEmpty())
            encl = file;
        return HttpRequest.sendMultipartRequest(API.COPY_DOCUMENT, documentId, encl, deviceCount, documentType, fileName);
    }

    /**
     * The start and end byte offsets are passed through unchanged; HttpRequest decides which part
     * of the file they select.
     */
    public static AsyncResult uploadChunkContent(File file, String uploadId, long start, long end){
        if(instance == null)throw new IllegalStateException("RequestManager is not initialized");
        return HttpRequest.sendChunkMultipartRequest(file, uploadId, start, end);
    }

    /**
     * When sendFileName is true the call goes to CREATE_DOCUMENT, otherwise to UPDATE_DOCUMENT;
     * the file is attached under the same empty-type rule as copyDocument.
     */
    public static AsyncResult uploadDocumentContent(String documentId, File file, boolean sendFileName, long deviceCount, String documentType, String fileName){
        if(instance == null)throw new IllegalStateException("RequestManager is not initialized");
        File encl = null;
        if(documentType == null || documentType.isEmpty())
            encl = file;
        return HttpRequest.sendMultipartRequest(sendFileName ? API.CREATE_DOCUMENT : API.UPDATE_DOCUMENT, documentId, encl, deviceCount, documentType, fileName);
    }

    public static AsyncResult getDocument(long documentId){
        // A null version makes the overload add get_deleted=1 instead of a version filter.
        return getDocument(documentId, null);
    }

    public static AsyncResult getDocument(long documentId, Integer version){
        if(instance == null)throw new IllegalStateException("RequestManager is not initialized");

        String url = API.GET_DOCUMENT.getUrl(documentId);

        // The suffix begins with "&" and is appended directly to the URL from getUrl; for example,
        // version 3 adds "&version=3", while a null version adds "&get_deleted=1".
        String urlPost = "";

        if(version == null){
            urlPost = "&get_deleted=1";
        }else{
            urlPost = "&version=" + version;
        }
        // A one-off API object keeps GET_DOCUMENT's method and access-token requirement while
        // using the extended URL.
        API urlstring = new API(url + urlPost,
                API.GET_DOCUMENT.getMethod(),
                API.GET_DOCUMENT.requiredAccessToken);

        return HttpRequest.sendRequest(urlstring, null);
    }

    public static AsyncResult syncDocuments(String timestamp){
        if(instance == null)throw new IllegalStateException("RequestManager is not initialized");

        String urlPost = "";

        // A null timestamp adds no date parameter; any other value is appended exactly as given.
        if(timestamp != null){
            urlPost = "&date="+timestamp;
        }

        String url = API.DOWNLOAD_SYNC.getUrl() + urlPost;

        API urlstring = new API(url,
                API.DOWNLOAD_SYNC.getMethod(),
                API.DOWNLOAD_SYNC.requiredAccessToken);

        return HttpRequest.sendRequest(urlstring, null);
    }

    public static AsyncResult deleteDocument(long documentId, int keepCount, boolean keepDocument){
        if(instance == null)throw new IllegalStateException("RequestManager is not initialized");

        // documentId, keepCount and the flag go in as positional arguments, with the boolean
        // turned into 1 or 0; for example, (42, 2, true) sends 42, 2 and 1.
        return HttpRequest.sendRequest(API.DELETE_DOCUMENT, null, documentId, keepCount, keepDocument ? 1 : 0);

    }


    /**
     * Runs synchronously and returns raw bytes. The init check comes first and throws an unchecked
     * IllegalStateException; the version check comes next and throws the shared
     * VERSION_UPDATE_REQUIRED constant before any request is made.
     */
    public static byte[] getData(String url) throws CloudError{
        if(instance == null)throw new IllegalStateException("RequestManager is not initialized");
        if(UploadSyncManager.isVersionUpdateRequired()){
            throw CloudError.VERSION_UPDATE_REQUIRED;
        }
        return HttpRequest.sendRequest(url);
    }

    public static AsyncResult logout(){
        if(instance == null)throw new IllegalStateException("RequestManager is not initialized");
        return HttpRequest.sendRequest(API.LOGOUT_API, null);
    }

    public static AsyncResult getRequestIdStatus(String requestId){
        if(instance == null)throw new IllegalStateException("RequestManager is not initialized");
        return HttpRequest.sendRequest(API.GET_REQUEST_STATUS, null, requestId);
    }

    public static AsyncResult getElement(long elementId, int minimumVersion){
        if(instance == null)throw new IllegalStateException("RequestManager is not initialized");
        // The element id and the minimum version are passed as positional arguments, in that
        // order.
        return HttpRequest.sendRequest(API.GET_ELEMENT, null, elementId, minimumVersion);
    }

}
