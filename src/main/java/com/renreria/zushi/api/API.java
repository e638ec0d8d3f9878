package com.renreria.zushi.api;

import android.content.Context;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.helpers.InkLog;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.json.JSONObject;

import app.network.ServerAddress;

/**
 * API contains actual url, method and token usage information for every API which
 * can be called through Cloud Ink Space SDK.
 * <p>
 * API constants for InkSpace are available for production as well as staging.
 * The target server (Dev, Staging 1, Staging 2 or Production) is chosen from a local config file.
 */
public final class API {

    /**
     * BEIJING URLs; for Common web services
     */
    private static final String[] BEIJING_URL_POOL = {"http://203.0.113.10/BeijingApi1.2",
            "http://beijing-stg1.example/BeijingApi1.2",
            "http://stg2-cloudapi.example", "https://cloudapi.example"};

    /**
     * Staging URL for Beijing target
     */
    private static final String BEIJING_STAGING_URL = "https://stage-accounts-inkspace.example/tko-cloudapi";

    /**
     * INKSPACE URLs; for InkSpace web services
     */
    private static final String[] INKSPACE_URL_POOL = {"http://203.0.113.11/InkSpace",
            "http://edinburgh-stg1.example",
            "http://edinburgh-stg2.example",
            "https://inkspaceapi.example"};

    /**
     * Staging URL for InkSpace target
     */
    private static final String INKSPACE_STAGING_URL = "https://stage-accounts-inkspace.example";

    /**
     * BEIJING_WEB_URLs; for LoginUrl, SignupUrl
     * <p>
     * first placeholder in the format is replaced with the name of the web page.
     */
    private static final String[] BEIJING_WEB_URL_POOL = {"http://203.0.113.10/BeijingWeb1.2/%s?apptoken=%s&lang=%s",
            "http://beijing-stg1.example/%s?apptoken=%s&lang=%s",
            "https://stg2-cloud.example/%s?apptoken=%s&lang=%s",
            "https://cloud.example/%s?apptoken=%s&lang=%s"};

    /**
     * To identify required logout status of beijing error responses
     */
    public static final String[] BEIJING_FAILURE = {"1291",
                                            "1294",
                                            "1295",
                                            "1297",
                                            "1298",
                                            "2001",
                                            "2002"};

    /**
     * To identify failure status of InkSpace error responses
     */
    public static final String[] INKSPACE_FAILURE = {"1291",
                                            "1293",
                                            "1294",
                                            "1295",
                                            "1297",
                                            "2001",
                                            "2002",
                                            "2004",
                                            "1215"};

    private static final String TARGET_SERVER_CONFIG_FILE = "targetserver.config";
    private static final String DEV_KEY = "d7eAyvGA";
    private static final String STG_2_KEY = "meVUx2XW";
    private static final String STG_1_KEY = "WPsas4wg";
    private static final String DEFAULT_SERVER_KEY = STG_2_KEY;
    /**
     * Stays DEV until setTargetServerDetails runs, so calling initializeAllAPIs directly builds
     * every URL from the DEV pool entries.
     */
    private static TargetServer TARGET_SERVER = TargetServer.DEV;
    private static final boolean IS_PRODUCTION_RELEASE = true;

    public final boolean requiredAccessToken;
    public final boolean isFile;
    private final String url;
    private final String method;

    /* APIs (URLs) */

    public static API LOGIN_API;
    public static API REGISTRATION_API;
    public static API ACCESS_TOKEN_API; //String.format(url, tempToken)
    public static API LOGOUT_API;
    public static API PROFILE_AUTO_LOGIN;
    public static API DEVICE_LIST_AUTO_LOGIN;
    public static API EDINBURGH_INIT;
    public static API CREATE_DOCUMENT;
    public static API UPDATE_DOCUMENT;
    public static API DELETE_DOCUMENT; //String.format(url, documentId, documentVersion, forceDelete)
    public static API DOWNLOAD_SYNC;
    public static API GET_DOCUMENT;    //String.format(url, "docid")
    public static API GET_ELEMENT;     //String.format(url, elementId, version)
    public static API UPLOAD_CONFIGURATION;
    public static API COPY_DOCUMENT;
    public static API CHUNK_UPLOAD;
    public static API ABORT_CHUNK_UPLOAD;
    public static API GET_REQUEST_STATUS; //String.format(url, requestId)

    /* WEB URLS */
    public static String BEIJING_WEBURL_TEMPLATE;

