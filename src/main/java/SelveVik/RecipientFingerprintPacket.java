package SelveVik;

/**
 * An intended recipient fingerprint signature subpacket.
 */
class RecipientFingerprintPacket extends AttributeValue
{
    /**
     * The version of this fingerprint packet.
     */
    private int version;

    /**
     * The fingerprint of the intended recipient public key.
     */
    private PacketBuffer fingerprint = new PacketBuffer();

   /**
    * Constructor.
    */
    public RecipientFingerprintPacket(boolean updatePacketLength)
    {
        // Subpacket type 35; the version defaults to 4 until a parsed body replaces it.
        setTypedValueFlag(35, 4, updatePacketLength);
        version = 4;
        indent = 3;
    }

    /**
     * Gets the fingerprint.
     * @return  The fingerprint bytes.
     */
    public byte[] getFingerprint()
    {
        ensureParsed();
        return fingerprint.getBytes();
    }

     /**
     * Gets the fingerprint length.
     * @return  The length of the fingerprint.
     */
    public int getFingerprintLength()
    {
        ensureParsed();
        return fingerprint.getLength();
    }

    /**
     * Writes the body data of the packet.
     * @param body the buffer the body is written to.
     */
    @Override
    protected void encodeBody(PacketBuffer body) throws ErrorCodeException
    {
        // The body is one version byte followed by the raw fingerprint bytes.
        body.appendChar((char) (version & 0xff));
        body.appendBytes(fingerprint.getBytes(), fingerprint.getLength());
    }

    /**
     * Reads the version and the fingerprint from the packet body.
     */
    @Override
    protected void parseBody() throws ErrorCodeException
    {
        version = readNumber(1);
        fingerprint.clear();
        // Reads the rest of the body into the fingerprint, which is cleared first so a reparse
        // does not append.
        readInto(fingerprint, -1);
    }

    /**
     * This method is called to dump the object to a string, used for viewing
     * the object in a dump format.
     * @return  The dumped string.
     */
    @Override
    public String toString()
    {
        // The call to super.toString() fills the shared text buffer that this method appends to.
        super.toString();

        text.append("\r\n\t\t\tVersion: ");
        text.appendNumber(version);
        text.append("\r\n\t\t\tIntended Recipient Fingerprint: ");
        Preferences2.formatBytes(getFingerprint(),
                               getFingerprintLength(), this.text);
        return text.getText();
    }

}
