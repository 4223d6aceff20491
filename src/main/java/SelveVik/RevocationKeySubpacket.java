/*
 * Holds a PGP subpacket created with type 12 whose body is a class byte, an algorithm byte and a
 * fingerprint. The getters decode the body on first use through decodeIfNeeded, and encodeBody
 * writes the fields back in the same order parseBody reads them.
 */
package SelveVik;

class RevocationKeySubpacket
  extends PgpPacket
{
  private int keyClass;
  private int algorithm;
  private PacketBuffer fingerprintBuffer = new PacketBuffer();
  
  public RevocationKeySubpacket()
  {
    initSubpacket(12, false);
    this.keyClass = 0;
    this.algorithm = 0;
  }
  
  public int getKeyClass()
  {
    decodeIfNeeded();
    return this.keyClass;
  }
  
  public int getAlgorithm()
  {
    decodeIfNeeded();
    return this.algorithm;
  }
  
  public byte[] getFingerprint()
  {
    decodeIfNeeded();
    return this.fingerprintBuffer.getBytes();
  }
  
  public int getFingerprintSize()
  {
    decodeIfNeeded();
    return this.fingerprintBuffer.length();
  }
  
  @Override
  protected void encodeBody(PacketBuffer buffer)
    throws ProtocolException
  {
    writeUnsigned(buffer, this.keyClass, 1);
    writeUnsigned(buffer, this.algorithm, 1);
    buffer.append(this.fingerprintBuffer.getBytes(), this.fingerprintBuffer.length());
  }
  
  @Override
  protected void parseBody()
    throws ProtocolException
  {
    this.keyClass = readUnsigned(1);
    this.algorithm = readUnsigned(1);
    this.fingerprintBuffer.clear();
    // The fingerprint is read as exactly 20 bytes after the two one-byte fields.
    readBytesInto(this.fingerprintBuffer, 20);
  }
  
  @Override
  public String toString()
  {
    // Called for its effect on this.text, which the lines below extend; its return value is
    // unused.
    super.toString();
    this.text.append("\r\n\t\t\tClass: ");
    this.text.append(getKeyClass());
    this.text.append("\r\n\t\t\tPublic-key Algorithm: ");
    this.text.append(PgpUtils.getPublicKeyAlgorithmName(getAlgorithm()));
    this.text.append("\r\n\t\t\tFingerprint: ");
    PgpUtils.appendFingerprintHex(getFingerprint(), getFingerprintSize(), this.text);
    return this.text.asString();
  }
}
