/*
 * Decodes one ASN.1 sequence into public fields in a fixed order: an integer, a signer identifier,
 * an algorithm identifier, an optional element tagged 160, a second algorithm identifier, content
 * bytes, then an optional element tagged 161. Absent optional parts leave their fields at the
 * initial null or empty values.
 */
package SelveVik;

class EncodedEntry {
    public int revision = 0;
    public CmsSignerIdentifier header = new CmsSignerIdentifier();
    public AsnAlgorithmIdentifier extensions = new AsnAlgorithmIdentifier();
    public RecordSet signatureEntry = null;
    public AsnAlgorithmIdentifier auxExtensions = new AsnAlgorithmIdentifier();
    public byte[] payload = AbstractStore.EMPTY_BYTES;
    public RecordSet auxEntry = null;
    public byte[] auxPayload = AbstractStore.EMPTY_BYTES;

    public void decodeFrom(AsnParser in) {
        in.beginSequence();
        revision = in.readInt32();
        header.read(in);
        extensions.decode(in);
        int tag = in.getTag();
        // 160 and 161 are the context-specific constructed tags [0] and [1]; the raw encoding of
        // the [0] element is also kept in auxPayload.
        if (tag == 160) {
            in.beginRawData();
            signatureEntry = new RecordSet(tag);
            signatureEntry.readFrom(in);
            auxPayload = in.endRawData();
        }
        auxExtensions.decode(in);
        payload = in.readContentBytes();
        if (in.hasMoreChildren() && (tag = in.getTag()) == 161) {
            auxEntry = new RecordSet(tag);
            auxEntry.readFrom(in);
        }
        in.endSequence();
    }
}
