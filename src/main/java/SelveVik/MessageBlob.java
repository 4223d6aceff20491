/*
 * Reads and writes an ASN.1 sequence holding an algorithm identifier followed by payload bytes,
 * which are written as an octet string.
 */
package SelveVik;

class MessageBlob
{
    public AsnAlgorithmIdentifier header = new AsnAlgorithmIdentifier();
    public byte[] payload = new byte[0];

    public void readFrom(AsnParser r)
    {
        r.beginSequence();
        header.decode(r);
        payload = r.readContent();
        r.endSequence();
    }
    public void writeTo(DerWriter w)
    {
        w.beginSequence();
        header.encode(w);
        w.writeOctetString(payload);
        w.endSequence();
    }
}
