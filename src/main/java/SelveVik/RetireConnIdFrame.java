/*
 * A QUIC frame with type code 25 that carries one variable-length integer; writeTo emits the type
 * code before the value, and readFrom reads only the value.
 */
package SelveVik;

class RetireConnIdFrame extends QuicFrame {

  public long pkNum;

  public RetireConnIdFrame() {
    typeCode = 25;
  }

  @Override
  public void readFrom(VarIntBuffer source) {
    pkNum = source.readVarInt();
  }

  @Override
  public void writeTo(VarIntBuffer target) {
    target.writeFrameType(25);
    target.writeVarInt(pkNum);
  }

  @Override
  public String toString() {
    return "RETIRE_CONN_ID: (PkNum: " + pkNum + ")";
  }
}
