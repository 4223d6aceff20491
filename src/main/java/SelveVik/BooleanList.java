/*
 * Reads entries of the inherited items list as primitive booleans.
 */
package SelveVik;

class BooleanList extends ValueList {

	public boolean getFlag(int index)
	{
		// Unboxing a null entry throws NullPointerException.
		return (Boolean)items.get(index);
	}

	public boolean get(int index) { return getFlag(index); }
}
