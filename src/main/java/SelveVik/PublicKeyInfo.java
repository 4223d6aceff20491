/*
 * Decodes and encodes an ASN.1 SEQUENCE of an algorithm identifier and a bit-string public key.
 * decodeContent reads the two parts in order, strips the bit string's first byte and, by the
 * algorithm's object identifier, decodes the key into publicKey or keeps it as raw bits. writeTo
 * re-encodes only the two parts, not publicKey.
 */
package SelveVik;

class PublicKeyInfo extends AsnDecoder
{
  PkixAlgorithmIdentifier algorithmIdentifier = new PkixAlgorithmIdentifier();
  AsnBitString subjectPublicKeyInfo = new AsnBitString();

  AsnDecoder publicKey = null;

  public PublicKeyInfo()
  {
    // 48 is 0x30, the DER tag of a constructed SEQUENCE.
    this.expectedTag = 48;
  }

  @Override
  public void writeTo(BerBuffer der)
    throws ProviderException
  {
    // Both children go into a separate buffer first so that the outer tag wraps their joint
    // encoding.
    BerBuffer res = new BerBuffer();
    this.algorithmIdentifier.writeTo(res);
    this.subjectPublicKeyInfo.writeTo(res);

    res.setTagNo(this.expectedTag);
    der.writeResult(res.buildResult());
  }

  @Override
  protected int decodeContent(byte[] buffer, int offset)
  {
    int nextOffset = this.algorithmIdentifier.decode(buffer, offset);
    // An incomplete part stops decoding and returns the offset reached, leaving publicKey unset.
    if (!this.algorithmIdentifier.done)
      return nextOffset;

    nextOffset = this.subjectPublicKeyInfo.decode(buffer, nextOffset);
    if (!this.subjectPublicKeyInfo.done) {
      return nextOffset;
    }
    byte[] encodedKey = this.subjectPublicKeyInfo.content;

    // the first byte of the bit string is the count of unused bits
    if (encodedKey[0] != 0) {
      throw new ProviderException(225, "Unrecognized public key format.");
    }
    byte[] nekKey = new byte[encodedKey.length - 1];
    System.arraycopy(encodedKey, 1, nekKey, 0, nekKey.length);

    // Two identifiers decode into a DualFieldEncoder and one into a ParamIntItem; five others keep
    // the bytes as an AsnBitString, and any other throws with the identifier in its message.
    if ((this.algorithmIdentifier.algorithm.oid.equals("1.2.840.113549.1.1.1")) || (this.algorithmIdentifier.algorithm.oid.equals("1.2.840.113549.1.1.10")))
    {
      this.publicKey = new DualFieldEncoder();
      this.publicKey.decode(nekKey, 0);
    }
    else if (this.algorithmIdentifier.algorithm.oid.equals("1.2.840.10040.4.1")) {
      this.publicKey = new ParamIntItem();
      this.publicKey.decode(nekKey, 0);
    }
    else if (this.algorithmIdentifier.algorithm.oid.equals("1.2.840.10045.2.1"))
    {
      this.publicKey = new AsnBitString(nekKey);
    }
    else if ((this.algorithmIdentifier.algorithm.oid.equals("1.3.101.112")) || (this.algorithmIdentifier.algorithm.oid.equals("1.3.101.113")))
    {
      this.publicKey = new AsnBitString(nekKey);
    }
    else if ((this.algorithmIdentifier.algorithm.oid.equals("1.3.101.110")) || (this.algorithmIdentifier.algorithm.oid.equals("1.3.101.111")))
    {
      this.publicKey = new AsnBitString(nekKey);
    }
    else throw new ProviderException(225, "Unrecognized public key format (algorithm: " + this.algorithmIdentifier.algorithm.oid + ").");

    return skipEndOfContents(buffer, nextOffset);
  }
}
