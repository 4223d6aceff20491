package SelveVik;

class DefaultTypeHolder extends FallbackHandler {
	public DefaultTypeHolder(){
		// The STDEVP aggregate.
		super(AGG_STDEVP_FUNCTION);
	}
}
