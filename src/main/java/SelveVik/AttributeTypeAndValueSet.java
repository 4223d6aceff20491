/*
 * Holds a list of AttributeTypeAndValue entries that are read from or written to an ASN.1 SET,
 * with each child decoded or encoded by the entry itself.
 */
package SelveVik;

import java.util.Vector;

class AttributeTypeAndValueSet
{
    public Vector<AttributeTypeAndValue> items = new Vector<AttributeTypeAndValue>();

    public void readFrom(AsnParser dec)
    {
        // Reads children until the set has none left; items is not cleared first, so the decoded
        // entries are appended after any entries already held.
        dec.beginSet();
        while (dec.hasMoreChildren()) {
            AttributeTypeAndValue a = new AttributeTypeAndValue();
            a.readFrom(dec);
            items.add(a);
        }
        dec.endSet();
    }

    public void writeTo(DerWriter enc)
    {
        enc.beginSet();
        // Entries are written in list order.
        for (int i = 0; i < items.size(); i++) {
            items.get(i).writeTo(enc);
        }
        enc.endSet();
    }

    /**
     * Two sets are equal when their sizes match and the nested search finds every entry, so [a, b]
     * equals [b, a] but not [a].
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof AttributeTypeAndValueSet)) {
            return false;
        }
        else if (this == obj) {
            return true;
        }
        AttributeTypeAndValueSet other = (AttributeTypeAndValueSet) obj;
        int count = items.size();
        if (count != other.items.size()) {
            return false;
        }
        // every item must have an equal item in the other list, in any order
        for (int i = 0; i < count; i++) {
            AttributeTypeAndValue a1 = items.get(i);
            boolean found = false;
            for (int j = 0; j < count; j++) {
                AttributeTypeAndValue a2 = other.items.get(j);
                if (a1.equals(a2)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
