/*
 * Holds a sequence of an algorithm identifier and three byte fields, and can read it from and
 * write it to DER. The byte fields start as the shared empty array.
 */
package SelveVik;

class KeyRecord {
    public AsnAlgorithmIdentifier algorithm = new AsnAlgorithmIdentifier();
    public byte[] keyMaterial = CryptoConfigBase.EMPTY_BYTES;
    public byte[] salt = CryptoConfigBase.EMPTY_BYTES;
    public byte[] counter = CryptoConfigBase.EMPTY_BYTES;

    /**
     * Fields are read in a fixed order: algorithm, key material, salt, counter. write emits them
     * in the same order.
     */
    public void read(AsnParser parser) {
        parser.beginSequence();
        this.algorithm.decode(parser);
        this.keyMaterial = parser.readContentBytes();
        this.salt = parser.readContentBytes();
        this.counter = parser.readContentBytes();
        parser.endSequence();
    }

    public void write(DerWriter writer) {
        writer.beginSequence();
        this.algorithm.encode(writer);
        writer.writeOctets(this.keyMaterial);
        writer.writeOctets(this.salt);
        // Unlike the two fields before it, counter goes through writeRawBytes rather than
        // writeOctets.
        writer.writeRawBytes(this.counter);
        writer.endSequence();
    }
}
