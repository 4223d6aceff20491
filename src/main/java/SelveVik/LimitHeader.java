/*
 * Reads an ASN.1 sequence whose optional fields, tagged 2, 128 and 129, are read in that order
 * into index, offset and length; absent fields stay 0.
 */
package SelveVik;

class LimitHeader {
  public int index  = 0;
  public int offset = 0;
  public int length = 0;

  public void readFields(AsnParser parser) {
    parser.beginSequence();
    if (parser.hasMoreChildren() && parser.getTag() == 2) {
      index     = parser.readInt32();
    }
    if (parser.hasMoreChildren() && parser.getTag() == 128) {
      offset    = parser.readInt32();
    }
    if (parser.hasMoreChildren() && parser.getTag() == 129) {
      length    = parser.readInt32();
    }
    parser.endSequence();
  }
}
