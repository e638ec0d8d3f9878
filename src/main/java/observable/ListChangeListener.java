package observable;

import java.util.Collection;

/**
 * Listener, that is called when observed list has been changed. 
 *
 */
public interface ListChangeListener<T>
{
	/** Insert has been issued. Indicates change to the list, but the list is not yet prepared and in usable state. */
	void onBeforeInsert( int index, T item );
	
	/** Called after insert operation, when list is in new state and ready to use. */
	void onAfterInsert( int index, T item );
	
	/** Bulk insert was issued. Indicates change to the list, but the list is not yet in prepared in usable state. */
	void onBeforeInsertAll( int[] indexes, Collection<? extends T> collection );
	
	/** Called after bulk-insert operation, when list is in new state and ready to use. */
	void onAfterInsertAll( int[] indexes, Collection<? extends T> collection );
}
