package observable;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Queue that discards the oldest element if number of elements exceeds the specified capacity.
 */
public final class BoundedQueue<T> extends LinkedList<T> implements Queue<T>
{
	public final int capacity;
	
	public BoundedQueue()
	{
		super();
		// Capacity is fixed at 3, so a fourth add drops the first element.
		capacity = 3;
	}
	
	@Override
	public boolean add(T t)
	{
		// The head is dropped before appending once full, so add and offer never grow the queue
		// past capacity.
		if( size() == capacity )
			pop();
		return super.add( t );
	}
	
	@Override
	public boolean offer(T t)
	{
		if( size() == capacity )
			pop();
		return super.offer( t );
	}
}
