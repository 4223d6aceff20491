package SelveVik;

/**
 * An abstract codec holding a binary value.
 */
abstract class KeyedDigest extends DigestCodec {
	/**
	 * The bytes in this value.
	 */
    protected byte[] bytes = new byte[0];

    /**
     * Sets the bytes in this value to a copy of the given array.
     */
    public void setBytes(byte[] value) throws ProtocolException {
    	// Takes a copy so later changes to the caller's array do not alter this value; a null
    	// argument throws.
    	this.bytes = value.clone();
    }

    /**
     * Starts the keyed hash afresh with the bytes set so far.
     */
    public void initialize() throws ProtocolException {
        reset();
    }
}
