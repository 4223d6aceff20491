/*
 * Holds a text string and two string vectors, names and values, all starting empty.
 */
package SelveVik;

import java.util.Vector;

class ParseResult
{
	public String text = "";

	public Vector<String> names = new Vector<String>();

	public Vector<String> values = new Vector<String>();
}
