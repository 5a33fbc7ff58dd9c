import java.util.Enumeration;
import java.util.Hashtable;

/**
 * String-keyed twin of SimpleHashtable: settings, session values, images and sprite data.
 */
public final class KeyedStore
{

	private final Hashtable table;

	public KeyedStore ()
	{
		// 11 is also java.util.Hashtable's own default capacity.
		this(11);
	}

	public KeyedStore ( int capacity )
	{
		table = new Hashtable(capacity);
	}

	/** The tick is accepted for the same call shape as SimpleHashtable.lookup; it is not recorded. */
	public final Object get ( String key, int tick )
	{
		// A null key throws NullPointerException, as Hashtable does; a missing key gives null.
		return table.get(key);
	}

	/** A null value removes the key instead of throwing; returns the previous value. */
	public final Object put ( String key, Object value )
	{
		if ( value == null )
		{
			return table.remove(key);
		}
		return table.put(key, value);
	}

	public final Object remove ( String key )
	{
		return table.remove(key);
	}

	public final boolean containsKey ( String key )
	{
		return table.containsKey(key);
	}

	public final Enumeration keys ()
	{
		return table.keys();
	}

	public final Enumeration values ()
	{
		return table.elements();
	}

	public final void clear ()
	{
		table.clear();
	}
}
