/*
 * Keeps one in-memory string store per name for the whole process, and getInstance returns the
 * same store for a name. readValue yields null for unknown names, exists always reports true, and
 * writeInt and removeValue do nothing.
 */
package SelveVik;

import java.util.HashMap;

class NamedInstanceStore implements StorageAccess
{
	private static final Object lock = new Object();
	private static final HashMap<String, NamedInstanceStore> instances = new HashMap<String, NamedInstanceStore>();
	
	private HashMap<String, String> values = new HashMap<String, String>();
	
	public static NamedInstanceStore getInstance(String name)
	{
		if (instances.containsKey(name)) return instances.get(name);
		synchronized(lock)
		{
			// The check is repeated inside the lock so that two callers racing on a new name end
			// up with one store.
			if (instances.containsKey(name)) return instances.get(name);
			NamedInstanceStore inst = new NamedInstanceStore();
			instances.put(name, inst);
			return inst;
		}
	}
	
	@Override
	public boolean exists(String name) throws Exception { return true; }

	@Override
	public String readValue(String name) throws Exception
	{
		if (this.values.containsKey(name)) return this.values.get(name);
		return null;
	}

	@Override
	public void writeInt(String name, int i) throws Exception
	{}

	@Override
	public void writeValue(String name, String value) throws Exception
	{
		this.values.put(name, value);
	}

	@Override
	public void removeValue(String name) throws Exception
	{}
}
