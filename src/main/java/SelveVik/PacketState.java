/*
 * Holds a structure's header, algorithm identifier and bit-string payload; encodeTo reads all
 * three, in that order, inside one parser element opened with the given tag class.
 */
package SelveVik;

class PacketState
{
  public AttributeCertificateInfo packetHeader = new AttributeCertificateInfo();
  public AsnAlgorithmIdentifier packetBody = new AsnAlgorithmIdentifier();
  public byte[] payload = CryptoConfigBase.EMPTY_BYTES;

  public void encodeTo(AsnParser parser, int tagClass)
  {
    parser.beginElement(tagClass);

    this.packetHeader.decode(parser);
    this.packetBody.decode(parser);
    this.payload = parser.readBitString();

    parser.endElement();
  }
}
