/*
 * Emits the NOTHING marker once at subscription and again each time Room invalidates one of the
 * named tables. The Room observer is removed when the subscription ends.
 */
package app.billing4;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;

import java.util.Set;

import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.disposables.Disposables;

/**
 * Signals once on subscription and again each time Room reports a change of one of the tables,
 * until the subscriber goes away.
 */
public final class TableChangeSource implements FlowableOnSubscribe<Object> {
    public static final Object NOTHING = new Object();
    public final RoomDatabase database;
    public final String[] tableNames;

    public TableChangeSource(RoomDatabase database, String[] tableNames) {
        this.database = database;
        this.tableNames = tableNames;
    }

    @Override
    public void subscribe(final FlowableEmitter<Object> emitter) {
        // The marker carries no data, so subscribers must query again on each signal.
        final InvalidationTracker.Observer observer = new InvalidationTracker.Observer(tableNames) {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
                if (!emitter.isCancelled()) {
                    emitter.onNext(NOTHING);
                }
            }
        };
        // Registration is skipped if the subscription is already cancelled, so no observer is left
        // behind without a removal action.
        if (!emitter.isCancelled()) {
            database.getInvalidationTracker().addObserver(observer);
            emitter.setDisposable(Disposables.fromAction(() -> database.getInvalidationTracker().removeObserver(observer)));
        }
        // The first signal comes after registration, so a change that lands between the two is
        // still signalled and not lost.
        if (!emitter.isCancelled()) {
            emitter.onNext(NOTHING);
        }
    }
}
