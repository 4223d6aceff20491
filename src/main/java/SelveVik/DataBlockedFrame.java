/*
 * Represents a DATA_BLOCKED frame with type code 20 and one maximumData value. writeTo emits the
 * type and then the value as variable-length integers. readFrom reads only the value, so the type
 * must already be consumed.
 */
package SelveVik;

class DataBlockedFrame extends QuicFrame
{
  public long maximumData;

  public DataBlockedFrame()
  {
    this.typeCode = 20;
  }

  public DataBlockedFrame(long maxData) {
    this.typeCode = 20;
    this.maximumData = maxData;
  }

  @Override
  public void readFrom(VarIntBuffer buffer)
  {
    this.maximumData = buffer.readVarInt();
  }

  @Override
  public void writeTo(VarIntBuffer buffer)
  {
    buffer.writeFrameType(20);
    buffer.writeVarInt(this.maximumData);
  }

  @Override
  public String toString()
  {
    return "DATA_BLOCKED: (Maximum Data: " + this.maximumData + ")";
  }
}
