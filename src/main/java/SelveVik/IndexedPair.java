/*
 * An X12Interchange built from a value and a type, with its standard set to 0 on construction.
 */
package SelveVik;

public class IndexedPair extends X12Interchange {
	public IndexedPair(Object value, Object type) {
		super(value, type);
		setStandard(0);
	}
}
