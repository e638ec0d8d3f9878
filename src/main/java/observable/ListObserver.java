package observable;

import android.database.DataSetObserver;

/**
 * Implement to get callback about changed elements.
 *
 */
public abstract class ListObserver extends DataSetObserver
{
	/** Delayed call before collection change. */
	public void onItemChangePrepared( ListObservable.ChangeType type, int... positions )
	{
	}
	
	/** Called if notification was issued with partial change type. */
	public void onItemChanged( ListObservable.ChangeType type, int... positions )
	{
	}
}
