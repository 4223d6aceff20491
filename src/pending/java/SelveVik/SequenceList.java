package SelveVik;

import java.util.Vector;

class SequenceList
{
	public Vector<Item> items; public SequenceList() { items = new Vector<Item>(); }
    /**
     * Decodes every remaining child of the current sequence and appends it to items, which is
     * never cleared.
     */
    public void read(AsnParser rd)
    {
        rd.beginSequence();
        while(rd.hasMoreChildren())
        {
            Item item = new Item();
            item.decode(rd);
            items.add(item);
        }
        rd.endSequence();
    }
}
