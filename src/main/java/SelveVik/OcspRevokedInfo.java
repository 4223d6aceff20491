/*
 * Reads the element with the given tag: a generalized time into value, then an optional integer
 * tagged 160 into code, which otherwise stays -1.
 */
package SelveVik;

class OcspRevokedInfo {
    public String value = "";
    public int code = -1;

    public void readFrom(AsnParser reader, int tag) {
        reader.beginElement(tag);
            value = reader.readGeneralizedTime();
            if (reader.hasMoreChildren()) {
                reader.beginElement(160);
                    code = reader.readInteger();
                reader.endElement();
            }
        reader.endElement();
    }
}
