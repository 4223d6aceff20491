/*
 * Tag and byte payload encoded as the tag, then the length, then the bytes; the BinaryPacketBuffer
 * constructor reads the same layout back.
 */
package SelveVik;

class TaggedBlob {

  public int tag;
  public byte[] data;

  public TaggedBlob() {
    this.tag = 0;
    this.data = EnvironmentConstants.EMPTY_BYTES;
  }

  public TaggedBlob(int tag, byte[] data) {
    this.tag = tag;
    this.data = data;
  }

  TaggedBlob(BinaryPacketBuffer dp) {
      tag = dp.readInt();
      int i = dp.readInt();
      data = dp.readBytes(i);
  }

  public byte[] encode() {
    ByteArrayBuilder msg = new ByteArrayBuilder();
    msg.writeInt(tag);
    // A null payload is written as length 0 with no bytes following.
    int l = data == null ? 0 : data.length;
    msg.writeInt(l);
    if (l > 0) {
      msg.writeBytes(data);
    }
    return msg.toByteArray();
  }
}
