/*
 * Decodes an ASN sequence of ContentInfo items, adding each child until none remain; repeated read
 * calls keep adding to items.
 */
package SelveVik;

import java.util.Vector;

class SequenceList
{
	public Vector<ContentInfo> items; public SequenceList() { items = new Vector<ContentInfo>(); }
    public void read(AsnParser rd)
    {
        rd.beginSequence();
        while(rd.hasMoreChildren())
        {
            ContentInfo item = new ContentInfo();
            item.decode(rd);
            items.add(item);
        }
        rd.endSequence();
    }
}
