/*
 * Sends signed HTTP requests to the service's API endpoints and returns each outcome as an
 * AsyncResult that holds a result code and the reply text. init must run once first, because it
 * stores the application key and Android context in static fields that the request methods read.
 * The signed senders all follow one recipe. They put locale, content type, device type, installer
 * id, date and, where needed, an access token into a header map, and pass that map to
 * Utilities.createSignature. They then set those headers plus an Authorization header on the
 * connection, write the body, and read either the input or the error stream into a string.
 * sendChunkMultipartRequest repeats the multipart form of that recipe once per file slice,
 * carrying the server's upload id and the running offset from one slice to the next and saving
 * both in preferences.
 */
package com.renreria.zushi.api;

import android.content.Context;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.R;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.helpers.CloudBasePreference;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.Utilities;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Used only through static members: the private constructor runs once from init, and the instance
 * it makes serves as the initialized flag that the request methods check.
 */
public class HttpRequest {

    /**
     * Milliseconds, passed only to setConnectTimeout; these methods set no read timeout, so the
     * value bounds how long connecting may take.
     */
    private static final int CONNECTION_TIMEOUT = 30000;
    /**
     * First word of the Authorization header value; the key and signature follow it after a space.
     */
    private static final String AUTHORIZATION_HEAD = "RENRERIA";
    /**
     * Copy buffer size in both multipart uploads; in the chunked upload it is also the largest
     * single read, so a 10000-byte slice is read as 4096, 4096 and 1808 bytes.
     */
    private static final int BUFFER_SIZE = 4096;
    /**
     * Stays null until init; each request method checks it and throws IllegalStateException while
     * it is null.
     */
    private static HttpRequest instance;
    /**
     * Sent as the Zushi-Version header on every signed request and logged beside it; it is public
     * and not final, so callers can change what is sent.
     */
    public static String SDK_VERSION_NAME = "2.0.0";
    /**
     * Set by the constructor; read to fetch the access token in both multipart uploads and when
     * ZushiResponseMessage loads its resource strings.
     */
    private static Context mContext;
    /**
     * Starts each multipart part and, with two trailing hyphens, ends the body; the same field
     * also goes into the Content-Type header, so header and body always agree.
     */
    private static String boundary = "----WebKitFormBoundary7utURA5nhB48uhsN";
    /**
     * Multipart framing pieces: two hyphens before the boundary, and CRLF after each part header
     * line and each value.
     */
    private static String twoHyphens = "--";
    private static String lineEnd = "\r\n";

    /**
     * Application key from init; mixed into a newly created installer id and placed before the
     * colon in every Authorization header.
     */
    public static String appKey;

    private static final String TAG = "Zushi-HttpRequest";


    /**
     * Writes the static fields directly, so the values given to the first init call are the ones
     * all requests use.
     */
    private HttpRequest(final String applicationKey, final Context context) {

        appKey = applicationKey;
        mContext = context;
    }

