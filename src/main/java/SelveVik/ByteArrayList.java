/*
 * Typed view of a ValueList whose items hold byte arrays.
 */
package SelveVik;

class ByteArrayList extends ValueList
{
	public byte[] getBytes(int index)
	{
		return (byte[])items.get(index);
	}

	public byte[] get(int index) { return getBytes(index); }
}
