/*
 * An AttributeValue whose constructor sets the typed value flag with 23, 4 and false, and sets
 * indent to 3.
 */
package SelveVik;

class KeyServerPreferencesSubpacket extends AttributeValue {

	public KeyServerPreferencesSubpacket() {
		setTypedValueFlag(23, 4, false);
		indent = 3;
	}

}
