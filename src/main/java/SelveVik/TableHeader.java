/*
 * Reads one ASN.1 sequence: its content bytes into payload, a time value into name, and, when more
 * children follow, tagged values into items, which otherwise stays null.
 */
package SelveVik;

import java.util.Vector;

class TableHeader {
    public byte[] payload = CryptoConfigBase.EMPTY_BYTES;
    public String name = "";
    public Vector<TaggedValue> items = null;

    public void readFrom(AsnParser parser) {
        parser.beginSequence();
        payload = parser.readContentBytes();
        name = parser.readTime();
        if (parser.hasMoreChildren()) {
            items = new Vector<TaggedValue>();
            TaggedValue.readAll(parser, items);
        }
        parser.endSequence();
    }
}
