package SelveVik;

/**
 * HTTP/2 RST_STREAM frame: carries the error code.
 */
class Http2RstStreamFrame extends Http2Frame {

    /**
     * The error code that says why the stream is ended.
     */
    private int errorCode = 0;

    /**
     * Default constructor.
     */
    public Http2RstStreamFrame() {
        super();
    }

    /**
     * Sets the error code for the packet.
     *
     * @param value to set
     */
    public void setErrorCode(final int value) {
        errorCode = value;
    }

    /**
     * Gets the error code for the packet.
     *
     * @return the errorCode
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Overrides the implementation of serialize to correctly set up the data
     * for this payload, which requires the addition of the extra integer
     * field.
     * @return the byte array for the payload.
     */
    @Override
    public byte[] encode() {
        // Put the error code into a generic buffer version.
        final BinaryPacketBuffer phBuffer = new BinaryPacketBuffer();
        // The code is carried as the payload data, and its type is fixed to 3 before the base
        // class serializes.
        phBuffer.writeInt(errorCode);
        // Set the type.
        setType(3);
        // Data will be the contents of the buffer.
        setData(phBuffer.toByteArray());
        // Call the super to serialize the data.
        return super.encode();
    }

    /**
     * Override the implementation of deserialize so that the contents in the
     * data are correctly transferred to the fields.
     *
     * @param payloadData the data for this payload
     */
    @Override
    public void decode(final byte[] payloadData) {
        // Have the super do the normal deserialisation.
        super.decode(payloadData);
        // The data block holds the error code.
        final BinaryPacketBuffer phBuffer = new BinaryPacketBuffer(getData());
        // Now read our extra data.
        errorCode = phBuffer.readInt();
    }
}
