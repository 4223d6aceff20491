package SelveVik;

/**
 * Payload that carries a record count.
 */
class Http2RstStreamFrame extends Http2Frame {

    /**
     * Stores the number of records included in the stream.
     */
    private int recordCount = 0;

    /**
     * Default constructor.
     */
    public Http2RstStreamFrame() {
        super();
    }

    /**
     * Sets the record count for the packet.
     *
     * @param value to set
     */
    public void setRecordCount(final int value) {
        recordCount = value;
    }

    /**
     * Gets the record count for the packet.
     *
     * @return the recordCount
     */
    public int getRecordCount() {
        return recordCount;
    }

    /**
     * Overrides the implementation of serialize to correctly set up the data
     * for this payload, which requires the addition of the extra integer
     * field.
     * @return the byte array for the payload.
     */
    @Override
    public byte[] encode() {
        // Put the record count into a generic buffer version.
        final BinaryPacketBuffer phBuffer = new BinaryPacketBuffer();
        // The count is carried as the payload data, and its type is fixed to 3 before the base
        // class serializes.
        phBuffer.writeInt(recordCount);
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
        // The data block holds the record count.
        final BinaryPacketBuffer phBuffer = new BinaryPacketBuffer(getData());
        // Now read our extra data.
        recordCount = phBuffer.readInt();
    }
}
