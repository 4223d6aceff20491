/*
 * Options preset whose constructor calls setTypedValueFlag(3, 6, false) and sets indent to 3.
 */
package SelveVik;

class DefaultConfig extends ScpOptionBase {	
	public DefaultConfig() 
	{
		this.setTypedValueFlag(3, 6, false);
		this.indent = 3;
	}
}
