/*
 * Decodes a sequence of a version integer, an optional element tagged 160, a set of recipient
 * entries, a trailer and an optional element tagged 161. AsnParser's begin and end calls keep
 * track of the nesting. Fields keep their constructor defaults when an optional part is absent.
 */
package SelveVik;

import java.util.Vector;

class CmsEnvelopedData
{
    public int version;
    public ResultPairs header;
    public Vector<CmsRecipientInfo> entries;
    public EncryptedContentInfo trailer;
    public RecordSet extension;
    
    public CmsEnvelopedData() {
        this.version = 0;
        this.header = null;
        this.entries = new Vector<CmsRecipientInfo>();
        this.trailer = new EncryptedContentInfo();
        this.extension = null;
    }
    
    public void readFrom(final AsnParser asnParser) {
        asnParser.beginSequence();
        this.version = asnParser.readInt32();
        final int tag = asnParser.getTag();
        if (tag == 160) {
            (this.header = new ResultPairs()).read(asnParser, tag);
        }
        asnParser.beginSet();
        // entries is never cleared here, so decoding twice into the same object appends to the
        // first list.
        while (asnParser.hasMoreChildren()) {
            final CmsRecipientInfo taggedExtensionSet = new CmsRecipientInfo();
            taggedExtensionSet.decode(asnParser);
            this.entries.add(taggedExtensionSet);
        }
        asnParser.endSet();
        this.trailer.parse(asnParser);
        if (asnParser.hasMoreChildren()) {
            final int tag2 = asnParser.getTag();
            if (tag2 == 161) {
                (this.extension = new RecordSet()).version = tag2;
                this.extension.readFrom(asnParser);
            }
        }
        asnParser.endSequence();
    }
}
