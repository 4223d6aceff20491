package SelveVik;

import java.util.Hashtable;

/**
 * Operation classes outside the built-in table, found by their class name: a script formatter of
 * FormatterClassTable, or a loadable class that implements Resolvable. Lookups, hits and misses
 * alike, are cached.
 */
final class OperationRegistry
{
	private static final Hashtable<String, Object> cache = new Hashtable<String, Object>();
	private static final Object MISSING = new Object();

	private OperationRegistry()
	{
	}

	/** The operation class of that name, or null when there is none. */
	static Class lookup(String className)
	{
		Object found = cache.get(className);
		if (found == null)
		{
			found = MISSING;
			// The script formatters have their own table.
			Class formatter = FormatterClassTable.getFormatterClass(className);
			if (formatter != null)
				found = formatter;
			else try
			{
				Class candidate = Class.forName(className, false, OperationRegistry.class.getClassLoader());
				if (Resolvable.class.isAssignableFrom(candidate))
					found = candidate;
			}
			catch (Throwable e)
			{
			}
			cache.put(className, found);
		}
		return found == MISSING ? null : (Class) found;
	}
}
