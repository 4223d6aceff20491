/*
 * Option subpacket preset with the typed-value flag arguments 27, 4 and false, and an indent of 3.
 */
package SelveVik;

class KeyFlagsSubpacket extends ScpOptionBase {
	
    public KeyFlagsSubpacket() {
    	setTypedValueFlag(27, 4, false);
        indent = 3;
    }
}
