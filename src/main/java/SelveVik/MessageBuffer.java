/*
 * Holds what is read from one constructed element: the names it contains, the remaining content
 * bytes and an optional trailing bit string.
 */
package SelveVik;

import java.util.Vector;

class MessageBuffer {
  public Vector<GeneralName> items;
  public byte[] buffer;
  public byte[] trailer;

  public MessageBuffer() {
    this.items = new Vector<GeneralName>();
    this.buffer = AbstractStore.EMPTY_BYTES;
    trailer = null;
  }

  public void encode(AsnParser reader) {
    encodeWithType(reader, 0x30);
  }

  public void encodeWithType(AsnParser reader, int type) {
    reader.beginElement(type);
    GeneralName.readNames(reader, items);
    buffer = reader.readContentBytes();
    // When no child is left, trailer keeps its earlier value, which the constructor sets to null.
    if (reader.hasMoreChildren())
      trailer = reader.readBitString();
    reader.endElement();
  }
}