    /**
     * Hashes the text's ASCII bytes with MD5 and returns 32 lowercase hex characters; getBytes
     * encodes any non-ASCII character as '?', and if hashing fails the stack trace is printed and
     * null is returned.
     */
    private static String MD5(String text) {
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            final byte[] array = md.digest(text.getBytes("ASCII"));
            return toHex(array);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a new id from the time in milliseconds, a random number from 1000 to 9999 and the app
     * key; for example, time 123456, random 4321 and key k give the MD5 of 1234564321k.
     */
    private static String createInstallerId() {
        long time = System.currentTimeMillis();

        String installerId = MD5("" + time + (new Random().nextInt(9000) + 1000) + appKey);
        return installerId;
    }

    /**
     * Returns the stored installer id when it is present and non-empty; otherwise creates one,
     * stores it under the same key and returns it. A failure while reading counts as missing, and
     * if createInstallerId returns null, nothing is stored and null is returned.
     */
    private static String getInstallerId() {
        try {
            // Binds the preference helper to the context from CloudInkSpace, not mContext, before
            // the stored id is read.
            CloudBasePreference.setSharedPreference(CloudInkSpace.getCloudInkSpaceContext());
            String installerId = CloudBasePreference.getPreference("edinburgh-installer-id");
            if (installerId != null && installerId.length() > 0) {
                return installerId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when the stored value is missing or empty, and after any exception above.
        String installerId = createInstallerId();
        if (installerId != null && installerId.length() > 0) {
            try {
                // Storing keeps the same id for later requests; a failed store is only printed, so
                // the next call may create a different id.
                CloudBasePreference.setPreference("edinburgh-installer-id", installerId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return installerId;
    }

    /**
     * Tests the default locale string, such as ja_JP or pt_BR, against the supported codes with
     * substring checks in a fixed order, returns the first match and falls back to en. For pt_BR
     * the checks for ja, ru, de, es, fr, ko, zh_TW, zh_CN and nl fail and pt matches; zh_HK
     * matches nothing and yields en.
     */
    public static String getLocale() {
        String locale = Locale.getDefault().toString();
        InkLog.i(TAG, "Locale = " + locale);
        if (locale.contains(Language.JAPAN)) {
            return Language.JAPAN;
        } else if (locale.contains(Language.RUSSIA)) {
            return Language.RUSSIA;
        } else if (locale.contains(Language.GERMANY)) {
            return Language.GERMANY;
        } else if (locale.contains(Language.SPAIN)) {
            return Language.SPAIN;
        } else if (locale.contains(Language.FRANCE)) {
            return Language.FRANCE;
        } else if (locale.contains(Language.KOREA)) {
            return Language.KOREA;
        } else if (locale.contains("zh_TW")) {
            return Language.CHINA_TRADNL;
        } else if (locale.contains("zh_CN")) {
            return Language.CHINA_SIMPLFD;
        } else if (locale.contains(Language.NETHERLANDS)) {
            return Language.NETHERLANDS;
        } else if (locale.contains(Language.PORTUGUESE)) {
            return Language.PORTUGUESE;
        } else if (locale.contains(Language.POLAND)) {
            return Language.POLAND;
        } else if (locale.contains(Language.ITALIAN)) {
            return Language.ITALIAN;
        } else {
            return Language.ENGLISH;
        }
    }

    /**
     * Codes sent in the Accept-Language header; all but the two Chinese ones are also the
     * substrings getLocale searches for.
     */
    public class Language {
        public static final String ENGLISH = "en";
        public static final String JAPAN = "ja";
        public static final String CHINA_SIMPLFD = "zhs";
        public static final String CHINA_TRADNL = "zht";
        public static final String FRANCE = "fr";
        public static final String GERMANY = "de";
        public static final String RUSSIA = "ru";
        public static final String SPAIN = "es";
        public static final String KOREA = "ko";
        public static final String NETHERLANDS = "nl";
        public static final String PORTUGUESE = "pt";
        public static final String POLAND = "pl";
        public static final String ITALIAN = "it";
    }

    /**
     * Header names shared by the signature map and the connection's request properties; the fields
     * are not final, so changing one changes both the signed key and the sent header.
     */
    public final static class RequestHeaders {
        public static String ACCEPT_LANGUAGE = "Accept-Language";
        public static String ACCESS_TOKEN = "Access-Token";
        public static String CONTENT_TYPE = "Content-Type";
        public static String DEVICE_TYPE = "Device-Type";
        public static String INSTALLER_ID = "Installer-Id";
        public static String X_DATE = "X-Date";
        public static String AUTHORIZATION = "Authorization";
        public static String ZUSHI_VERSION = "Zushi-Version";
    }

    /**
     * Result codes stored in AsyncResult. Here SUCCESS means HTTP 200, and FAILURE is set for
     * every other HTTP status, so a 500 reply is reported as 401 and the real status is only
     * logged; CONNECTION_ERROR, CONNECTION_TIMEOUT and UNEXPECTED_ERROR mark exceptions.
     */
    public final static class ZushiResponseCode {
        public static final int UNEXPECTED_ERROR = 1005;
        public static final int SESSION_EXPIRED = 1004;
        public static final int SUCCESS = 200;
        public static final int FAILURE = 401;
        public static final int NO_CONTENT = 1002;
        public static final int PARSE_ERROR = 1001;
        public static final int CONNECTION_ERROR = 1000;
        public static final int CONNECTION_TIMEOUT = 1003;
        public static final int INTERNAL_ERROR = 701;
        public static final int DOCUMENT_NOT_FOUND = 4000;
        public static final int NO_PERMISSION_TO_DELETE_DOCUMENT = 4014;
        public static final int NOTEHUB_SERVICE_ERROR = 2000;
        public static final int BEIJING_SERVICE_ERROR = 1291;
    }

    /**
     * CONNECTION_ERROR and SERVICE_DISABLED are read from mContext's string resources when this
     * class is first used, so init must have run before that; as static finals they then keep that
     * first value.
     */
    public final static class ZushiResponseMessage {
        public static final String INTERNAL_ERROR = "An internal error has occured. Please try again later";
        public static final String CONNECTION_ERROR = mContext.getString(R.string.NoNetworkConnection);
        public static final String SERVICE_DISABLED = mContext.getString(R.string.ServiceIsDisabled);
    }

    /**
     * Initializes {@link HttpRequest}.
     */
    public static void init(final String applicationKey, final Context context) {
        // Only the first call creates the instance; a later call just logs a warning, and its key
        // and context are ignored.
        if (instance == null) {
            instance = new HttpRequest(applicationKey, context);
        } else {
            InkLog.w(TAG, "HttpRequest is already initialized");
        }
    }

    // Uploads the file in parts of at most length bytes, resuming from offset when possible.
    public static AsyncResult sendChunkMultipartRequest(File file, String uploadId, long offset, Long length) {
        // Each pass of the outer loop sends one slice as its own signed request to
        // API.CHUNK_UPLOAD; the returned result is that of the last request made, or of the
        // exception that ended the loop.
        if (instance == null) {
            throw new IllegalStateException("HttpRequest is not initialized");
        }

        AsyncResult asyncResponse = new AsyncResult();
        HttpURLConnection urlConnection = null;
        DataOutputStream dos = null;
        FileInputStream fis = null;
        // Position in the file of the next slice; it is the value sent in each offset part.
        long currentOffset = offset;
        try {
            // length must be non-null: a null length fails when unboxed below and ends in the
            // generic exception handler.
            fis = new FileInputStream(file);

            // To resume, the stream is moved past the bytes already sent. If skip reports nothing
            // skipped or throws, the upload restarts at 0 with no upload id, and any positive skip
            // is treated as having reached offset.
            if (offset > 0) {
                InkLog.w(TAG, "Chunk Upload - Skipping " + offset + " bytes !!!!");
                long loOffset = 0;
                try {
                    loOffset = fis.skip(offset);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (loOffset <= 0) {
                    InkLog.w(TAG, "Failed to skip bytes. Uploading from the beginning !!!");
                    currentOffset = 0;
                    uploadId = "";
                } else {
                    InkLog.d(TAG, "Resuming upload from " + offset + " bytes");
                }
            }
            int bytesRead = 1;
            // One request per slice until the offset reaches the file length; a 10000-byte file
            // with length 4096 takes three requests, at offsets 0, 4096 and 8192, the last
            // carrying 1808 bytes.
            while (currentOffset < file.length()) {
                // Checked before each slice so an interrupt stops the upload between requests; the
                // handler below turns it into UNEXPECTED_ERROR.
                if(Thread.currentThread().isInterrupted()){
                    throw new InterruptedException();
                }

                int bufferSize = BUFFER_SIZE;

                URL url = new URL(API.CHUNK_UPLOAD.getUrl());

                int serverResponseCode = 0;
                String authorization;
                // A new date and signature are made for each slice, so each request carries its
                // own X-Date.
                String httpDate = Utilities.getDate();
                String signature = null;

                // Only the headers in this map are handed to createSignature and then copied onto
                // the connection; Authorization and Zushi-Version are set on the connection
                // without passing through it.
                Map<String, String> requestHeaderData = new LinkedHashMap<>();
                requestHeaderData.put(RequestHeaders.ACCEPT_LANGUAGE, getLocale());
                // The access token is read again for each slice, through UserDao with mContext.
                requestHeaderData.put(RequestHeaders.ACCESS_TOKEN, UserDao.getInstance(mContext).getAccessToken());
                requestHeaderData.put(RequestHeaders.CONTENT_TYPE, "multipart/form-data;boundary=" + boundary);
                requestHeaderData.put(RequestHeaders.DEVICE_TYPE, "Android");
                requestHeaderData.put(RequestHeaders.INSTALLER_ID, getInstallerId());
                requestHeaderData.put(RequestHeaders.X_DATE, httpDate);

                // The multipart body is not given to the signature; only the API, URL and header
                // map are.
                signature = Utilities.createSignature(API.CHUNK_UPLOAD, url, requestHeaderData, null);
                // The header has the form "RENRERIA <appKey>:<signature>".
                authorization = AUTHORIZATION_HEAD + " " + appKey + ":" + signature;
                InkLog.sensitive(TAG, "Authorization = " + authorization);
                InkLog.i(TAG, RequestHeaders.ZUSHI_VERSION + " = " + SDK_VERSION_NAME);

                // Request properties have to be set before getOutputStream opens the connection;
                // HttpURLConnection rejects them afterwards.
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
                urlConnection.setRequestMethod(API.CHUNK_UPLOAD.getMethod());
                urlConnection.setUseCaches(false);

                urlConnection.setRequestProperty(RequestHeaders.ACCEPT_LANGUAGE, requestHeaderData.get(RequestHeaders.ACCEPT_LANGUAGE));
                urlConnection.setRequestProperty(RequestHeaders.CONTENT_TYPE, requestHeaderData.get(RequestHeaders.CONTENT_TYPE));
                urlConnection.setRequestProperty(RequestHeaders.DEVICE_TYPE, requestHeaderData.get(RequestHeaders.DEVICE_TYPE));
                urlConnection.setRequestProperty(RequestHeaders.INSTALLER_ID, requestHeaderData.get(RequestHeaders.INSTALLER_ID));
                urlConnection.setRequestProperty(RequestHeaders.X_DATE, requestHeaderData.get(RequestHeaders.X_DATE));
                urlConnection.setRequestProperty(RequestHeaders.AUTHORIZATION, authorization);
                urlConnection.setRequestProperty(RequestHeaders.ACCESS_TOKEN, requestHeaderData.get(RequestHeaders.ACCESS_TOKEN));
                urlConnection.setRequestProperty(HttpRequest.RequestHeaders.ZUSHI_VERSION,
                        SDK_VERSION_NAME);

                // Parts are written in order: offset, uploadId when one is known, a content-type
                // field, then the file part header. writeBytes keeps only the low byte of each
                // char, which is enough for these ASCII lines.
                dos = new DataOutputStream(urlConnection.getOutputStream());
                dos.writeBytes(twoHyphens + boundary + lineEnd);
                dos.writeBytes("Content-Disposition: form-data; name=\"offset\";" + lineEnd);
                dos.writeBytes(lineEnd);
                dos.write(String.valueOf(currentOffset).getBytes("UTF-8"));
                dos.writeBytes(lineEnd);


                // The first slice of a new upload has no upload id; each later slice sends the id
                // the server returned for the one before.
                if (uploadId != null && !uploadId.isEmpty()) {
                    uploadId = uploadId.trim();
                    dos.writeBytes(twoHyphens + boundary + lineEnd);
                    dos.writeBytes("Content-Disposition: form-data; name=\"uploadId\";" + lineEnd);
                    dos.writeBytes(lineEnd);
                    dos.write(uploadId.getBytes("UTF-8"));
                    dos.writeBytes(lineEnd);
                }

                dos.writeBytes(twoHyphens + boundary + lineEnd);
                dos.writeBytes("Content-Disposition: form-data; name=\"content-type\";" + lineEnd);
                dos.writeBytes(lineEnd + "multipart/form-data" + lineEnd);

                dos.writeBytes(twoHyphens + boundary + lineEnd);
                dos.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"uploadContent" + "\"" + lineEnd);
                dos.writeBytes("Content-Type: multipart/form-data" + "; name= \"file\"" + lineEnd);
                dos.writeBytes(lineEnd);

                dos.flush();
                int bytesRequired = bufferSize;
                int totalBytesReadInCurrentUpload = 0;

                byte[] buffer = new byte[bufferSize];

                // Counts down the bytes this slice may still take, and each read asks for a full
                // buffer or the smaller remainder. With length 10000, reads of 4096 and 4096 leave
                // 1808, so the third read asks for 1808 and the count reaches 0.
                int loBytesRequired = length.intValue();
                while (true) {
                    if(Thread.currentThread().isInterrupted()){
                        throw new InterruptedException();
                    }

                    if (loBytesRequired < bufferSize) {
                        bytesRequired = loBytesRequired;
                    }

                    // Reading stops at end of file (-1) or once the quota is used, so the final
                    // slice may carry fewer than length bytes.
                    bytesRead = fis.read(buffer, 0, bytesRequired);

                    if (bytesRead == -1) {
                        break;
                    }

                    dos.write(buffer, 0, bytesRead);
                    totalBytesReadInCurrentUpload += bytesRead;

                    loBytesRequired = loBytesRequired - bytesRead;
                    if (loBytesRequired < 1) {
                        break;
                    }

                    bytesRequired = bufferSize;
                }

                InkLog.e(TAG, "Uploading bytes #" + totalBytesReadInCurrentUpload);

                dos.flush();

                // The closing boundary with two trailing hyphens marks the end of the multipart
                // body.
                dos.writeBytes(lineEnd);
                dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                dos.flush();
                dos.close();

                // getResponseCode sends the request and waits. An exception whose message contains
                // authentication challenge gets one more getResponseCode call. Any other exception
                // is rethrown, including the InterruptedException thrown here, whose message is
                // null.
                try {
                    serverResponseCode = urlConnection.getResponseCode();
                    if(Thread.currentThread().isInterrupted()){
                        throw new InterruptedException();
                    }
                } catch (Exception e) {
                    if (e.getMessage() == null || !(e.getMessage().contains("authentication challenge"))) {
                        throw e;
                    }
                    InkLog.e(TAG, "Authentication challenge exception. Calling getResponseCode again.");
                    serverResponseCode = urlConnection.getResponseCode();
                }

                // Only 200 counts as success; any other status ends the whole upload after this
                // slice.
                if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                    InputStream instream = urlConnection.getInputStream();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(instream));
                    StringBuilder sb = new StringBuilder();
                    String jsonData;
                    // readLine drops line breaks, so a multi-line JSON reply is joined into one
                    // line before it is parsed.
                    while ((jsonData = rd.readLine()) != null) {
                        sb.append(jsonData);
                    }

                    instream.close();
                    rd.close();
                    jsonData = sb.toString();
                    InkLog.sensitive("API RESPOSNE ", "Response of request is\n" + serverResponseCode + ":" + jsonData);
                    // SUCCESS and the data are set before parsing; if upload_id is absent,
                    // getString throws and the generic handler replaces the code.
                    asyncResponse.setResponseCode(ZushiResponseCode.SUCCESS);
                    asyncResponse.setData(jsonData);

                    JSONObject jObj = new JSONObject(jsonData);
                    uploadId = jObj.getString("upload_id");
                    // The offset advances by the bytes actually sent, not by length, so a short
                    // final slice still lands exactly on the file length.
                    currentOffset = currentOffset + totalBytesReadInCurrentUpload;

                    // Upload id and offset are saved after every accepted slice, so the stored
                    // pair points at the next slice to send.
                    CloudBasePreference.setPreference("pref_chunk_upload_id", uploadId);
                    CloudBasePreference.setPreference("pref_chunk_off_set", currentOffset);

                    // Sleeping 1 ms throws InterruptedException at once if the thread was
                    // interrupted, giving one more point where a cancel takes effect.
                    Thread.sleep(1);

                } else {

                    // getErrorStream can return null when the reply has no body; the data is then
                    // the empty string.
                    InputStream instream = urlConnection.getErrorStream();
                    StringBuilder sb = new StringBuilder();
                    String jsonData;
                    if (instream != null) {
                        BufferedReader rd = new BufferedReader(new InputStreamReader(instream));
                        while ((jsonData = rd.readLine()) != null) {
                            sb.append(jsonData);
                        }

                        instream.close();
                        rd.close();
                    }

                    jsonData = sb.toString();
                    InkLog.sensitive("API RESPOSNE ", "Response of request is\n" + serverResponseCode + ":" + jsonData);
                    asyncResponse.setResponseCode(ZushiResponseCode.FAILURE);
                    asyncResponse.setData(jsonData);
                    // Leaves the outer loop, so the FAILURE result and error body are returned.
                    break;
                }
            }
        } catch (InterruptedException e) {
            InkLog.e(TAG, "Upload thread interrupted. Canceling current upload!!!");
            asyncResponse.setResponseCode(ZushiResponseCode.UNEXPECTED_ERROR);
            asyncResponse.setData(ZushiResponseMessage.INTERNAL_ERROR);
        } catch (java.net.SocketTimeoutException e) {
            InkLog.e("API RESPOSNE ", "Connection Timeout !!!!");
            e.printStackTrace();
            asyncResponse.setResponseCode(ZushiResponseCode.CONNECTION_TIMEOUT);
            asyncResponse.setData(ZushiResponseMessage.CONNECTION_ERROR);
            asyncResponse.setException(e);
        } catch (Exception e) {
            // Waits one second, then reports CONNECTION_ERROR when Utilities.isOnline says offline
            // and UNEXPECTED_ERROR otherwise; both carry the connection error message and the
            // exception.
            InkLog.e("API RESPOSNE ", "error occured on connection");

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            e.printStackTrace();
            boolean isNetworkAvailable = Utilities.isOnline();
            if (!isNetworkAvailable) {
                asyncResponse.setResponseCode(ZushiResponseCode.CONNECTION_ERROR);
                asyncResponse.setData(ZushiResponseMessage.CONNECTION_ERROR);
                asyncResponse.setException(e);
            } else {
                asyncResponse.setResponseCode(ZushiResponseCode.UNEXPECTED_ERROR);
                asyncResponse.setData(ZushiResponseMessage.CONNECTION_ERROR);
                asyncResponse.setException(e);
            }
        } finally {
            // The file stream is closed whatever path ended the upload.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return asyncResponse;
    }

    /**
     * This method creates the HTTP multipart request that uploads a document with its file.
     *
     * @param serviceDataPath API to call
     * @param file            file to upload
     * @param pageArgs        It is URL path request arguments
     * @return {@link AsyncResult} holding the response code and data of the Rest Api.
     */
    public static AsyncResult sendMultipartRequest(final API serviceDataPath, final String document, File file, long lastSyncDate, String asyncUploadId, String requestId, final Object... pageArgs) {
        // Sends one signed multipart request carrying the document, optional fields and the whole
        // file, then turns the reply into an AsyncResult.
        if (instance == null) {
            throw new IllegalStateException("HttpRequest is not initialized");
        }

        AsyncResult asyncResponse = new AsyncResult();

        HttpURLConnection urlConnection = null;
        DataOutputStream out = null;

        // Calling with no page arguments still gives a non-null empty array, so getUrl(pageArgs)
        // is used; only an explicit null array falls back to getUrl().
        String path = pageArgs != null ? serviceDataPath.getUrl(pageArgs) : serviceDataPath.getUrl();
        FileInputStream fileInputStream = null;
        try {
            URL url = new URL(path);
            String authorization;
            // The date is taken once and used both in the signature and in the X-Date header, so
            // the two match.
            String state = Utilities.getDate();

            String signature = null;

            Map<String, String> map = new LinkedHashMap<>();
            map.put(RequestHeaders.ACCEPT_LANGUAGE, getLocale());
            map.put(RequestHeaders.ACCESS_TOKEN, UserDao.getInstance(mContext).getAccessToken());
            map.put(RequestHeaders.CONTENT_TYPE, "multipart/form-data;boundary=" + boundary);
            map.put(RequestHeaders.DEVICE_TYPE, "Android");
            map.put(RequestHeaders.INSTALLER_ID, getInstallerId());
            map.put(RequestHeaders.X_DATE, state);

            signature = Utilities.createSignature(serviceDataPath, url, map, null);
            authorization = AUTHORIZATION_HEAD + " " + appKey + ":" + signature;
            InkLog.sensitive(TAG, "Authorization = " + authorization);
            InkLog.i(TAG, RequestHeaders.ZUSHI_VERSION + " = " + SDK_VERSION_NAME);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);

            urlConnection.setRequestMethod(serviceDataPath.getMethod());
            urlConnection.setUseCaches(false);

            urlConnection.setRequestProperty(RequestHeaders.ACCEPT_LANGUAGE, map.get(RequestHeaders.ACCEPT_LANGUAGE));
            urlConnection.setRequestProperty(RequestHeaders.CONTENT_TYPE, map.get(RequestHeaders.CONTENT_TYPE));
            urlConnection.setRequestProperty(RequestHeaders.DEVICE_TYPE, map.get(RequestHeaders.DEVICE_TYPE));
            urlConnection.setRequestProperty(RequestHeaders.INSTALLER_ID, map.get(RequestHeaders.INSTALLER_ID));
            urlConnection.setRequestProperty(RequestHeaders.X_DATE, map.get(RequestHeaders.X_DATE));
            urlConnection.setRequestProperty(RequestHeaders.AUTHORIZATION, authorization);
            urlConnection.setRequestProperty(RequestHeaders.ACCESS_TOKEN, map.get(RequestHeaders.ACCESS_TOKEN));
            urlConnection.setRequestProperty(HttpRequest.RequestHeaders.ZUSHI_VERSION,
                    SDK_VERSION_NAME);

            // The document part comes first; document must be non-null, since getBytes on null
            // throws and ends in the generic handler.
            out = new DataOutputStream(urlConnection.getOutputStream());

            out.writeBytes(twoHyphens + boundary + lineEnd);
            out.writeBytes("Content-Disposition: form-data; name=\"document\";" + lineEnd);
            out.writeBytes(lineEnd);
            out.write(document.getBytes("UTF-8"));
            out.writeBytes(lineEnd);

            // lastSyncDate is written only for API.UPDATE_DOCUMENT and ignored for any other API.
            if (serviceDataPath == API.UPDATE_DOCUMENT) {
                out.writeBytes(twoHyphens + boundary + lineEnd);
                out.writeBytes("Content-Disposition: form-data; name=\"lastSyncDate\";" + lineEnd);
                out.writeBytes(lineEnd);
                out.write(String.valueOf(lastSyncDate).getBytes());
                out.writeBytes(lineEnd);
            }

            InkLog.d(TAG, "Upload_ID = " + asyncUploadId);
            if (asyncUploadId != null && !asyncUploadId.isEmpty()) {
                asyncUploadId = asyncUploadId.trim();
                out.writeBytes(twoHyphens + boundary + lineEnd);
                out.writeBytes("Content-Disposition: form-data; name=\"uploadId\";" + lineEnd);
                out.writeBytes(lineEnd);
                out.write(asyncUploadId.getBytes("UTF-8"));
                out.writeBytes(lineEnd);
            }

            // The uploadId and requestId parts are each added only when non-empty, after trimming
            // whitespace.
            if (requestId != null && !requestId.isEmpty()) {
                requestId = requestId.trim();
                out.writeBytes(twoHyphens + boundary + lineEnd);
                out.writeBytes("Content-Disposition: form-data; name=\"requestId\";" + lineEnd);
                out.writeBytes(lineEnd);
                out.write(requestId.getBytes("UTF-8"));
                out.writeBytes(lineEnd);
            }

            out.writeBytes(twoHyphens + boundary + lineEnd);
            out.writeBytes("Content-Disposition: form-data; name=\"content-type\";" + lineEnd);
            out.writeBytes(lineEnd + "multipart/form-data" + lineEnd);

            out.writeBytes(twoHyphens + boundary + lineEnd);
            out.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"uploadContent" + "\"" + lineEnd);
            out.writeBytes("Content-Type: multipart/form-data" + "; name= \"file\"" + lineEnd);
            out.writeBytes(lineEnd);

            int bytesRead, bufferSize;

            bytesRead = 0;
            bufferSize = BUFFER_SIZE;
            byte[] buffer = new byte[bufferSize];

            // A null or empty file still gets a file part header, but no content.
            if (file != null && file.length() > 0) {
                // The file is streamed in BUFFER_SIZE reads with a flush after each, so a
                // 10000-byte file is typically written as 4096, 4096 and 1808 bytes.
                fileInputStream = new FileInputStream(file);
                while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        InkLog.e(TAG, "Uploading thread interrupted. Cancelling current upload !!!");
                        asyncResponse.setResponseCode(ZushiResponseCode.UNEXPECTED_ERROR);
                        asyncResponse.setData(ZushiResponseMessage.INTERNAL_ERROR);
                        // A cancelled upload ends here without waiting for a response
                        return asyncResponse;
                    }
                    out.write(buffer, 0, bytesRead);
                    out.flush();
                    // The 1 ms sleep throws InterruptedException if the thread was interrupted;
                    // the outer handler reports that as UNEXPECTED_ERROR.
                    Thread.sleep(1);
                }

                out.flush();
            }

            out.writeBytes(lineEnd);
            out.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            out.flush();
            out.close();

            int serverResponseCode = 0;
            try {
                // Same single retry on an authentication challenge as in the chunked upload; the
                // interrupt check after it turns a late cancel into UNEXPECTED_ERROR even if the
                // server replied.
                serverResponseCode = urlConnection.getResponseCode();
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
            } catch (Exception e) {
                if (e.getMessage() == null || !(e.getMessage().contains("authentication challenge"))) {
                    throw e;
                }
                InkLog.e(TAG, "Authentication challenge exception. Calling getResponseCode again.");
                serverResponseCode = urlConnection.getResponseCode();
            }

            // Only 200 is SUCCESS; any other status becomes FAILURE with the error body, and the
            // status itself is only logged.
            if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                InputStream instream = urlConnection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(instream));
                StringBuilder sb = new StringBuilder();
                String jsonData;
                while ((jsonData = rd.readLine()) != null) {
                    sb.append(jsonData);
                }

                instream.close();
                jsonData = sb.toString();
                InkLog.sensitive("API RESPOSNE ", "Response of request is\n" + serverResponseCode + ":" + jsonData);
                asyncResponse.setResponseCode(ZushiResponseCode.SUCCESS);
                asyncResponse.setData(jsonData);
            } else {
                InputStream instream = urlConnection.getErrorStream();
                StringBuilder sb = new StringBuilder();
                String jsonData;
                if (instream != null) {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(instream));
                    while ((jsonData = rd.readLine()) != null) {
                        sb.append(jsonData);
                    }

                    instream.close();
                }

                jsonData = sb.toString();
                InkLog.sensitive("API RESPOSNE ", "Response of request is\n" + serverResponseCode + ":" + jsonData);
                asyncResponse.setResponseCode(ZushiResponseCode.FAILURE);
                asyncResponse.setData(jsonData);

            }

        } catch (InterruptedException e) {
            // Handlers match those of the chunked upload: cancel, timeout, then a one-second pause
            // and a connectivity check.
            InkLog.e(TAG, "Upload thread interrupted. Canceling current upload!!!");
            asyncResponse.setResponseCode(ZushiResponseCode.UNEXPECTED_ERROR);
            asyncResponse.setData(ZushiResponseMessage.INTERNAL_ERROR);
        } catch (java.net.SocketTimeoutException e) {
            InkLog.e("API RESPOSNE ", "Connection Timeout !!!!");
            e.printStackTrace();
            asyncResponse.setResponseCode(ZushiResponseCode.CONNECTION_TIMEOUT);
            asyncResponse.setData(ZushiResponseMessage.CONNECTION_ERROR);
            asyncResponse.setException(e);
        } catch (Exception e) {
            InkLog.e("API RESPOSNE ", "error occured on connection");

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            e.printStackTrace();
            boolean isNetworkAvailable = Utilities.isOnline();
            if (!isNetworkAvailable) {
                asyncResponse.setResponseCode(ZushiResponseCode.CONNECTION_ERROR);
                asyncResponse.setData(ZushiResponseMessage.CONNECTION_ERROR);
                asyncResponse.setException(e);
            } else {
                asyncResponse.setResponseCode(ZushiResponseCode.UNEXPECTED_ERROR);
                asyncResponse.setData(ZushiResponseMessage.CONNECTION_ERROR);
                asyncResponse.setException(e);
            }
        } finally {
            // Closes the file and data streams and disconnects on every path, including the early
            // return for an interrupted upload.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return asyncResponse;
    }

    /**
     * This method create the HTTP Request.
     *
     * @param serviceDataPath location
     * @param content         of request
     * @return {@link AsyncResult} holding the response code and data of the Rest Api.
     */

    public static AsyncResult sendRequest(final API serviceDataPath, final Map<String, String> content) {
        // Passes a one-element array holding null, so the varargs overload calls getUrl with that
        // array rather than getUrl().
        return sendRequest(serviceDataPath, content, new Object[]{null});
    }

    /**
     * Formats each byte as two lowercase hex digits; %x treats a negative byte as unsigned, so -1
     * gives ff and 10 gives 0a.
     */
    private static String toHex(byte[] buffer) {
        StringBuilder sb = new StringBuilder();
        for (byte b : buffer) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * This method create the HTTP Request.
     *
     * @param serviceDataPath location
     * @param content         of request
     * @param pageArgs        It is URL path request arguments
     * @return {@link AsyncResult} holding the response code and data of the Rest Api.
     */
    public static AsyncResult sendRequest(final API serviceDataPath, final Map<String, String> content, final Object... pageArgs) {
        if (instance == null) {
            throw new IllegalStateException("HttpRequest is not initialized");
        }

        // Builds the header map, signs it together with the JSON body when there is one, sends
        // that body or a raw file, and reads the reply.
        AsyncResult asyncResponse = new AsyncResult();
        String path = pageArgs != null ? serviceDataPath.getUrl(pageArgs) : serviceDataPath.getUrl();

        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(path);

            String authorization;
            String state = Utilities.getDate();

            String signature = null;

            Map<String, String> map = new LinkedHashMap<>();
            map.put(RequestHeaders.ACCEPT_LANGUAGE, getLocale());

            // The access token goes into the signed map, and later onto the connection, only when
            // the API requires one.
            if (serviceDataPath.requiredAccessToken) {
                map.put(RequestHeaders.ACCESS_TOKEN, UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAccessToken());
            }

            // For file APIs the caller's content map supplies the Content-Type and the file path,
            // so content must be non-null then.
            if (!serviceDataPath.isFile) {
                map.put(RequestHeaders.CONTENT_TYPE, "application/json");
            } else {
                map.put(RequestHeaders.CONTENT_TYPE, content.get("content-type"));
            }

            map.put(RequestHeaders.DEVICE_TYPE, "Android");
            map.put(RequestHeaders.INSTALLER_ID, getInstallerId());
            map.put(RequestHeaders.X_DATE, state);

            String body = null;
            // A JSON body is built only for non-file APIs with a non-empty content map; the same
            // string is signed and then sent.
            if (!serviceDataPath.isFile && content != null && content.size() > 0) {
                body = Utilities.createRequestBody(content);
            }

            signature = Utilities.createSignature(serviceDataPath, url, map, body);
            authorization = AUTHORIZATION_HEAD + " " + appKey + ":" + signature;
            InkLog.sensitive(TAG, "Authorization = " + authorization);
            InkLog.i(TAG, RequestHeaders.ZUSHI_VERSION + " = " + SDK_VERSION_NAME);

            urlConnection = (HttpURLConnection) url.openConnection();
            // Output stays off unless a body is written below, so a request without content sends
            // no body.
            urlConnection.setDoOutput(false);
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);

            urlConnection.setRequestMethod(serviceDataPath.getMethod());

            urlConnection.setRequestProperty(RequestHeaders.ACCEPT_LANGUAGE, map.get(RequestHeaders.ACCEPT_LANGUAGE));
            urlConnection.setRequestProperty(RequestHeaders.CONTENT_TYPE, map.get(RequestHeaders.CONTENT_TYPE));
            urlConnection.setRequestProperty(RequestHeaders.DEVICE_TYPE, map.get(RequestHeaders.DEVICE_TYPE));
            urlConnection.setRequestProperty(RequestHeaders.INSTALLER_ID, map.get(RequestHeaders.INSTALLER_ID));
            urlConnection.setRequestProperty(RequestHeaders.X_DATE, map.get(RequestHeaders.X_DATE));
            urlConnection.setRequestProperty(RequestHeaders.AUTHORIZATION, authorization);
            urlConnection.setRequestProperty(HttpRequest.RequestHeaders.ZUSHI_VERSION,
                    SDK_VERSION_NAME);
            // Asks the server to close the connection after this reply instead of keeping it for
            // reuse.
            urlConnection.setRequestProperty("Connection", "close");

            if (serviceDataPath.requiredAccessToken) {
                urlConnection.setRequestProperty(RequestHeaders.ACCESS_TOKEN, UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAccessToken());
            }

            urlConnection.setUseCaches(false);

            // File APIs send the file's raw bytes as the body in 2048-byte pieces, not as
            // multipart; both streams are closed even when copying fails.
            if (serviceDataPath.isFile) {
                urlConnection.setDoOutput(true);
                OutputStream out = urlConnection.getOutputStream();
                try {
                    InputStream in = new FileInputStream(content.get("file-path"));
                    try {
                        System.out.println("Inout stream=" + in);

                        byte[] buf = new byte[2048];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                    } finally {
                        in.close();
                    }
                } finally {
                    out.close();
                }
            } else if (body != null && body.length() > 0) {
                urlConnection.setDoOutput(true);
                // The JSON body is written with the platform default charset and flushed before
                // the response is requested.
                OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
                wr.write(body);
                wr.flush();
            }

            int serverResponseCode = 0;
            try {
                // Same single retry on an authentication challenge message as in the uploads.
                serverResponseCode = urlConnection.getResponseCode();
            } catch (Exception e) {
                if (e.getMessage() == null || !(e.getMessage().contains("authentication challenge"))) {
                    throw e;
                }
                InkLog.e(TAG, "Authentication challenge exception. Calling getResponseCode again.");
                serverResponseCode = urlConnection.getResponseCode();
            }

            if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                InputStream instream = urlConnection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(instream));
                StringBuilder sb = new StringBuilder();
                String jsonData;
                while ((jsonData = rd.readLine()) != null) {
                    sb.append(jsonData);
                }

                instream.close();
                jsonData = sb.toString();
                InkLog.sensitive("API RESPONSE ", "Response of request is\n" + serverResponseCode + ":" + jsonData);
                asyncResponse.setResponseCode(ZushiResponseCode.SUCCESS);
                asyncResponse.setData(jsonData);
            } else {
                InputStream instream = urlConnection.getErrorStream();
                StringBuilder sb = new StringBuilder();
                String jsonData;
                if (instream != null) {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(instream));
                    while ((jsonData = rd.readLine()) != null) {
                        sb.append(jsonData);
                    }

                    instream.close();
                }

                jsonData = sb.toString();
                InkLog.sensitive("API RESPONSE ", "Response of request is\n" + serverResponseCode + ":" + jsonData);
                asyncResponse.setResponseCode(ZushiResponseCode.FAILURE);
                asyncResponse.setData(jsonData);
            }

        } catch (java.net.SocketTimeoutException e) {
            InkLog.e("API RESPOSNE ", "Connection Timeout !!!!");
            e.printStackTrace();
            asyncResponse.setResponseCode(ZushiResponseCode.CONNECTION_TIMEOUT);
            asyncResponse.setData(ZushiResponseMessage.CONNECTION_ERROR);
            asyncResponse.setException(e);
        } catch (Exception e) {
            InkLog.e("API RESPOSNE ", "error occured on connection\n");
            e.printStackTrace();
            // Unlike the uploads, no pause is made before the connectivity check.
            boolean isNetworkAvailable = Utilities.isOnline();
            if (!isNetworkAvailable) {
                asyncResponse.setResponseCode(ZushiResponseCode.CONNECTION_ERROR);
                asyncResponse.setData(ZushiResponseMessage.CONNECTION_ERROR);
                asyncResponse.setException(e);
            } else {
                asyncResponse.setResponseCode(ZushiResponseCode.UNEXPECTED_ERROR);
                asyncResponse.setData(ZushiResponseMessage.CONNECTION_ERROR);
                asyncResponse.setException(e);
            }
        }
        return asyncResponse;
    }
    /**
     * This method create the HTTP GET Request.
     *
     * @param path the URL
     * @return the response body, or null if the request did not succeed.
     */

    public static byte[] sendRequest(final String path) {
        // Only a plain GET follows: no signature, token or other API headers are sent.
        if (instance == null) {
            throw new IllegalStateException("HttpRequest is not initialized");
        }

        byte resultdata[] = null;
        HttpURLConnection urlConnection = null;
        try {

            InkLog.i(TAG, "Requesting Data From Remote URL...");
            InkLog.sensitive(TAG, "URL : " + path);

            // A null path, or the text null in any case, returns null before any connection is
            // made.
            if (path == null || path.equalsIgnoreCase("null"))
                return null;

            URL url = new URL(path);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(false);
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);

            urlConnection.setRequestMethod("GET");

            urlConnection.setUseCaches(false);

            int serverResponseCode = 0;
            try {
                serverResponseCode = urlConnection.getResponseCode();
            } catch (Exception e) {
                if (e.getMessage() == null || !(e.getMessage().contains("authentication challenge"))) {
                    throw e;
                }
                InkLog.e(TAG, "Authentication challenge exception. Calling getResponseCode again.");
                serverResponseCode = urlConnection.getResponseCode();
            }

            // Only a 200 yields data, read fully into memory in 1024-byte pieces; any other status
            // or any exception returns null.
            if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                InputStream instream = urlConnection.getInputStream();

                byte[] buf = new byte[1024];
                int len;
                while ((len = instream.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
                }

                resultdata = outputStream.toByteArray();
                instream.close();
            }

        } catch (Exception e) {
            InkLog.e("API RESPOSNE ", "error occured on connection\n");
            e.printStackTrace();
        }

        return resultdata;
    }

}
