/*
 * Reference-counted entries keyed by string. acquire creates an entry on first use and retains it;
 * release removes the entry once its count drops to zero. Both lock on the one Hashtable.
 */
package SelveVik;

import java.util.Hashtable;

class SharedEntryTable
{
	private Hashtable<String, ReferenceCounter> entries;

	public SharedEntryTable()
	{
		entries = new Hashtable<String, ReferenceCounter>();
	}

	public ReferenceCounter acquire(String key)
	{
		ReferenceCounter retVal;
		synchronized (entries)
		{
			if (entries.containsKey(key) == false)
			{
				entries.put(key, new KeyObjectProvider());
			}
			retVal = entries.get(key);
			retVal.retain();
		}
		return retVal;
	}

	public void release(String key)
	{
		synchronized (entries)
		{
			ReferenceCounter rc = entries.get(key);
			// Releasing a key with no entry does nothing.
			if (rc != null)
			{
				if (rc.release() == 0)
				{
					entries.remove(key);
				}
			}
		}
	}
}
