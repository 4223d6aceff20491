package SelveVik;

/**
 * The keys or MAC of an encrypted entry could not be set up (code 199).
 */
class KeySetupException extends ProtocolException {
	public KeySetupException(String message) {
		super(199, message);
	}
}
