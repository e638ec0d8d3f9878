package androidx.appcompat.widget;

/**
 * Helper class that the app's code reaches under this name: the sync status codes of books, pages
 * and images as stored in the database, their names, and small string and null-check helpers.
 * Codes: 1 UPDATED, 2 PENDING_SERVER_UPDATE, 3 SYNCED, 4 DELETED, 5 UPLOAD_STARTED.
 */
public final class s_2 {
    private static final String[] NAMES = {"UPDATED", "PENDING_SERVER_UPDATE", "SYNCED", "DELETED", "UPLOAD_STARTED"};

    private s_2() {
    }

    /**
     * The status code of a stored value; an unknown value fails.
     */
    public static int a(int stored) {
        if (stored < 1 || stored > NAMES.length) {
            throw new IllegalArgumentException("Unknown sync status " + stored);
        }
        return stored;
    }

    /**
     * The value stored for a status code.
     */
    public static int c(int status) {
        return a(status);
    }

    /**
     * The name of a status code, or "null" for no status.
     */
    public static String l(int status) {
        return status == 0 ? "null" : NAMES[a(status) - 1];
    }

    /**
     * Whether an item still has to be uploaded: it has no cloud id yet, or it changed locally.
     */
    public static boolean b(long syncId, int status) {
        return syncId == -1 || status == 1;
    }

    public static String d(String prefix, long value) {
        return prefix + value;
    }

    /**
     * Fails with the parameter's name when a non-null parameter is null.
     */
    public static void k(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }
}
