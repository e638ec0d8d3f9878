/*
 * Lists sync event kinds: status change, clean finish, abort, expired session.
 */
package app.state;

public interface SyncEvent {

    enum SyncEventType {
        SYNC_STATUS_CHANGED,

        SYNC_FINISHED_OK,
        SYNC_ABORTED,
        SESSION_EXPIRED,
    }
}
