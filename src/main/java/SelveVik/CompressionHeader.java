/*
 * Holds a header size and a byte payload, and lays them out as two ints followed by the payload
 * bytes; readFrom parses the same layout back.
 */
package SelveVik;

class CompressionHeader
  {
    public boolean compressed = true;
    public int headerSize = 0;
    public byte[] payload = CryptoConfigBase.EMPTY_BYTES;

    public CompressionHeader(boolean useZip64)
      {
        compressed = useZip64;
      }

    /**
     * pos is a one-element in/out cursor: reading starts at pos[0], and pos[0] is moved past the
     * payload.
     */
    public void readFrom(byte[] data, int[] pos)
      {
     BinaryPacketBuffer buffer = new BinaryPacketBuffer(data, pos[0], data.length - pos[0]);
        headerSize = buffer.readInt();
        payload = buffer.readBytes(buffer.readInt());
        pos[0] = buffer.getPosition();
      }

    public byte[] toBytes()
      {
       BinaryPacketBuffer buffer = new BinaryPacketBuffer();
        buffer.writeInt(headerSize);
        buffer.writeInt(payload.length);
        if (payload.length > 0)
          buffer.writeBytes(payload);
        return buffer.toByteArray();
      }
  }
