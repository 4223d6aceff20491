/*
 * Reads and writes a DER sequence holding an object identifier, an optional boolean and a byte
 * string. It also reads and writes whole lists of such sequences inside one enclosing element.
 */
package SelveVik;

import java.util.Vector;

class TaggedValue
{
    public String       name = "";
    public boolean      flag = false;
    public byte[]        data = AbstractStore.EMPTY_BYTES;

    public void readFrom(AsnParser dec)
    {
        dec.beginSequence();
        name = dec.readOid();

        // Tag 1 is the DER BOOLEAN tag; when that element is absent, flag reads as false.
        if (dec.getTag() == 1) {
            flag = dec.readBoolean();
        }
        else flag = false;

        data = dec.readContentBytes();
        dec.endSequence();
    }

    public void writeTo(DerWriter enc)
    {
        enc.beginSequence();
        enc.writeOid(name);
        // false is left out, matching what readFrom assumes when the element is absent, so a value
        // that is read and written again encodes the same way.
        if (flag) {
            enc.writeBoolean(true);
        }
        enc.writeContentBytes(data);
        enc.endSequence();
    }

    public static void readAll(AsnParser dec, Vector<TaggedValue> set)
    {
        // 48 is 0x30, the DER tag of a constructed SEQUENCE.
        readAllWithTag(dec, 48, set);
    }

    public static void readAllWithTag(AsnParser dec, int tag,
        Vector<TaggedValue> set)
    {
        dec.beginElement(tag);
        // Decoded entries are appended to set, which is not cleared first.
        while (dec.hasMoreChildren()) {
            TaggedValue var = new TaggedValue();
            var.readFrom(dec);
            set.add(var);
        }
        dec.endElement();
    }

    public static void writeAll(Vector<TaggedValue> set, DerWriter enc)
    {
        writeAllWithTag(set, 48, enc);
    }

    public static void writeAllWithTag(Vector<TaggedValue> set, int tag, DerWriter enc)
    {
        enc.beginElement(tag);
        for (int i = 0; i < set.size(); i++) {
            set.get(i).writeTo(enc);
        }
        enc.endElement();
    }
}
