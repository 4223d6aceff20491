/*
 * Decodes a password recipient element: inside one begin/end pair it reads an integer into size,
 * an optional identifier tagged 160, a required identifier into trailer, then the octet payload
 * into data, in exactly that order.
 */
package SelveVik;

class CmsPasswordRecipientInfo {
    public int size = 0;
    public AsnAlgorithmIdentifier headerExtension = null;
    public AsnAlgorithmIdentifier trailer = new AsnAlgorithmIdentifier();
    public byte[] data = AbstractStore.EMPTY_BYTES;

    public void readFrom(AsnParser reader, int startTag) {
        reader.beginElement(startTag);
        this.size = reader.readInt32();
        // The extension is optional and only present when tag 160 follows
        if (reader.getTag() == 160) {
            this.headerExtension = new AsnAlgorithmIdentifier();
            this.headerExtension.decode(reader, 160);
        }
        this.trailer.decode(reader);
        this.data = reader.readOctets();
        reader.endElement();
    }
}
