/*
 * Attribute value whose constructor fixes its typed-value flag and an indent of three.
 */
package SelveVik;

class PrimaryUserIdSubpacket extends AttributeValue {
	
	public PrimaryUserIdSubpacket(){
		setTypedValueFlag( 25 , 5 , false );
		this.indent = 3;
	}

}
