/*
 * Defines a checked exception that carries an integer error code and a message, and that can cross
 * Android Parcel boundaries. Shared static instances pair each numeric code from
 * InkSpaceErrorCodes with its text from ErrorMessages, so callers throw a ready-made object
 * instead of building a new one. Parcelling writes the code and then the message, and the Parcel
 * constructor reads them back in that same order. A parcelled error always arrives as a new
 * object, so receivers should compare codes rather than object identity.
 */
package com.renreria.zushi.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Indicates predefined error types that can be occurred during cloud operations.
 */
public class CloudError extends Exception implements Parcelable  {

    /**
     * Most of {@link CloudError}'s object represents same error type and it's useless to create a new object everytime whenever we need {@link CloudError} to work with it. So better use these static CloudError beans.
     */
    public static CloudError SDK_NOT_INITIALIZED_YET = new CloudError(InkSpaceErrorCodes.SDK_NOT_INITIALIZED, ErrorMessages.SDK_NOT_INITIALIZED_YET);
    /**
     * Each constant is built once, when CloudError is initialised, from a short code widened to
     * int and the matching ErrorMessages string; for example INVALID_APP_KEY carries 12345 and
     * "You passed an invalid app key". Each is a single shared object, so every place that throws
     * it throws the same instance.
     */
    public static CloudError INVALID_APP_KEY = new CloudError(InkSpaceErrorCodes.INVALID_APP_KEY, ErrorMessages.INVALID_APP_KEY);
    public static CloudError INVALID_DOCUMENT_TYPE = new CloudError(InkSpaceErrorCodes.INVALID_DOCUMENT_TYPE, ErrorMessages.INVALID_DOCUMENT_TYPE);
    public static CloudError INVALID_CONTEXT = new CloudError(InkSpaceErrorCodes.INVALID_CONTEXT, ErrorMessages.INVALID_CONTEXT);
    public static CloudError INVALID_ACTIVITY_PARAMETER = new CloudError(InkSpaceErrorCodes.INVALID_ACTIVITY_PARAMETER, ErrorMessages.INVALID_ACTIVITY_PARAMETER);
    public static CloudError UN_AUTHORIZED_ACCESS = new CloudError(InkSpaceErrorCodes.UN_AUTHORIZED_ACCESS, ErrorMessages.UN_AUTHORIZED_ACCESS);
    public static CloudError DOCUMENT_NOT_FOUND = new CloudError(InkSpaceErrorCodes.DOCUMENT_NOT_FOUND, ErrorMessages.DOCUMENT_NOT_FOUND);
    public static CloudError INVALID_DOCUMENT_ID = new CloudError(InkSpaceErrorCodes.INVALID_DOCUMENT_ID, ErrorMessages.INVALID_DOCUMENT_ID);
    public static CloudError INVALID_COUNT = new CloudError(InkSpaceErrorCodes.INVALID_COUNT, ErrorMessages.INVALID_COUNT);
    public static CloudError INVALID_SYNC_INTERVAL = new CloudError(InkSpaceErrorCodes.INVALID_SYNC_INTERVAL, ErrorMessages.INVALID_SYNC_INTERVAL);
    public static CloudError INVALID_CACHE_LIMIT = new CloudError(InkSpaceErrorCodes.INVALID_CACHE_LIMIT, ErrorMessages.INVALID_CACHE_LIMIT);
    public static CloudError INVALID_KEY_FOR_METADATA = new CloudError(InkSpaceErrorCodes.INVALID_KEY_FOR_METADATA, ErrorMessages.INVALID_KEY_FOR_METADATA);
    public static CloudError PAGE_NOT_FOUND = new CloudError(InkSpaceErrorCodes.PAGE_NOT_FOUND, ErrorMessages.PAGE_NOT_FOUND);
    public static CloudError INVALID_PAGE_ID = new CloudError(InkSpaceErrorCodes.INVALID_PAGE_ID, ErrorMessages.INVALID_PAGE_ID);
    public static CloudError INVALID_DATA = new CloudError(InkSpaceErrorCodes.INVALID_DATA, ErrorMessages.INVALID_DATA);
    public static CloudError INVALID_ELEMENT_ID = new CloudError(InkSpaceErrorCodes.INVALID_ELEMENT_ID, ErrorMessages.INVALID_ELEMENT_ID);
    public static CloudError INTERNAL_ERROR = new CloudError(InkSpaceErrorCodes.INTERNAL_ERROR, ErrorMessages.INTERNAL_ERROR);
    public static CloudError DOCUMENT_UPLOAD_ERROR = new CloudError(InkSpaceErrorCodes.DOCUMENT_UPLOAD_ERROR, ErrorMessages.DOCUMENT_UPLOAD_ERROR);
    public static CloudError NO_NETWORK_ERROR = new CloudError(InkSpaceErrorCodes.NO_NETWORK_ERROR, ErrorMessages.NO_NETWORK_ERROR);
    public static CloudError DOCUMENT_NAME_REQUIRED = new CloudError(InkSpaceErrorCodes.DOCUMENT_NAME_REQUIRED, ErrorMessages.DOCUMENT_NAME_REQUIRED);
    public static CloudError PAGE_REQUIRED = new CloudError(InkSpaceErrorCodes.PAGE_REQUIRED, ErrorMessages.PAGE_REQUIRED);
    public static CloudError ELEMENT_REQUIRED = new CloudError(InkSpaceErrorCodes.ELEMENT_REQUIRED, ErrorMessages.ELEMENT_REQUIRED);
    public static CloudError DATA_REQUIRED = new CloudError(InkSpaceErrorCodes.DATA_REQUIRED, ErrorMessages.DATA_REQUIRED);
    public static CloudError INVALID_DATE_AND_TIME = new CloudError(InkSpaceErrorCodes.INVALID_DATE_AND_TIME, ErrorMessages.INVALID_DATE_AND_TIME);
    public static CloudError VALIDATION_ERROR = new CloudError(InkSpaceErrorCodes.VALIDATION_ERROR, ErrorMessages.VALIDATION_ERROR);
    /**
     * CONFLICTED (4110), DOCUMENT_CONFLICTED (4102), PAGE_CONFLICTED (4103) and
     * DOCUMENT_DELETE_CONFLICTED (4111) are separate codes, so code that reacts to conflicts must
     * check each code it cares about.
     */
    public static CloudError CONFLICTED = new CloudError(InkSpaceErrorCodes.CONFLICTED, ErrorMessages.CONFLICTED);
    public static CloudError DOCUMENT_DELETE_CONFLICTED = new CloudError(InkSpaceErrorCodes.DOCUMENT_DELETE_CONFLICTED, ErrorMessages.DOCUMENT_DELETE_CONFLICTED);
    public static CloudError DOCUMENT_NAME_EMPTY = new CloudError(InkSpaceErrorCodes.DOCUMENT_NAME_EMPTY, ErrorMessages.DOCUMENT_NAME_EMPTY);
    public static CloudError DOCUMENT_NAME_INVALID = new CloudError(InkSpaceErrorCodes.DOCUMENT_NAME_INVALID, ErrorMessages.DOCUMENT_NAME_INVALID);
    public static CloudError DOCUMENT_NAME_EXCEEDS_LIMIT = new CloudError(InkSpaceErrorCodes.DOCUMENT_NAME_EXCEEDS_LIMIT, ErrorMessages.DOCUMENT_NAME_EXCEEDS_LIMIT);
    public static CloudError SERVICE_DISABLED = new CloudError(InkSpaceErrorCodes.SERVICE_DISABLED, ErrorMessages.SERVICE_DISABLED);
    public static CloudError USER_SERVICE_DISABLED = new CloudError(InkSpaceErrorCodes.USER_SERVICE_DISABLED, ErrorMessages.USER_SERVICE_DISABLED);
    public static CloudError USER_QUOTA_EXCEEDS = new CloudError(InkSpaceErrorCodes.USER_QUOTA_EXCEEDS, ErrorMessages.USER_QUOTA_EXCEEDS);
    public static CloudError FILE_SIZE_EXCEEDS_LIMIT = new CloudError(InkSpaceErrorCodes.FILE_SIZE_EXCEEDS_LIMIT, ErrorMessages.FILE_SIZE_EXCEEDS_LIMIT);
    public static CloudError ELEMENT_NOT_FOUND = new CloudError(InkSpaceErrorCodes.ELEMENT_NOT_FOUND, ErrorMessages.ELEMENT_NOT_FOUND);
    public static CloudError APPLICATION_BLOCKED = new CloudError(InkSpaceErrorCodes.APPLICATION_BLOCKED, ErrorMessages.APPLICATION_BLOCKED);
    public static CloudError DOCUMENT_CONFLICTED = new CloudError(InkSpaceErrorCodes.DOCUMENT_CONFLICTED, ErrorMessages.DOCUMENT_CONFLICTED);
    public static CloudError PAGE_CONFLICTED = new CloudError(InkSpaceErrorCodes.PAGE_CONFLICTED, ErrorMessages.PAGE_CONFLICTED);
    public static CloudError UNEXPECTED_ERROR = new CloudError(InkSpaceErrorCodes.UNEXPECTED_ERROR, ErrorMessages.UNEXPECTED_ERROR);
    public static CloudError NOT_CONFLICTED = new CloudError(InkSpaceErrorCodes.NOT_CONFLICTED, ErrorMessages.NOT_CONFLICTED);
    public static CloudError DOCUMENT_NOT_SYNCED = new CloudError(InkSpaceErrorCodes.DOCUMENT_NOT_SYNCED, ErrorMessages.DOCUMENT_NOT_SYNCED);
    public static CloudError INVALID_RESOLVE_OPTION = new CloudError(InkSpaceErrorCodes.INVALID_RESOLVE_OPTION, ErrorMessages.INVALID_RESOLVE_OPTION);
    /**
     * VERSION_OUTDATED (4025) is a different code from VERSION_UPDATE_REQUIRED (79) below, and the
     * two are not interchangeable when matching on getErrorCode.
     */
    public static CloudError VERSION_OUTDATED = new CloudError(InkSpaceErrorCodes.VERSION_OUTDATED, ErrorMessages.VERSION_OUTDATED);
    public static CloudError DATA_IS_NULL = new CloudError(InkSpaceErrorCodes.DATA_IS_NULL, ErrorMessages.DATA_IS_NULL);
    public static CloudError CONNECTION_TIMEOUT = new CloudError(InkSpaceErrorCodes.CONNECTION_TIMEOUT, ErrorMessages.CONNECTION_TIMEOUT);
    public static CloudError INVALID_DOWNLOAD = new CloudError(InkSpaceErrorCodes.INVALID_DOWNLOAD, ErrorMessages.INVALID_DOWNLOAD);
    public static CloudError PAGE_RESOLVING_CONFLICT = new CloudError(InkSpaceErrorCodes.PAGE_RESOLVING_CONFLICT, ErrorMessages.PAGE_RESOLVING_CONFLICT);
    public static CloudError DOCUMENT_RESOLVING_CONFLICT = new CloudError(InkSpaceErrorCodes.DOCUMENT_RESOLVING_CONFLICT, ErrorMessages.DOCUMENT_RESOLVING_CONFLICT);
    public static CloudError UNSUPPORTED_METHOD = new CloudError(InkSpaceErrorCodes.UNSUPPORTED_METHOD, ErrorMessages.UNSUPPORTED_METHOD);
    public static CloudError REQUEST_ID_FAILED = new CloudError(InkSpaceErrorCodes.REQUEST_ID_FAILED, ErrorMessages.REQUEST_ID_FAILED);
    public static CloudError REQUEST_ID_NOT_FOUND = new CloudError(InkSpaceErrorCodes.REQUEST_ID_NOT_FOUND, ErrorMessages.REQUEST_ID_NOT_FOUND);
    public static CloudError INVALID_NOTIFICATION_ID = new CloudError(InkSpaceErrorCodes.INVALID_NOTIFICATION_ID, ErrorMessages.INVALID_NOTIFICATION_ID);
    public static CloudError UPDATES_PENDING = new CloudError(InkSpaceErrorCodes.UPDATES_PENDING, ErrorMessages.UPDATES_PENDING);
    public static CloudError USER_LOGGED_OUT = new CloudError(InkSpaceErrorCodes.USER_LOGGED_OUT, ErrorMessages.USER_LOGGED_OUT);
    public static CloudError INVALID_WINDOW_SIZE = new CloudError(InkSpaceErrorCodes.INVALID_WINDOW_SIZE, ErrorMessages.INVALID_WINDOW_SIZE);
    public static CloudError WIFI_NOT_AVAILABLE = new CloudError(InkSpaceErrorCodes.WIFI_NOT_AVAILABLE, ErrorMessages.WIFI_NOT_AVAILABLE);
    /**
     * RequestManager.getData throws this shared instance, with code 79, when UploadSyncManager
     * reports that a version update is required.
     */
    public static CloudError VERSION_UPDATE_REQUIRED = new CloudError(InkSpaceErrorCodes.VERSION_UPDATE_REQUIRED, ErrorMessages.VERSION_UPDATE_REQUIRED);

