/*
 * Holds the fields read from one ASN.1 sequence. parse fills them in a fixed order, and the two
 * trailing fields stay null unless they are present.
 */
package SelveVik;

import java.util.Vector;

class CertificateInfo {
    public int version = 1;
    public OptionalFieldSet header = new OptionalFieldSet();
    public SequenceHolder validity = new SequenceHolder();
    public AsnAlgorithmIdentifier issuerInfo = new AsnAlgorithmIdentifier();
    public byte[] payload = CryptoConfigBase.EMPTY_BYTES;
    public StringPair keyInfo = new StringPair();
    public RecordSet sequence = new RecordSet(0x30);
    public byte[] uniqueId = null;
    public Vector<TaggedValue> optionalItems = null;

    public CertificateInfo() {
        super();
    }

    public void parse(AsnParser reader) {
        reader.beginSequence();
        version = reader.readInt32();
        header.parse(reader);
        validity.parse(reader);
        issuerInfo.decode(reader);
        payload = reader.readContentBytes();
        keyInfo.read(reader);
        sequence.readFrom(reader);

        // A BIT STRING (tag 3) is read into uniqueId only when the next child has that tag, then a
        // SEQUENCE (0x30) fills optionalItems. Each hasMoreChildren check stops the read at the
        // end of the sequence.
        if (reader.hasMoreChildren() && reader.getTag() == 3) {
            uniqueId = reader.readBitString();
        }
        if (reader.hasMoreChildren() && reader.getTag() == 0x30) {
            optionalItems = new Vector<TaggedValue>();
            TaggedValue.readAll(reader, optionalItems);
        }

        reader.endSequence();
    }
}
