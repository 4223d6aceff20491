/*
 * Decodes an ASN.1 element under the given tag. An optional raw element tagged 160 goes to
 * keyBytes, and the next raw element goes to valueBytes.
 */
package SelveVik;

class EdiPartyName
{
  public byte[] keyBytes = null;
  public byte[] valueBytes = CryptoConfigBase.EMPTY_BYTES;
  
  public void read( AsnParser dec, int tag ) 
  {
    dec.beginElement( tag );
    
    if( dec.getTag() == 160 ) {
      keyBytes = dec.readRawElement();
    }
    valueBytes = dec.readRawElement();
    
    dec.endElement();
  }
}
