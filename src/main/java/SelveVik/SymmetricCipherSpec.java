package SelveVik;

public abstract class SymmetricCipherSpec {

	/** Current key size in bits. */
	protected int keySize;

	/** Allowed key size ranges. */
	protected KeySizeRange[] keyLimits;

	/**
	 * Checks the requested key size against the allowed ranges and stores it.
	 * 
	 * @throws ProtocolException
	 *             the key size is not allowed.
	 * @param size
	 *            key size in bits.
	 */
	public void setKeySize(int size)
			throws ProtocolException {
		// When the size is not allowed, checkKeySize is called with the allowed ranges. keySize is
		// assigned only if that call returns normally.
		if (!RandomBytes.isKeySizeAllowed(keyLimits, size)) {
			RandomBytes.checkKeySize(keyLimits);
		}
		keySize = size;
	}
}
