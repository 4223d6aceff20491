/*
 * Holds a label and raw bytes read from one tagged element: an OID, then a raw element.
 */
package SelveVik;

class RowState
{
   public String label = "";
   public byte[] bytes = CryptoConfigBase.EMPTY_BYTES;

   public void readFrom(AsnParser reader, int tag)
   {
      reader.beginElement(tag);

      label = reader.readOid();
      bytes = reader.readRawElement();

      reader.endElement();
   }
}
