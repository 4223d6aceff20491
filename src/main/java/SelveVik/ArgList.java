/*
 * Value list whose getItem casts each stored item to ByteSource.
 */
package SelveVik;

class ArgList extends ValueList {

	public ByteSource getItem(int i) { return (ByteSource) items.get(i); }
}
