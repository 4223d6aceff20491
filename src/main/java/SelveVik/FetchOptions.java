/*
 * Encodes and decodes an ASN.1 sequence of up to four optional context-tagged fields 0xA0 to 0xA3:
 * start and end identifiers, a batch size and a cursor token. writeTo emits a field only when it
 * differs from its initial value, and readFrom sets only the fields whose tags appear. Absent
 * fields therefore keep their initializers, so a round trip restores them.
 */
package SelveVik;

class FetchOptions
{
    public AsnAlgorithmIdentifier startKey = null;
    public AsnAlgorithmIdentifier endKey = null;
    /**
     * The default 20 is never written, so a decoded message without tag 0xA2 leaves this at 20.
     */
    public int batchSize = 20;
    public byte[] cursorToken = null;

    public void readFrom(AsnParser r)
    {
        r.beginSequence();
        while (r.hasMoreChildren())
        {
            int tag = r.getTag();
            r.beginElement(tag);
            switch (tag)
            {
                case 0xA0:
                    startKey = new AsnAlgorithmIdentifier();
                    startKey.decode(r);
                    break;
                case 0xA1:
                    endKey = new AsnAlgorithmIdentifier();
                    endKey.decode(r);
                    break;
                case 0xA2:
                    batchSize = r.readInt32();
                    break;
                case 0xA3:
                    cursorToken = r.readContentBytes();
                    break;
            }
            // Unrecognized tags fall through the switch to here with no field changed.
            r.endElement();
        }
        r.endSequence();
    }
    public void writeTo(DerWriter w)
    {
        w.beginSequence();
        if (startKey != null) {
            w.beginTag(0xA0);
            startKey.encode(w);
            w.endTag();
        }
        if (endKey != null) {
            w.beginTag(0xA1);
            endKey.encode(w);
            w.endTag();
        }
        if (batchSize != 20) {
            w.beginTag(0xA2);
            w.writeInt(batchSize);
            w.endTag();
        }
        if (cursorToken != null) {
            w.beginTag(0xA3);
            w.writeValue(2, cursorToken);
            w.endTag();
        }
        w.endSequence();
    }
}
