package SelveVik;

class CmsKeyTransRecipientInfo {
    // The version.
    public int version = 0;

    // The header
    public CmsRecipientIdentifier header = new CmsRecipientIdentifier();

    // The body.
    public AsnAlgorithmIdentifier body = new AsnAlgorithmIdentifier();

    // The data.
    public byte[] data = AbstractStore.EMPTY_BYTES;

    /**
     * Reads the structure from the parser.
     *
     * @param parser The parser to read from.
     */
    public void readFrom(AsnParser parser) {
        // prepare for parsing
        parser.beginSequence();

        // read the version
        version = parser.readInt32();

        // read the header
        header.parse(parser);

        // read the body
        body.decode(parser);

        // read the bytes
        data = parser.readContentBytes();

        // finish the sequence
        parser.endSequence();
    }
}
