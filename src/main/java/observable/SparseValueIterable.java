/*
 * Lets a SparseArray's values be walked in a for-each loop in ascending key order. Removal steps
 * the position back so no value is skipped.
 */
package observable;

import android.util.SparseArray;

import java.util.Iterator;

public final class SparseValueIterable<T> extends SparseArray<T> implements Iterable<T>
{
	@Override
	public Iterator<T> iterator()
	{
		return new Iterator<T>()
		{
			public int index = 0;
			
			@Override
			public boolean hasNext()
			{
				return index < size();
			}
			
			@Override
			public T next()
			{
				return valueAt(index++);
			}
			
			@Override
			public void remove()
			{
				// remove the element last returned by next()
				if( index > 0 )
					removeAt( --index );
			}
		};
	}
}
