/*
 * Holds a name, prefix and suffix, each starting empty, plus a list of string values.
 */
package SelveVik;

import java.util.Vector;

class ElementInfo {
	public String name = "";
	public String prefix = "";
	public String suffix = "";
	public Vector<String> values = new Vector<String>();
}
