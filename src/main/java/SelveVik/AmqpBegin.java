package SelveVik;

/**
 * The record header: an int followed by four unsigned values.
 */
class AmqpBegin extends AmqpValue {
    /**
     * Gets the value at index 0.
     */
    public int encodeHeader() {
        return orInt(getChild(0), 0);
    }

    /**
     * Gets the value at index 1.
     */
    public long encodeScalar() {
        return orLong(getChild(1), 0L);
    }

    /**
     * Gets the value at index 2.
     */
    public long encodeList() {
        return orLong(getChild(2), 0L);
    }

    /**
     * Gets the value at index 3.
     */
    public long encodeChildren() {
        return orLong(getChild(3), 0L);
    }

    /**
     * Gets the value at index 4, or -1 if absent.
     */
    public long encodeArray() {
        // Unlike the other fields, an absent value at index 4 reads as -1, so an unset limit can
        // be told apart from zero.
        return orLong(getChild(4), -1L);
    }

    /**
     * Sets the value at index 1.
     */
    public void setTimestamp(long timestamp) {
        // Values are stored as unsigned ints, so setters should be given values in the unsigned
        // 32-bit range.
        setChild(ofUInt(timestamp), 1);
    }

    /**
     * Sets the value at index 2.
     */
    public void setOffset(long offset) {
        setChild(ofUInt(offset), 2);
    }

    /**
     * Sets the value at index 3.
     */
    public void setSize(long size) {
        setChild(ofUInt(size), 3);
    }

    /**
     * Sets the value at index 4.
     */
    public void setLimit(long count) {
        setChild(ofUInt(count), 4);
    }

    /**
     * Constructs the header.
     */
    public AmqpBegin() {
        // initialize the descriptor
        setDescriptor(ofULong(17L));
        setTypeCode(0xC0);
    }
}
