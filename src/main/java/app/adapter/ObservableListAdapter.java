/*
 * Adapts an ObservableArrayList to an Android list adapter by subscribing three DataChangeRelay
 * listeners to the list and sending each single-item change through the static dispatch method.
 * The mode field, mapped through ChangeKind.ordinal, decides whether a change goes to the
 * DataSetObservers held in the shared ListObservable or becomes a ChangeRecord in pendingRecords.
 * The notify methods use the same mode switch, so registered views see changes only while the mode
 * selects forwarding. Item count and lookup read directly from the backing list, and subclasses
 * supply getView.
 */
package app.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import observable.ListChangeListener;
import observable.ListObservable;
import observable.ObservableArrayList;

import enums.ChangeKind;

/**
 * Base implementation of {@link android.widget.ListAdapter} that
 * exposes change listening on {@link ObservableArrayList}s.
 *
 * @param <T> The type of the adapter entry.
 */
public abstract class ObservableListAdapter<T> extends BaseAdapter {
    /** The observers registered with this adapter. */
    public final ListObservable observers = new ListObservable();

    /** The list backing this adapter. */
    public List<T> items;

    /** The current {@link Context} in which this adapter resides. */
    public Context context;

    /**
     * Holds one queued change: value is the item that changed, or null when a whole-data-set
     * notification was queued.
     */
    public static final class ChangeRecord<I> {
        public I value;
    }

    /**
     * Stays null until enqueue first runs, and records build up in arrival order; this class never
     * clears them.
     */
    public ArrayList<ChangeRecord<T>> pendingRecords;

    /**
     * Each relay carries one change type, so dispatch can tell observers which kind of change
     * happened.
     */
    public DataChangeRelay removeListener;
    public DataChangeRelay addListener;
    public DataChangeRelay updateListener;

    /** The dispatch mode: 1 forwards changes to the observers, 3 queues them. */
    public int mode;

    /**
     * Constructs a new {@link ObservableListAdapter} instance.
     *
     * @param context The {@link Context} to use.
     * @param observable the data source.
     */
    public ObservableListAdapter(Context context, ObservableArrayList<T> observable) {
        this.context = context;
        this.items = observable;

        // When the source is null, items is also null and no listeners are attached, so getCount
        // and getItem would throw NullPointerException.
        if (observable != null) {
            // Listen for adds, removes and updates, then relay the respective data back to this adapter.
            if (removeListener == null) {
                // These fields have no initializer and are still null inside the constructor, so
                // the relays are always created here.
                removeListener = new DataChangeRelay(ListObservable.ChangeType.REMOVE);
            }

            if (addListener == null) {
                addListener = new DataChangeRelay(ListObservable.ChangeType.ADD);
            }

            if (updateListener == null) {
                updateListener = new DataChangeRelay(ListObservable.ChangeType.UPDATE);
            }

            // Adds and removes use the list's own listener hooks, but updates have none, so that
            // relay goes into the public otherListeners list, which is created here if it is
            // missing.
            observable.addInsertListener(addListener);
            observable.addRemoveListener(removeListener);
            if (observable.otherListeners == null) {
                observable.otherListeners = new ArrayList<>();
            }
            observable.otherListeners.add(updateListener);
        }

        // The field comment says mode 1 forwards changes, so the adapter starts out forwarding.
        mode = 1;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final T getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are just positions, so an item's id changes whenever items before it are added or
        // removed.
        return i;
    }

    /**
     * Adds a {@link ChangeRecord} to the pending notification queue.
     *
     * @param value The value observed as having changed.
     */
    public final void enqueue(T value) {
        if (pendingRecords == null) {
            pendingRecords = new ArrayList<ChangeRecord<T>>();
        }

        ChangeRecord<T> changeRecord = new ChangeRecord<T>();
        changeRecord.value = value;
        pendingRecords.add(changeRecord);
    }

    /**
     * In the ordinal-0 branch, observers get a partial change before the list changes and a full
     * change after it, both at pos. In the ordinal-2 branch only the value is queued, and the
     * position and timing are lost. Any other mode drops the change.
     */
    public static <T> void dispatch(ObservableListAdapter<T> adapter,
            ListObservable.ChangeType changeType, T value, int pos, boolean after) {

        switch (ChangeKind.ordinal(adapter.mode)) {
            default:
                break;
            case 0:
                if (after) {
                    adapter.observers.dispatchChange(changeType, pos);
                } else {
                    adapter.observers.dispatchPartialChange(changeType, pos);
                }
                break;
            case 2:
                adapter.enqueue(value);
        }
    }

    /**
     * Forwards the list's callbacks into dispatch for its enclosing adapter, tagged with the
     * change type the relay was built for.
     */
    public final class DataChangeRelay implements ListChangeListener<T> {
        public DataChangeRelay(ListObservable.ChangeType changeType) {
            this.changeType = changeType;
        }

        public ListObservable.ChangeType changeType;

        @Override
        public final void onBeforeInsert(int pos, T value) {
            dispatch(ObservableListAdapter.this, changeType, value, pos, false);
        }

        @Override
        public final void onAfterInsert(int pos, T value) {
            dispatch(ObservableListAdapter.this, changeType, value, pos, true);
        }

        /**
         * Bulk changes are forwarded only in the ordinal-0 mode; in the queueing mode, unlike
         * single changes, they are not recorded at all.
         */
        @Override
        public final void onBeforeInsertAll(int[] pos, Collection<? extends T> values) {
            switch (ChangeKind.ordinal(mode)) {
                default:
                    break;
                case 0:
                    observers.dispatchPartialChange(changeType, pos);
                    break;
            }
        }

        @Override
        public final void onAfterInsertAll(int[] pos, Collection<? extends T> values) {
            switch (ChangeKind.ordinal(mode)) {
                default:
                    break;
                case 0:
                    observers.dispatchChange(changeType, pos);
                    break;
            }
        }

    }

    /**
     * Replaces BaseAdapter's own notification with the mode switch; in the queueing mode a
     * null-valued record stands for a full refresh.
     */
    @Override
    public final void notifyDataSetChanged() {
        switch (ChangeKind.ordinal(mode)) {
            default:
                break;
            case 0:
                this.observers.notifyChanged();
                break;
            case 2:
                enqueue(null);
                break;
        }
    }

    /**
     * Follows the same rule as notifyDataSetChanged, so in the queueing mode an invalidation is
     * queued as the same null record and can't be told apart from a change.
     */
    @Override
    public final void notifyDataSetInvalidated() {
        switch (ChangeKind.ordinal(mode)) {
            default:
                break;
            case 0:
                this.observers.notifyInvalidated();
                break;
            case 2:
                enqueue(null);
                break;
        }
    }

    /**
     * Observers are kept in the shared ListObservable rather than in BaseAdapter's internal one,
     * which is why every notify path above goes through it.
     */
    @Override
    public final void registerDataSetObserver(DataSetObserver observer) {
        this.observers.registerObserver(observer);
    }

    @Override
    public final void unregisterDataSetObserver(DataSetObserver observer) {
        this.observers.removeObserver(observer);
    }
}
