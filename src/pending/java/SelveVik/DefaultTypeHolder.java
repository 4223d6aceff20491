package SelveVik;

class DefaultTypeHolder extends FallbackHandler {
	public DefaultTypeHolder(){
		// Always starts from DEFAULT_TYPE.
		super(DEFAULT_TYPE);
	}
}