    /**
     * Holds the short codes from InkSpaceErrorCodes widened to int; it stays 0 when the
     * no-argument constructor is used.
     */
    private int errorCode;

    /**
     * These constructors call the implicit super(), so Throwable's own detail message stays null
     * and this field is the only message source; the getMessage override returns it, and
     * Throwable.toString picks it up through getLocalizedMessage.
     */
    private String message;

    /**
     * Leaves the code at 0 and the message at null until the setters run, so new CloudError()
     * gives getErrorCode() == 0 and getMessage() == null, and toString prints only the class name.
     */
    public CloudError() {
    }

    /**
     * The implicit Exception constructor records the stack trace here. For the static constants
     * that happens during class initialisation, and throw does not refresh it, so the shared
     * constants report that initialisation trace rather than the throw site.
     */
    public CloudError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    /**
     * Reads the int before the string, which must match the order used in writeToParcel; if the
     * order changes on one side only, the fields are read from the wrong slots. The result is a
     * fresh object, never one of the static constants.
     */
    public CloudError(Parcel in) {
        errorCode = in.readInt();
        message = in.readString();
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        return message;
    }

    /**
     * On one of the shared static constants, this change is seen by every piece of code that later
     * throws or inspects that constant.
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Only the code and the message are written, so the stack trace, cause and suppressed
     * exceptions do not survive a round trip through a Parcel.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(errorCode);
        out.writeString(message);
    }

    /**
     * Returning 0 declares that the parcelled contents hold no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Android Parcelable mechanism finds this static field by the name CREATOR to rebuild
     * instances; createFromParcel delegates to the Parcel constructor, so both stay bound to the
     * int-then-string layout.
     */
    public static final Parcelable.Creator<CloudError> CREATOR = new Parcelable.Creator<CloudError>() {
        @Override
        public CloudError createFromParcel(Parcel in) {
            return new CloudError(in);
        }

        @Override
        public CloudError[] newArray(int size) {
            // Returns an array of the requested length whose elements are all null; the framework
            // fills it with createFromParcel.
            return new CloudError[size];
        }
    };

