/*
 * Decodes and encodes a sequence with tag 0x30 made of a chunked buffer followed by a trailer
 * integer item.
 */
package SelveVik;

class TwoPartSequence extends AsnDecoder {
  ChunkedBuffer chunkedBuffer = new ChunkedBuffer();
  ParamIntItem trailerBuffer = new ParamIntItem();

  public TwoPartSequence() {
    expectedTag = 0x30;
  }

  @Override
  public void writeTo(BerBuffer ber) throws ProviderException {
    BerBuffer tempBuffer = new BerBuffer();
    this.chunkedBuffer.writeTo(tempBuffer);
    this.trailerBuffer.writeTo(tempBuffer);
    tempBuffer.setTagNo(expectedTag);
    ber.writeResult(tempBuffer.buildResult());
  }

  @Override
  protected int decodeContent(byte[] buffer, int offset) {
    offset = this.chunkedBuffer.decode(buffer, offset);
    // The trailer is decoded only after the chunked part reports done. Otherwise the offset
    // reached so far is returned, and end-of-contents is skipped only once both parts are done.
    if (!this.chunkedBuffer.done) {
      return offset;
    }
    else {
      offset = this.trailerBuffer.decode(buffer, offset);
      if (!this.trailerBuffer.done) {
        return offset;
      }
      else {
        return skipEndOfContents(buffer, offset);
      }
    }
  }
}
