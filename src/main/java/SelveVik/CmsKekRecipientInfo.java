/*
 * Reads one ASN.1 element at the given offset, decoding a version integer, a Message, an algorithm
 * identifier and an octet string, in that fixed order between beginElement and endElement.
 */
package SelveVik;

class CmsKekRecipientInfo {
    public int version = 4;
    public Message header = new Message();
    public AsnAlgorithmIdentifier body = new AsnAlgorithmIdentifier();
    public byte payload[] = CryptoConfigBase.EMPTY_BYTES;

    public void readFrom(AsnParser p, int offset) {
        p.beginElement(offset);

        version = p.readInt32();

        header.readFrom(p);

        body.decode(p);

        payload = p.readOctets();

        p.endElement();

    }

}
