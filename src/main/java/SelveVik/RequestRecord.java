/*
 * Decodes one ASN.1 sequence into a status integer, a header and a body, read in that order.
 */
package SelveVik;

class RequestRecord
{
    public int            status = 0;
    public ParsedItem     header = new ParsedItem();
    public RecordSet      body   = new RecordSet( 49 );

    public void read( AsnParser asnin )
    {
        asnin.beginSequence();
            status = asnin.readInt32();
            header.readFrom( asnin );
            body.readFrom( asnin );
        asnin.endSequence();
    }
}
