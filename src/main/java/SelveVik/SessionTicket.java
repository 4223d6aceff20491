/*
 * Reads and writes a structure made of a version, a 32-byte session id, a length-prefixed ticket,
 * a cipher id list, a compression method list and optional extensions, in that order. toBytes
 * writes the same fields back in the same layout. getSupportedVersions takes its answer from
 * extension 43 when present and otherwise from the version field.
 */
package SelveVik;

class SessionTicket

{

 public int version = 0;

 public byte[] sessionId = CryptoConfigBase.EMPTY_BYTES;

 public byte[] sessionTicket = CryptoConfigBase.EMPTY_BYTES;

 public int[] cipherIds = new int[0];

 public byte[] compressionMethods = new byte[0];

 public TlsExtensionList extensions = new TlsExtensionList();

 public byte[] unknownData = CryptoConfigBase.EMPTY_BYTES;

 public void parse(byte[] data, int[] offset) {

  BinaryPacketBuffer stream;

  stream = new BinaryPacketBuffer(data, offset[0], data.length - offset[0]);

  version = stream.readUInt16();

  sessionId = stream.readBytes(32);

  sessionTicket = stream.readBytes(stream.readByte());

  // The prefix counts bytes at two per id, so a prefix of 6 gives 3 ids.
  cipherIds = new int[stream.readUInt16() / 2];

  for (int i = 0; i < cipherIds.length; i++)

   cipherIds[i] = stream.readUInt16();

  compressionMethods = new byte[stream.readByte()];

  for (int i = 0; i < compressionMethods.length; i++)

   compressionMethods[i] = stream.readByte();

  // Extensions are read only when at least two bytes remain; otherwise the extension list keeps
  // its current contents.
  if (stream.remaining() >= 2)

   extensions.readFrom(stream);

  // The single-element array returns the new position to the caller, by adding the stream's
  // position to it.
  offset[0] += stream.position();

 }

 public byte[] toBytes() {

  BinaryPacketBuffer stream;

  stream = new BinaryPacketBuffer();

  stream.writeUInt16(version);

  stream.writeBytes(sessionId);

  if (sessionTicket != null && sessionTicket.length > 0) {

   stream.writeUInt8(sessionTicket.length);

   stream.writeBytes(sessionTicket);

  } else

   stream.writeUInt8(0);

  stream.writeUInt16(cipherIds.length * 2);

  for (int i = 0; i < cipherIds.length; i++)

   stream.writeUInt16(cipherIds[i]);

  stream.writeUInt8(compressionMethods.length);

  for (int i = 0; i < compressionMethods.length; i++)

   stream.writeByte(compressionMethods[i]);

  stream.writeBytes(extensions.toBytes());

  return stream.toByteArray();

 }

 // Versions from extension 43 if present, else derived from the version field

 public int[] getSupportedVersions() {

  TlsExtension ext;

  ext = extensions.find(43);

  if (ext != null)

   return ext.decodeVersions();

  // Any version of 0x303 or above yields four values, from 0x303 down to 0x300; a lower value not
  // listed below gives an empty array.
  if (version >= 0x303)

   return new int[]

       { 0x303, 0x302, 0x301, 0x300 };

  if (version == 0x302)

   return new int[]

       { 0x302, 0x301, 0x300 };

  if (version == 0x301)

   return new int[]

       { 0x301, 0x300 };

  if (version == 0x300)

   return new int[]

       { 0x300 };

  return new int[0];

 }

}
