/*
 * Reads one ASN.1 sequence whose three members are each optional and marked by context tags 0xA0,
 * 0xA1 and 0xA2; each absent member leaves its field null.
 */
package SelveVik;

import java.util.Vector;

class OptionalFieldSet {

    public MessageBuffer primary = null;
    public Vector<GeneralName> entries = null;
    public DecodedRecord secondary = null;

    public OptionalFieldSet() {
        super();
    }

    public void parse(AsnParser reader) {
        reader.beginSequence();
        // The checks run in tag order, so a member that appears out of order is not matched by
        // these branches.
        if (reader.hasMoreChildren() && reader.getTag() == 0xA0) {
            primary = new MessageBuffer();
            primary.encodeWithType(reader, 0xA0);
        }
        if (reader.hasMoreChildren() && reader.getTag() == 0xA1) {
            entries = new Vector<GeneralName>();
            GeneralName.readNamesTagged(reader, 0xA1, entries);
        }
        if (reader.hasMoreChildren() && reader.getTag() == 0xA2) {
            secondary = new DecodedRecord();
            secondary.decode(reader, 0xA2);
        }
        reader.endSequence();
    }
}