    /**
     * Every value is a static final short initialised from a literal, so each is a compile-time
     * constant that the compiler inlines into code that uses it; code that relies on a changed
     * value must be recompiled. Each value listed here is distinct, so a code maps back to one
     * name.
     */
    public static class InkSpaceErrorCodes {
        /**
         * SUCCESS and FAILURE have no matching CloudError constant in the outer class.
         */
        public static final short SUCCESS = 200;
        public static final short FAILURE = 300;
        /**
         * 12345 still fits in a short, whose maximum is 32767; a new code above that value would
         * not compile as a short.
         */
        public static final short INVALID_APP_KEY = 12345;
        public static final short SERVICE_DISABLED = 2000;
        public static final short PAGE_NOT_FOUND = 4001;
        public static final short DOCUMENT_NOT_FOUND = 4000;
        public static final short VALIDATION_ERROR = 73;
        public static final short DOCUMENT_CONFLICTED = 4102;
        public static final short PAGE_CONFLICTED = 4103;
        public static final short CONFLICTED = 4110;
        public static final short UPDATES_PENDING = 4108;
        public static final short INTERNAL_ERROR = 504;
        public static final short DOCUMENT_NOT_SYNCED = 64;
        public static final short ELEMENT_REQUIRED = 61;
        public static final short UN_AUTHORIZED_ACCESS = 5001;
        public static final short UNEXPECTED_ERROR = 604;
        public static final short DATA_REQUIRED = 62;
        public static final short APPLICATION_BLOCKED = 69;
        public static final short DOCUMENT_UPLOAD_ERROR = 68;
        public static final short USER_SERVICE_DISABLED = 2003;
        public static final short PAGE_REQUIRED = 60;
        public static final short INVALID_DATA = 97;
        public static final short INVALID_CACHE_LIMIT = 74;
        public static final short ELEMENT_NOT_FOUND = 4002;
        public static final short WIFI_NOT_AVAILABLE = 78;
        public static final short NOT_CONFLICTED = 4100;
        public static final short CONNECTION_TIMEOUT = 503;
        public static final short VERSION_UPDATE_REQUIRED = 79;
        public static final short VERSION_OUTDATED = 4025;
        public static final short DOCUMENT_NAME_REQUIRED = 90;
        public static final short DOCUMENT_NAME_EMPTY = 91;
        public static final short DOCUMENT_NAME_INVALID = 93;
        public static final short DOCUMENT_NAME_EXCEEDS_LIMIT = 92;
        public static final short DATA_IS_NULL = 4009;
        public static final short UNSUPPORTED_METHOD = 400;
        public static final short FILE_SIZE_EXCEEDS_LIMIT = 71;
        public static final short NO_NETWORK_ERROR = 601;
        public static final short USER_QUOTA_EXCEEDS = 67;
        public static final short DOCUMENT_RESOLVING_CONFLICT = 4105;
        public static final short PAGE_RESOLVING_CONFLICT = 4106;
        public static final short REQUEST_ID_FAILED = 4090;
        public static final short REQUEST_ID_NOT_FOUND = 4094;
        public static final short INVALID_DOCUMENT_TYPE = 94;
        public static final short INVALID_SYNC_INTERVAL = 75;
        public static final short SDK_NOT_INITIALIZED = 110;
        public static final short INVALID_CONTEXT = 111;
        public static final short INVALID_ACTIVITY_PARAMETER = 112;
        public static final short USER_LOGGED_OUT = 150;
        public static final short INVALID_DOWNLOAD = 99;
        public static final short INVALID_DATE_AND_TIME = 603;
        public static final short INVALID_RESOLVE_OPTION = 4104;
        public static final short INVALID_DOCUMENT_ID = 56;
        public static final short INVALID_COUNT = 96;
        public static final short INVALID_ELEMENT_ID = 4008;
        public static final short INVALID_PAGE_ID = 95;
        public static final short INVALID_KEY_FOR_METADATA = 98;
        public static final short INVALID_WINDOW_SIZE = 77;
        public static final short INVALID_NOTIFICATION_ID = 4107;
        /**
         * To add an error, add its code here, its text in ErrorMessages and a constant in the
         * outer class that pairs the two.
         */
        public static final short DOCUMENT_DELETE_CONFLICTED = 4111;

        }

