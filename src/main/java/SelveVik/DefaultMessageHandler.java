package SelveVik;

class DefaultMessageHandler extends PublicKeyPacket {

	/**
	 * The type code is fixed once in the constructor and never changed by this class.
	 */
	public DefaultMessageHandler() {
		setTag(14);
	}

}
