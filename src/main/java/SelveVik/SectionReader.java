/*
 * Reads one tagged section from an ASN.1 stream and keeps the result in the public field for its
 * kind. parseSection dispatches on the current tag: 0xA0 to 0xA3 go to a record, packet, block or
 * row reader, and any other tag to a generic item. Each call replaces only the field for the tag
 * it saw; the other fields keep their earlier values, which start as null.
 */
package SelveVik;

class SectionReader {
    public ParsedItem sectionGeneric = null;
    public RecordCodec recordSection = null;
    public PacketState packetSection = null;
    public SerializedBlock blockSection = null;
    public RowState rowSection = null;

    public void parseSection(AsnParser parser) {
        int tag = parser.getTag();
        switch (tag) {
            // 0xA0 is the BER encoding of a constructed context-specific tag [0]; 0xA1 to 0xA3 are
            // [1] to [3].
            case 0xA0: {
                recordSection = new RecordCodec();
                recordSection.readFrom(parser, tag);
                break;
            }
            case 0xA1: {
                // Unlike the other cases, this one takes the element as raw bytes and decodes it
                // through a separate nested parser.
                byte[] raw = parser.readRawElement();
                AsnParser nested;
                // Exceptions from the nested decode are caught here and not passed on;
                // packetSection may then hold a partly read object, or keep its earlier value if
                // the nested parser could not be built.
                try {
                    nested = new AsnParser(raw);
                    packetSection = new PacketState();
                    packetSection.encodeTo(nested, tag);
                }
                catch (Exception e) {
                }
                break;
            }
            case 0xA2: {
                blockSection = new SerializedBlock();
                blockSection.serialize(parser, tag);
                break;
            }
            case 0xA3: {
                rowSection = new RowState();
                rowSection.readFrom(parser, tag);
                break;
            }
            default: {
                sectionGeneric = new ParsedItem();
                sectionGeneric.parse(parser);
            }
        }
    }
}
