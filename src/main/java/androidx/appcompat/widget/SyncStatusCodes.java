package androidx.appcompat.widget;

/**
 * Helper class that the app's code reaches under this name: the sync status codes of books, pages
 * and images as stored in the database, their names, and a small string helper.
 * Codes: 1 UPDATED, 2 PENDING_SERVER_UPDATE, 3 SYNCED, 4 DELETED, 5 UPLOAD_STARTED.
 */
public final class SyncStatusCodes {
    private static final String[] NAMES = {"UPDATED", "PENDING_SERVER_UPDATE", "SYNCED", "DELETED", "UPLOAD_STARTED"};

    private SyncStatusCodes() {
    }

    /**
     * The status code of a stored value; an unknown value fails.
     */
    public static int fromStored(int stored) {
        if (stored < 1 || stored > NAMES.length) {
            throw new IllegalArgumentException("Unknown sync status " + stored);
        }
        return stored;
    }

    /**
     * The value stored for a status code.
     */
    public static int toStored(int status) {
        return fromStored(status);
    }

    /**
     * The name of a status code, or "null" for no status.
     */
    public static String name(int status) {
        return status == 0 ? "null" : NAMES[fromStored(status) - 1];
    }

    /**
     * Whether an item still has to be uploaded: it has no cloud id yet, or it changed locally.
     */
    public static boolean needsUpload(long syncId, int status) {
        return syncId == -1 || status == 1;
    }

    public static String concat(String prefix, long value) {
        return prefix + value;
    }
}
