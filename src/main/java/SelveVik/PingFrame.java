/*
 * Frame with type code 1 and no payload, so writeTo emits only that code.
 */
package SelveVik;

class PingFrame extends QuicFrame
{
  public PingFrame()
  {
    super();
    // type code of a ping
    typeCode = 1;
  }

  @Override
  public void writeTo(VarIntBuffer sb)
  {
    sb.writeInt(1);
  }

  @Override
  public String toString()
  {
    return "PING:";
  }

}
