package SelveVik;

class DefaultConfig3 extends AttributeValue {
	
	public DefaultConfig3(){
		// Sets a typed value flag and an indent of 3.
		setTypedValueFlag( 25 , 5 , false );
		this.indent = 3;
	}

}