    /**
     * These strings are public and non-final. The outer constants copy the references when
     * CloudError is initialised, so reassigning a string later changes only errors constructed
     * after the reassignment, not the existing constants.
     */
    public static class ErrorMessages {
        public static String DOCUMENT_UPLOAD_ERROR = "An error occurred during document upload";
        public static String DOCUMENT_NOT_SYNCED = "Document Not Synced";
        public static String ELEMENT_REQUIRED = "Upload failed.Create element before syncing Canvas Document";
        public static String PAGE_REQUIRED = "Upload failed.Create page before syncing Page Document";
        public static String DATA_REQUIRED = "Upload failed. Set data before syncing Generic Document";
        public static String DOCUMENT_NAME_REQUIRED = "Upload failed. Set document name before syncing";
        public static String SDK_NOT_INITIALIZED_YET = "SDK is not initialized yet";
        public static String DOCUMENT_NOT_FOUND = "The specified document not found";
        public static String PAGE_NOT_FOUND = "Specified page is not found";
        public static String ELEMENT_NOT_FOUND = "The specified element not found";
        public static String USER_SERVICE_DISABLED = "User service is disabled";
        public static String SERVICE_DISABLED = "Service is disabled";
        public static String USER_QUOTA_EXCEEDS = "User content exceeds storage quota";
        public static String INVALID_APP_KEY = "You passed an invalid app key";
        public static String NO_NETWORK_ERROR = "No network connectivity";
        public static String CONFLICTED = "Conflicted";
        public static String NOT_CONFLICTED = "Not conflicted";
        public static String UNEXPECTED_ERROR = "An unexpected error has occurred. Please try again later.";
        public static String INTERNAL_ERROR = "An internal error occurred";
        public static String CONNECTION_TIMEOUT = "Connection timeout";
        public static String UPDATES_PENDING = "Document have pending updates";
        public static String INVALID_DOCUMENT_TYPE = "You passed an invalid document type";
        public static String UN_AUTHORIZED_ACCESS = "You are un-authorized to access this data";
        public static String INVALID_CONTEXT = "You passed an invalid context";
        public static String INVALID_DATA = "The given data[] parameter is invalid";
        public static String INVALID_DOCUMENT_ID = "You passed an invalid document id";
        public static String INVALID_PAGE_ID = "You passed an invalid page id";
        public static String INVALID_ACTIVITY_PARAMETER = "You passed an invalid Activity context";
        public static String USER_LOGGED_OUT = "User logged out";
        public static String DOCUMENT_CONFLICTED = "Document is in conflicted state";
        public static String FILE_SIZE_EXCEEDS_LIMIT = "File size exceeds the limit";
        public static String DOCUMENT_DELETE_CONFLICTED = "Document delete conflict";
        public static String WIFI_NOT_AVAILABLE = "Wifi not available";
        public static String DOCUMENT_RESOLVING_CONFLICT = "Document conflict is being resolved. Please try after it get completed.";
        public static String PAGE_RESOLVING_CONFLICT = "Page conflict is being resolved. Please try after it get completed.";
        public static String INVALID_DOWNLOAD = "Invalid download.";
        public static String REQUEST_ID_FAILED = "The requestId status is failure";
        public static String REQUEST_ID_NOT_FOUND = "The specified requestId not found";
        public static String DOCUMENT_NAME_EMPTY = "Document Name can not be empty";
        public static String PAGE_CONFLICTED = "Page is in conflicted state";
        public static String INVALID_ELEMENT_ID = "You passed an invalid element id";
        public static String INVALID_COUNT = "You passed an invalid value as count";
        public static String DOCUMENT_NAME_INVALID = "The provided document name is not a valid one";
        public static String INVALID_DATE_AND_TIME = "Please check the current date and time settings on this device.";
        public static String VALIDATION_ERROR = "Field Validation Error";
        public static String INVALID_SYNC_INTERVAL = "Given value for sync-interval is invalid";
        public static String INVALID_CACHE_LIMIT = "Given value for cache limit is invalid";
        public static String APPLICATION_BLOCKED = "Application has been blocked.Please contact administrator.";
        /**
         * The 99-character limit appears only in this text; nothing in this class checks a
         * document name's length.
         */
        public static String DOCUMENT_NAME_EXCEEDS_LIMIT = "Document Name can not exceed 99 characters";
        public static String INVALID_KEY_FOR_METADATA = "Given key is not valid as a meta-data name";
        public static String UNSUPPORTED_METHOD = "The requested method is not supported";
        public static String INVALID_RESOLVE_OPTION = "Invalid conflict resolve option";
        public static String DATA_IS_NULL = "There is no data set to this item.";
        public static String VERSION_OUTDATED = "The version you are using is outdated.";
        public static String VERSION_UPDATE_REQUIRED = "SDK version is outdated";
        public static String INVALID_WINDOW_SIZE = "You provided an invalid value for width/height";
        public static String INVALID_NOTIFICATION_ID = "Invalid notification id";

        /**
         * The private constructor stops instances from being made, so the class serves only as a
         * holder of static strings.
         */
        private ErrorMessages() {
        }
    }

}
