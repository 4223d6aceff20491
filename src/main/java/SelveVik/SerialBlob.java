/*
 * Holds a byte array plus an extras list and converts both to and from a flat layout: a length
 * written with writeMedium, then the bytes, then the extras list's own encoding.
 */
package SelveVik;

/**
 * Variable-length byte array with extra data, serialized to and from a byte buffer.
 */
class SerialBlob {
  public byte[] data = AbstractStore.EMPTY_BYTES;
  public TlsExtensionList extras = new TlsExtensionList();

  public void deserialize(byte[] bytes, int[] offsets) {
    BinaryPacketBuffer buffer = new BinaryPacketBuffer(bytes, offsets[0], bytes.length - offsets[0]);

    data = buffer.readBytes(buffer.readMedium());
    extras.read(buffer);

    // Moves the caller's offset past the bytes consumed, so records placed one after another can
    // be parsed in sequence.
    offsets[0] += buffer.getPosition();
  }

  public byte[] serialize() {
    BinaryPacketBuffer buffer = new BinaryPacketBuffer();

    buffer.writeMedium(data.length);

    if (data.length > 0) {
      buffer.writeBytes(data);
    }

    buffer.writeBytes(extras.toBytes());

    return buffer.toByteArray();
  }
}
