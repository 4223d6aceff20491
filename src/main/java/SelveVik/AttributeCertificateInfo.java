/*
 * Decodes one ASN.1 SEQUENCE from an AsnParser into public fields. It reads, in this order: an
 * optional version INTEGER, a context-tagged holder-or-subject choice, a name list, a further
 * decoded structure, content bytes, an algorithm pair and a record set. It then reads any trailing
 * bit string or sequence until the parser has no more children. Fields start with defaults, so
 * optional parts that are absent keep them.
 */
package SelveVik;

import java.util.Vector;

class AttributeCertificateInfo {
    public int version = 0;
    public MessageBuffer holder = null;


    public Vector<GeneralName> issuerNames = null;

    public Vector<GeneralName> attributes = new Vector<GeneralName>();
    public AsnAlgorithmIdentifier validity = new AsnAlgorithmIdentifier();
    public byte[] serialNumber = CryptoConfigBase.EMPTY_BYTES;
    public StringPair signatureAlgorithm = new StringPair();
    public RecordSet signatureValue = new RecordSet(0x30);
    public byte[] issuerUniqueId = null;
    public Vector<TaggedValue> extensions = null;

    public void decode(AsnParser reader) {
        reader.beginSequence();

        // Tag 0x02 is an ASN.1 INTEGER; when it is absent, version is reset to zero rather than
        // keeping a value from an earlier decode.
        if (reader.getTag() == 0x02)
            version = reader.readInt32();
        else
            version = 0;

        int tag = reader.getTag();
        reader.beginElement(tag);
        // Only tags 0xa0 and 0xa1 are accepted; any other tag throws error 446 before endElement
        // is reached.
        if (tag == 0xa0) { // holder [0]
            holder = new MessageBuffer();
            holder.encode(reader);
        } else if (tag == 0xa1) { // subject [1]
            issuerNames = new Vector<GeneralName>();
            GeneralName.readNames(reader, issuerNames);
        } else
            throw new ProviderException(446, "Unsupported subject CHOICE tag " + tag);
        reader.endElement();


        GeneralName.readNames(reader, attributes);
        validity.decode(reader);
        this.serialNumber = reader.readContentBytes();

        signatureAlgorithm.read(reader);
        signatureValue.readFrom(reader);

        // Trailing children may come in either order; a repeated tag replaces the value read
        // earlier, and an unknown tag throws error 446.
        while (reader.hasMoreChildren()) {
            tag = reader.getTag();
            if (tag == 0x03)
                issuerUniqueId = reader.readBitString();
            else if (tag == 0x30) {
                extensions = new Vector<TaggedValue>();
                TaggedValue.readAll(reader, extensions);
            } else
                throw new ProviderException(446, "Unsupported AttributeCertificateInfoV1 tag " + tag);
        }

        reader.endSequence();
    }
}
