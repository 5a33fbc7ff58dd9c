/**
 * Int-keyed hashtable whose entries record a last-use tick in lastUsed, so stale entries can be
 * evicted.
 */
public final class SimpleHashtable
{

	/**
	 * Array of chains of ListNode entries, one chain per bucket.
	 */
	private transient ListNode[] buckets;
	public transient int count;
	/**
	 * Count at which the next new key grows the table: capacity * 75 / 100, so 11 buckets give 8.
	 */
	private int threshold;
	private static final int DEFAULT_CAPACITY = 11;
	private static final int MIN_CAPACITY = 1;
	private static final int LOAD_FACTOR_PERCENT = 75;

	/**
	 * A capacity of 0 becomes 1 with threshold 0, so the first put grows the table to 3 buckets.
	 */
	private SimpleHashtable ( int initialCapacity )
	{
		if ( initialCapacity < 0 )
		{
			throw new IllegalArgumentException();
		}
		if ( initialCapacity == 0 )
		{
			initialCapacity = MIN_CAPACITY;
		}
		buckets = new ListNode[initialCapacity];
		threshold = ( initialCapacity * LOAD_FACTOR_PERCENT ) / 100;
	}

	public SimpleHashtable ()
	{
		this(DEFAULT_CAPACITY);
	}

	/**
	 * The key is its own hash; the sign bit is masked, so key -1 lands in bucket 2147483647 % 11 =
	 * 1. A hit stamps lastUsed with the caller's tick, which keeps the entry from eviction.
	 */
	public final synchronized Object lookup ( int key, int tick )
	{
		ListNode[] tab = buckets;
		int hash = key;
		for ( ListNode e = tab[( hash & 0x7FFFFFFF ) % tab.length]; e != null; e = e.next )
		{
			if ( e.hash == hash && e.key == key )
			{
				e.lastUsed = tick;
				return e.value;
			}
		}
		return null;
	}

	private void rehash ()
	{
		int oldCapacity = buckets.length;
		ListNode[] oldMap = buckets;
		// Capacity grows to twice plus one, so 11 becomes 23 with threshold 17; the existing nodes
		// are relinked, not copied.
		int newCapacity = ( oldCapacity * 2 ) + 1;
		ListNode[] newMap = new ListNode[newCapacity];
		threshold = ( newCapacity * LOAD_FACTOR_PERCENT ) / 100;
		buckets = newMap;
		int i = oldCapacity;
		while ( i-- > 0 )
		{
			ListNode old = oldMap[i];
			while ( old != null )
			{
				ListNode e = old;
				old = old.next;
				int index = ( e.hash & 0x7FFFFFFF ) % newCapacity;
				e.next = newMap[index];
				newMap[index] = e;
			}
		}
	}

	/**
	 * A new entry or an updated one is stamped with Game.frameCounter rather than a caller tick. A
	 * null value throws.
	 */
	public final synchronized Object put ( int key, Object value )
	{
		if ( value == null )
		{
			throw new NullPointerException();
		}
		ListNode[] tab = buckets;
		int hash = key;
		int index = ( hash & 0x7FFFFFFF ) % tab.length;
		ListNode e = tab[index];
		while ( e != null )
		{
			if ( e.hash == hash && e.key == key )
			{
				Object old = e.value;
				e.value = value;
				e.lastUsed = Game.frameCounter;
				return old;
			}
			e = e.next;
		}
		// The growth check runs only for new keys. The retry is needed because tab and index still
		// refer to the old array.
		if ( count >= threshold )
		{
			rehash();
			return put(key, value);
		}
		e = new ListNode();
		e.hash = hash;
		e.key = key;
		e.lastUsed = Game.frameCounter;
		e.value = value;
		e.next = tab[index];
		tab[index] = e;
		++count;
		return null;
	}

	private synchronized Object removeEntry ( int key )
	{
		ListNode[] tab = buckets;
		int hash = key;
		int index = ( hash & 0x7FFFFFFF ) % tab.length;
		ListNode e = tab[index];
		for ( ListNode prev = null; e != null; prev = e, e = e.next )
		{
			if ( e.hash == hash && e.key == key )
			{
				if ( prev != null )
				{
					prev.next = e.next;
				}
				else
				{
					tab[index] = e.next;
				}
				--count;
				return e.value;
			}
		}
		return null;
	}

	public final synchronized void clear ()
	{
		ListNode[] tab = buckets;
		int index = tab.length;
		while ( -- index >= 0 )
		{
			tab[index] = null;
		}
		count = 0;
	}

	public final synchronized String toString ()
	{
		return "not support";
	}

	/**
	 * Finds the entry with the smallest lastUsed and removes it unless it was used recently. With
	 * ts 100, an entry used at 95 stays and one used at 94 is removed.
	 */
	public final synchronized boolean evictOldest ( int ts )
	{
		ListNode oldest = null;
		int index = buckets.length;
		while ( index-- > 0 )
		{
			ListNode e = buckets[index];
			while ( e != null )
			{
				if ( oldest == null || e.lastUsed < oldest.lastUsed )
				{
					oldest = e;
				}
				e = e.next;
			}
		}
		// Nothing is evicted when the table is empty, or when the oldest was used within the last
		// 5 ticks of ts.
		if ( oldest == null || oldest.lastUsed >= ts - 5 )
		{
			return false;
		}
		removeEntry(oldest.key);
		return true;
	}

	/**
	 * Removes every entry whose lastUsed is below tick - 5; the scan continues through e.next,
	 * which removeEntry leaves intact on the removed node.
	 */
	public final synchronized void evictStale ( int tick )
	{
		int index = buckets.length;
		while ( index-- > 0 )
		{
			ListNode e = buckets[index];
			while ( e != null )
			{
				if ( e.lastUsed < tick - 5 )
				{
					removeEntry(e.key);
				}
				e = e.next;
			}
		}
	}

}
