/*
 * Reads an OID and, when the sequence has more children, one raw element from a single ASN.1
 * sequence; otherwise data stays null.
 */
package SelveVik;

class CmsOtherKeyAttribute {

    public CmsOtherKeyAttribute() {
        text = "";
        data = null;
    }

    public void readFrom(AsnParser parser) {
        parser.beginSequence();
        text = parser.readOid();
        if (parser.hasMoreChildren())
            data = parser.readRawElement();
        parser.endSequence();
    }

    public String text;
    public byte data[];
}
