package app.ink;

/**
 * Cloud sync record of a stored page: its local id, the server id and version, and the sync flags.
 */
public final class NimbusPage {
    public final long localId;
    public final String nimbusId;
    public final int nimbusVersion;
    public final int syncFlags;

    public NimbusPage(long localId, String nimbusId, int nimbusVersion, int syncFlags) {
        this.localId = localId;
        this.nimbusId = nimbusId;
        this.nimbusVersion = nimbusVersion;
        this.syncFlags = syncFlags;
    }
}
