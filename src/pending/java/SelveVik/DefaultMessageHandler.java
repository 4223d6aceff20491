package SelveVik;

class DefaultMessageHandler extends BaseSettings {

	/**
	 * The type code is fixed once in the constructor and never changed by this class.
	 */
	public DefaultMessageHandler() {
		setType(14);
	}

}
