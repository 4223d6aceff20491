package SelveVik;

/**
 * An element that contains a single integer value. The encoded integer must be no
 * more than 4 octets in size.
 */
class IntegerValue extends Asn1Object {

    int decodedValue; // the decoded integer value

    /**
     * Constructs an instance that is suitable for decoding.
     */
    public IntegerValue() {
        // Tag 2 is the universal INTEGER tag.
        expectedTag = 2; // Universal/2=INTEGER
    }

    @Override
    public void writeTo(BerBuffer buffer) throws ProviderException {
        buffer.writeIntegerWithTag(decodedValue, expectedTag);
    }

    @Override
    protected void onComplete() {
        // At most 4 octets fit in an int. An empty content would fail at content[0] below.
        if (length > 4)
            throw new ProviderException(446, "Error decoding.");

        /* The sign bit is the highest order bit of the first octet. Initialize the value to 0 or -1
         * depending on whether the sign bit is set, then shift in the octets one by one.
         */
        decodedValue = (content[0] & 0x80) != 0 ? -1 : 0;  // init to all 0 or all 1
        for (int i=0; i < length; i++)
            decodedValue = (decodedValue << 8) | (content[i] & 0xFF);
    }

}
