/*
 * Reads two generalized-time values from one ASN.1 sequence into key and value, which both start
 * as empty strings.
 */
package SelveVik;

class StringPair
{
    public String key = "";
    public String value = "";

    public StringPair() { }

    public void read(AsnParser reader) {
        reader.beginSequence();
        key = reader.readGeneralizedTime();
        value = reader.readGeneralizedTime();
        reader.endSequence();
    }
    
}
