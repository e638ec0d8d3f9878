package observable;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

/**
 * Notification utilites used by particular implementation of {@link ListObserver}.
 *
 */
public final class ListObservable extends DataSetObservable
{
	/** Notify observers about non delayed change.
	 *  WARNING: In case of {@link ChangeType#CHANGE} all positions are ignored and full invalidation is called. */
	public final void dispatchChange( ChangeType type, int... positions )
	{
		// A full change skips the per-item path. Positions are dropped and every observer gets
		// onChanged.
		if( type == ChangeType.CHANGE )
			notifyChanged();
		else
		{
			// Observers are walked from the end under the observer lock. An observer that
			// unregisters itself during its callback only shifts entries already visited. Plain
			// DataSetObservers fall back to onChanged.
			synchronized( mObservers )
			{
				for( int i=mObservers.size()-1; i>=0; --i )
				{
					DataSetObserver observer = mObservers.get(i);
					if( observer instanceof ListObserver )
						((ListObserver)observer).onItemChanged( type, positions );
					else
						observer.onChanged();
				}
			}
		}
	}
	
	/** Notify observers to prepare for change */
	public final void dispatchPartialChange( ChangeType type, int... positions )
	{
		// Only ListObservers are told about a pending change. Other observers receive nothing from
		// this call.
		synchronized( mObservers )
		{
			for( int i=mObservers.size()-1; i>=0; --i )
			{
				DataSetObserver observer = mObservers.get(i);
				if( observer instanceof ListObserver )
					((ListObserver)observer).onItemChangePrepared( type, positions );
			}
		}
	}
	
	/** Type of the change. */
	public enum ChangeType
	{
		/** Reason: Added element(s) to list. */
		ADD,
		
		/** Reason: Removed element(s) from list. */
		REMOVE,
		
		/** Reason: Updated element(s) in the list */
		UPDATE,
		
		/** Whole model changed, everything should be refreshed. */
		CHANGE,
		
		/** Model is no longer valid. */
		INVALIDATE;
	}
	
	/** Removes this observer from the list of dataset observers. */
	public final void removeObserver( DataSetObserver observer )
	{
		super.unregisterObserver( observer );
	}
	
	@Override
	public final void unregisterAll()
	{
		super.unregisterAll();
	}
	
	@Override
	public final void unregisterObserver(DataSetObserver observer)
	{
		super.unregisterObserver(observer);
	}
}
