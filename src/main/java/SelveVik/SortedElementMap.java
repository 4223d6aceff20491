/*
 * Tree map whose keys are ordered by their own compareRows method, using a query context given at
 * construction; it exposes its keys and values through the KeyValueStore accessors.
 */
package SelveVik;

import java.util.Collection;
import java.util.TreeMap;

class SortedElementMap<K extends ElementList2, V> extends TreeMap<K, V> implements KeyValueStore<K, V>
{
	public SortedElementMap(QueryExecutionContext conn)
	{
		super(new KeyComparator(conn));
	}

	@Override
	public Collection<K> keys()
	{
		return super.keySet();
	}

	@Override
	public Collection<V> values()
	{
		return super.values();
	}

	public static class KeyComparator<K extends ElementList2> implements java.util.Comparator
	{
		private QueryExecutionContext order;

		public KeyComparator(QueryExecutionContext conn)
		{
			this.order = conn;
		}

		public int compareKeys(K aKey, K bKey)
		{
			if (aKey == null)
			{
				// A null first key equals a null second key and otherwise sorts before it, because
				// Integer.MIN_VALUE + 1 is negative; a null second key with a non-null first key
				// is passed to compareRows as it is.
				return bKey == null ? 0 : Integer.MIN_VALUE + 1;
			}
			return aKey.compareRows(bKey, order);
		}

		@Override
		public int compare(Object xobj1, Object xobj2)
		{
			return compareKeys((K) xobj1, (K) xobj2);
		}

	}
}