    /**
     * Refers application's build release configuration
     * <li> Production | Staging</li>
     *
     * @see #LOGIN_API
     * @see #REGISTRATION_API
     */
    public enum Configuration {
        /**
         * Targets Production servers
         */
        PRODUCTION,
        /**
         * Targets staging servers
         */
        STAGING
    }

    /**
     * Declaration order is load-bearing: DEV, STG_1, STG_2 and PRODUCTION are ordinals 0 to 3 into
     * each URL pool.
     */
    public enum TargetServer {
        DEV, STG_1, STG_2, PRODUCTION
    }

    /**
     * Represents an API endpoint.
     *
     * @param url                 API url endpoint
     * @param method              HTTP call method, e.g. GET, POST or DELETE
     * @param requiredAccessToken True if API call requires Access Token with header information
     */
    public API(String url, String method, boolean requiredAccessToken) {
        this.url = url;
        this.method = method;
        this.requiredAccessToken = requiredAccessToken;
        // This constructor always sets isFile to false.
        this.isFile = false;
    }

    private static String getBeijingURLFromPool(Configuration configuration) {
        // Both pool getters index their arrays by TargetServer ordinal, so the enum order must
        // match the pool order and every pool needs one entry per constant. A new constant without
        // a matching entry throws ArrayIndexOutOfBoundsException. STAGING ignores TARGET_SERVER
        // and always returns the fixed staging URL. The configuration must not be null.
        return ServerAddress.resolve(configuration.equals(Configuration.STAGING) ? BEIJING_STAGING_URL : BEIJING_URL_POOL[TARGET_SERVER.ordinal()]);
    }

    private static String getBeijingWebURLFromPool() {
        // Unlike the API pools, the web URL template ignores Configuration and always follows
        // TARGET_SERVER, even under STAGING.
        return ServerAddress.resolve(BEIJING_WEB_URL_POOL[TARGET_SERVER.ordinal()]);
    }

    private static String getInkSpaceURLFromPool(Configuration configuration) {
        return ServerAddress.resolve(configuration.equals(Configuration.STAGING) ? INKSPACE_STAGING_URL : INKSPACE_URL_POOL[TARGET_SERVER.ordinal()]);
    }

    /**
     * Reads the saved config and decides the target server
     * on which the client SDK needs to point.
     *
     * @return the configuration specified in the {@link #TARGET_SERVER_CONFIG_FILE}
     */
    private static String getTargetServerConfiguration() {
        try {
            InputStream inputStream = CloudInkSpace.getCloudInkSpaceContext().openFileInput(TARGET_SERVER_CONFIG_FILE);
            if (inputStream != null) {
                StringBuilder stringBuilder = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                inputStream.close();
                String config = stringBuilder.toString();
                JSONObject jsonObject = new JSONObject(config);
                // Lines are joined with no separator, so a key split across lines still parses.
                // Any key other than the three known ones later selects PRODUCTION.
                return jsonObject.optString("target_server", "");
            }
        } catch (Exception e) {
            InkLog.printStackTrace(e);
        }
        // Reached when the file cannot be opened or parsed; callers treat "" as the production
        // choice.
        return "";
    }

    /**
     * Builds all API url endpoints used by Cloud Ink Space SDK for the given
     * configuration and the current target server.
     * <li> Production | Staging</li>
     */
    public static void initializeAllAPIs(Configuration configuration) {
        // Until this method runs, every API field and this template are null.
        BEIJING_WEBURL_TEMPLATE = getBeijingWebURLFromPool();
        LOGIN_API = new API(getBeijingURLFromPool(configuration) + "/getLoginUrl", "GET", false);
        REGISTRATION_API = new API(getBeijingURLFromPool(configuration) + "/getSignupUrl", "GET", false);
        ACCESS_TOKEN_API = new API(getBeijingURLFromPool(configuration) + "/getAccessToken?temp_token=%s", "GET", false);
        LOGOUT_API = new API(getBeijingURLFromPool(configuration) + "/logout", "GET", true);
        PROFILE_AUTO_LOGIN = new API(getBeijingURLFromPool(configuration) + "/user/getAutoLogin?urlPath=USER_PROFILE", "GET", true);
        DEVICE_LIST_AUTO_LOGIN = new API(getBeijingURLFromPool(configuration) + "/user/getAutoLogin?urlPath=DEVICE_LIST", "GET", true);
        EDINBURGH_INIT = new API(getInkSpaceURLFromPool(configuration) + "/init", "GET", true);
        CREATE_DOCUMENT = new API(getInkSpaceURLFromPool(configuration) + "/document", "POST", true);
        UPDATE_DOCUMENT = new API(getInkSpaceURLFromPool(configuration) + "/document/edit", "POST", true);
        // The %d slots need integer arguments. For example, getUrl("abc", 3, 1) ends in
        // "?id=abc&version=3&force_delete=1", while a String passed for %d throws
        // IllegalFormatConversionException.
        DELETE_DOCUMENT = new API(getInkSpaceURLFromPool(configuration) + "/document?id=%s&version=%d&force_delete=%d", "DELETE", true);
        // The page size is fixed in the URL, so each sync request asks for 10 items.
        DOWNLOAD_SYNC = new API(getInkSpaceURLFromPool(configuration) + "/document/sync?pageSize=10", "GET", true);
        GET_DOCUMENT = new API(getInkSpaceURLFromPool(configuration) + "/document/change?id=%s", "GET", true);
        GET_ELEMENT = new API(getInkSpaceURLFromPool(configuration) + "/document/page/element?id=%s&version=%d", "GET", true);
        UPLOAD_CONFIGURATION = new API(getInkSpaceURLFromPool(configuration) + "/upload_config", "GET", true);
        COPY_DOCUMENT = new API(getInkSpaceURLFromPool(configuration) + "/document/copy", "POST", true);
        CHUNK_UPLOAD = new API(getInkSpaceURLFromPool(configuration) + "/document/chunk", "POST", true);
        ABORT_CHUNK_UPLOAD = new API(getInkSpaceURLFromPool(configuration) + "/document/chunk/abort", "POST", true);
        GET_REQUEST_STATUS = new API(getInkSpaceURLFromPool(configuration) + "/request/status?id=%s", "GET", true);
    }

