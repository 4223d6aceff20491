/*
 * Frame of type 30 whose serialized form is only that type, written as a variable-length integer.
 */
package SelveVik;

class HandshakeDoneFrame extends QuicFrame {

  public HandshakeDoneFrame() {
    typeCode = 30;
  }

  @Override
  public void writeTo(VarIntBuffer reader) {
    reader.writeVarInt(30);
  }

  @Override
  public String toString() {
    return "HANDSHAKE_DONE: ";
  }
}
