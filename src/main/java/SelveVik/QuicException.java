package SelveVik;

/**
 * An error of the QUIC layer with its error code; code 135 tells a stream writer that the write
 * would block.
 */
class QuicException extends ProviderException {

	public QuicException(int code, String message) {
		super(code, message);
	}
}
