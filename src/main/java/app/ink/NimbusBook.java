package app.ink;

/**
 * Cloud sync record of a stored book: its local id, the server's last-modified time, the sync
 * status and the server id.
 */
public final class NimbusBook {
    public final long id;
    public final long nimbusLastModified;
    public final int syncStatus;
    public final String nimbusId;

    public NimbusBook(long id, long nimbusLastModified, int syncStatus, String nimbusId) {
        this.id = id;
        this.nimbusLastModified = nimbusLastModified;
        this.syncStatus = syncStatus;
        this.nimbusId = nimbusId;
    }
}
