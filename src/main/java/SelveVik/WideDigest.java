/*
 * A ByteArrayWriter whose constructor sets expectedTag to 128.
 */
package SelveVik;

class WideDigest extends ByteArrayWriter
{
  public WideDigest()
  {
    this.expectedTag = 128;
  }
}
