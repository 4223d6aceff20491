/*
 * Holds a mutable pair of int bounds, start and end.
 */
package SelveVik;

class IntRange
{
	public int start;
	public int end;

}
