/*
 * Decodes one ASN.1 SEQUENCE from an AsnParser into public fields. Version, serial number,
 * algorithm identifier, signature bytes and issuer name are read in that fixed order. Up to five
 * optional trailing elements are then picked by peeking at their tags. An element that is not read
 * keeps its default, so null in extension, payload, attributes or children means that element was
 * absent.
 */
package SelveVik;

import java.util.Vector;

/**
 * Helper class used to decode an ASN.1 record.
 *
 */
class AsnRecord
{
    public int version = 1;
    public String serialNumber = "";
    public AsnAlgorithmIdentifier algorithm = new AsnAlgorithmIdentifier();
    public byte[] signature = CryptoConfigBase.EMPTY_BYTES;
    public String issuer = "";
    public LimitHeader extension = null; // may be null
    public boolean critical = false;
    public byte[] payload = null; // may be null
    public GeneralName attributes = null; // may be null
    public Vector<TaggedValue> children = null; // may be null

    public void decode(final AsnParser reader)
    {
        reader.readSequenceStart();
        // Read the version
        version = reader.readInt();
        serialNumber = reader.readIntegerString();
        // read algorithm ID
        algorithm.decode(reader);
        signature = reader.readBytes();
        issuer = AttributeList.readNameString(reader);
        // optional fields
        if (reader.hasMore()) {
            // 48 is the universal constructed SEQUENCE tag, 1 is BOOLEAN, and 160 and 161 are the
            // constructed context-specific tags [0] and [1].
            if (reader.peekTag() == 48) {
                extension = new LimitHeader();
                extension.readFields(reader);
            }
            if (reader.hasMore() && reader.peekTag() == 1)
                critical = reader.readBoolean();
            if (reader.hasMore() && reader.peekTag() == 2) {
                payload = reader.readBytes();
            }
            if (reader.hasMore() && reader.peekTag() == 160) {
                reader.enterTag(160);
                attributes = new GeneralName();
                attributes.readName(reader);
                reader.exitTag();
            }
            if (reader.hasMore() && reader.peekTag() == 161) {
                // multiple context|application tag structures
                children = new Vector<>();
                TaggedValue.readAllWithTag(reader, 161, children);
            }
        }
        reader.readSequenceEnd();
    }
}
