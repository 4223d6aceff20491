/*
 * Maps names to byte arrays in a Hashtable; get returns null for any name never put.
 */
package SelveVik;

import java.util.Hashtable;

class ByteArrayStore {
	private Hashtable store = new Hashtable();

	public void put(String name, byte[] data) {
		store.put(name, data);
	}

	public byte[] get(String name) {
		if (store.containsKey(name)) {
			return (byte[]) store.get(name);
		}
		return null;
	}
}
