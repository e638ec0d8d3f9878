package observable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Special type of arraylist.
 * It does not introduce more complex synchronisation but provides callbacks when changes to it occur
 * (when item is removed or added). It is not recommended to attach/detach listeners
 * while adding/removing elements to the list.
 *
 */
public final class ObservableArrayList<E> extends ArrayList<E>
{
	public ArrayList<ListChangeListener<E>> removeListeners;
	public ArrayList<ListChangeListener<E>> insertListeners;
	public ArrayList<ListChangeListener<E>> otherListeners;
	
	/**
	 * Raw-typed so it serves insert and remove listener lists alike. Both kinds get onBeforeInsert
	 * or onAfterInsert.
	 */
	public static void notifyListeners( ArrayList listeners, Object item, int index, boolean after )
	{
		if( listeners != null )
		{
			// cachedSize records the last seen size, so only a shrink that removed the current
			// listener steps i back. E.g. if listener 0 removes itself, i returns to 0 and the
			// listener that moved there still runs.
			int cachedSize = listeners.size();
			// The size is re-read on every pass, so listeners appended during dispatch are called
			// too.
			for( int i=0; i<listeners.size(); ++i )
			{
				ListChangeListener listener = (ListChangeListener) listeners.get(i); 
				if( after )
					listener.onAfterInsert( index, item );
				else
					listener.onBeforeInsert( index, item );
				
				// notify listener can remove itself, therefore we might need
				// to update our iteration and decrement index
				if( cachedSize > listeners.size() && listeners.indexOf(listener)==-1 )
				{
					--i;
					cachedSize = listeners.size();
				}
			}
		}
	}
	
	public static void notifyBulkListeners( ArrayList listeners, Collection collection, int[] indexes, boolean after )
	{
		if( listeners != null )
		{
			int cachedSize = listeners.size();
			for( int i=0; i<listeners.size(); ++i )
			{
				ListChangeListener listener = (ListChangeListener) listeners.get(i);
				if( after )
					listener.onAfterInsertAll( indexes, collection );
				else
					listener.onBeforeInsertAll( indexes, collection );
				
				// notify listener can remove itself, therefore we might need
				// to update our iteration and decrement index
				if( cachedSize > listeners.size() && listeners.indexOf(listener)==-1 )
				{
					--i;
					cachedSize = listeners.size();
				}
			}
		}
	}
	
	/**
	 * Register to get call when item has been added to this container.
	 */
	public final void addInsertListener( ListChangeListener<E> listener )
	{
		// Listener lists are created on first registration. A null list makes notification a
		// no-op.
		if( insertListeners == null )
			insertListeners = new ArrayList<ListChangeListener<E>>();
		insertListeners.add( listener );
	}
	
	/**
	 * Register to get call when item has been removed from this container.
	 */
	public final void addRemoveListener( ListChangeListener<E> listener )
	{
		if( removeListeners == null )
			removeListeners = new ArrayList<ListChangeListener<E>>();
		removeListeners.add( listener );
	}
	
	@Override
	public final void add(int index, E object)
	{
		// Before-callbacks see the list unchanged and after-callbacks see the element in place.
		// Both get the same requested index.
		notifyListeners( insertListeners, object, index, false );
		super.add(index, object);
		notifyListeners( insertListeners, object, index, true );
	}
	
	@Override
	public final boolean addAll(Collection<? extends E> collection)
	{
		int index = size();
		int indexes[] = new int[collection.size()];
		for( int i=0; i<indexes.length; ++i )
			indexes[i] = index + i;
		
		notifyBulkListeners( insertListeners, collection, indexes, false );
		boolean added = super.addAll(collection);
		// After-callbacks fire only when something was appended; an empty collection makes
		// super.addAll return false.
		if( added )
			notifyBulkListeners( insertListeners, collection, indexes, true );
		return added;
	}
	
	@Override
	public final boolean add(E object)
	{
		// Both listeners get the appended slot, which is the size before adding.
		int index = size();
		notifyListeners( insertListeners, object, index, false );
		
		boolean added = super.add(object);
		if( added )
		{
			index = size() - 1;
			notifyListeners( insertListeners, object, index, true );
		}
		return added;
	}
	
	@Override
	public final boolean addAll( int location, Collection<? extends E> collection )
	{
		
		int indexes[] = new int[collection.size()];
		for( int i=0; i<indexes.length; ++i )
			indexes[i] = location + i;
		
		notifyBulkListeners( insertListeners, collection, indexes, false );
		boolean added = super.addAll(location, collection);
		if( added )
			notifyBulkListeners( insertListeners, collection, indexes, true );
		return added;
	}
	
	@Override
	public final E remove(int index)
	{
		// get throws for an out-of-range index before any listener is notified.
		E e = get( index );
		notifyListeners( removeListeners, e, index, false );
		E ret = super.remove(index);
		notifyListeners( removeListeners, e, index, true );
		return ret;
	}
	
	@Override
	public final boolean remove(Object object)
	{
		// Before-listeners are called even when the object is absent, with index -1.
		// After-listeners are called only if something was removed.
		int index = indexOf( object );
		notifyListeners( removeListeners, object, index, false );
		boolean removed = super.remove(object);
		if( removed )
			notifyListeners( removeListeners, object, index, true );
		return removed;
	}
	
	@Override
	public final boolean removeAll(Collection<?> collection)
	{
		// One index is kept per collection item currently present, in the collection's order.
		// Absent items contribute nothing.
		ArrayList<Integer> indexes = new ArrayList<Integer>( collection.size() );
		
		for( Object obj : collection )
		{
			int index = indexOf(obj);
			if( index != -1 )
				indexes.add( index );
		}
		
		int[] nis = kotlin.collections.CollectionsKt.toIntArray( indexes );
		notifyBulkListeners( removeListeners, collection, nis, false );
		boolean removed = super.removeAll(collection);
		if( removed )
		{
			// Converted from the same list gathered before removal, so after-callbacks get
			// pre-removal positions.
			nis = kotlin.collections.CollectionsKt.toIntArray( indexes );
			notifyBulkListeners( removeListeners, collection, nis, true );
		}
		return removed;
	}
}
