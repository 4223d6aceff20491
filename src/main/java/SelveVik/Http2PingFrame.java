package SelveVik;

/**
 * Packet of type 6 that carries a byte array; bit 1 of the flags is the flag read and set here.
 */
class Http2PingFrame extends Http2Frame {

  private byte[] data = null;

  public void setData(byte[] data) {
    this.data = data;
  }

  public byte[] getData() {
    return data;
  }

  public boolean hasFlag() {
    return (getFlags() & 1) == 1;
  }

  public void setFlag() {
    // Sets only bit 1 and keeps the other flag bits.
    super.setFlags(getFlags() | 1);
  }

  /**
   * Encodes the data through a {@link BinaryPacketBuffer} as the payload of a packet of type 6.
   */
  @Override
public byte[] encode() {
    BinaryPacketBuffer bigNum = new BinaryPacketBuffer();
    bigNum.writeBytes(data);
    setType(6);
    setPayload(bigNum.toByteArray());
    return super.encode();
  }

  /**
   * Decodes the packet and reads the data back from its payload.
   */
  @Override
public void decode(byte[] buf) {
    super.decode(buf);
    data = new BinaryPacketBuffer(getPayload()).readRemaining();
  }
}