    /**
     * Exact string match against BEIJING_FAILURE; a null status matches nothing and returns false.
     */
    public static boolean isBeijingLogoutStatus(String status) {
        for (String beijingFailureStatus : BEIJING_FAILURE) {
            if (beijingFailureStatus.equals(status)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInkSpaceFailureStatus(String status) {
        for (String inkSpaceFailureStatus : INKSPACE_FAILURE) {
            if (inkSpaceFailureStatus.equals(status)) {
                return true;
            }
        }
        // Beijing logout codes also count as InkSpace failures. For example, "1298" is absent from
        // INKSPACE_FAILURE but still returns true.
        return isBeijingLogoutStatus(status);
    }

    /**
     * Sets the target server for communication.
     * The config is initialized from targetserver.config file.
     */
    public static void setTargetServerDetails(Configuration configuration) {
        // An empty result (missing file, bad JSON or no "target_server" key) matches no case and
        // falls to PRODUCTION.
        String targetServerConfig = getTargetServerConfiguration();
        switch (targetServerConfig) {
            case DEV_KEY:
                API.TARGET_SERVER = TargetServer.DEV;
                InkLog.i("API:setTargetServerDetails()", "Initialized with Dev Server");
                break;
            case STG_1_KEY:
                API.TARGET_SERVER = TargetServer.STG_1;
                InkLog.i("API:setTargetServerDetails()", "Initialized with Staging 1 (STG_1) Server");
                break;
            case STG_2_KEY:
                API.TARGET_SERVER = TargetServer.STG_2;
                InkLog.i("API:setTargetServerDetails()", "Initialized with Staging 2 (STG_2) Server");
                break;
            default:
                // incase of unknown key target production server
                API.TARGET_SERVER = TargetServer.PRODUCTION;
                InkLog.i("API:setTargetServerDetails()", "Initialized with Production Server");
                break;
        }
        // Must run after TARGET_SERVER is assigned, because each API copies its URL string when it
        // is built. A later change to TARGET_SERVER has no effect until this runs again.
        initializeAllAPIs(configuration);
    }

    private static void writeTargetServerDetails() {
        FileOutputStream fos = null;
        try {
            fos = CloudInkSpace.getCloudInkSpaceContext().openFileOutput(TARGET_SERVER_CONFIG_FILE, Context.MODE_PRIVATE);
            // MODE_PRIVATE replaces any existing file. After this write, the next
            // setTargetServerDetails call selects STG_2 through DEFAULT_SERVER_KEY.
            fos.write(String.format(Locale.US, "{\n    \"target_server\": \"%s\"\n}", DEFAULT_SERVER_KEY).getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getMethod() {
        return method;
    }

    /**
     * For templated endpoints this returns the raw pattern with its %s and %d still in place. Use
     * getUrl(Object...) for those.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Arguments fill the placeholders in order. Too few arguments throw
     * MissingFormatArgumentException; extra ones are ignored.
     */
    public String getUrl(Object... varArgs) {
        return String.format(Locale.US, url, varArgs);
    }

}
