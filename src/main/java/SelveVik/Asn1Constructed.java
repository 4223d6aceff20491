/*
 * Decodes an element with the given tag that holds an algorithm identifier followed by a bit
 * string, and stores both in the public fields.
 */
package SelveVik;

class Asn1Constructed {
    public AsnAlgorithmIdentifier identifier = new AsnAlgorithmIdentifier();
    public byte[] bits = CryptoConfigBase.EMPTY_BYTES;

    public void decode(AsnParser reader, int code) {
        reader.beginElement(code);
        identifier.decode(reader);
        bits = reader.readBitString();
        reader.endSequence();
    }
}
