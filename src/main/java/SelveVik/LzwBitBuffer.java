/*
 * Holds bytes read from an InputStream and hands them out as little-endian bit fields: fill
 * compacts and appends, readBits advances bitPos, and compact drops the bytes already consumed.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;

class LzwBitBuffer {

  byte[] buffer = new byte[65536];
  int bitPos = 0;
  int byteCount = 0;

  public LzwBitBuffer() {
  }

  public void compact() {
    int remove = bitPos / 8;

    byteCount -= remove;
    System.arraycopy(buffer, remove, buffer, 0, byteCount);
    bitPos = bitPos % 8;
  }

  public boolean hasCompleteBlock(int blockLength) {
    int realByteCount = byteCount - (byteCount % blockLength);
    int realBitCount = realByteCount * 8;
    return bitPos >= realBitCount;
  }

  public int fill(InputStream is) throws IOException {
    compact();
    int rs = is.read(buffer, byteCount, buffer.length - byteCount - 1);
    if (rs <= 0)
      return rs;
    byteCount += rs;
    return rs;
  }

  public int availableBits() {
    // Equals byteCount * 8 - bitPos; with 10 bytes held and bitPos 21 that is 59.
    return (byteCount - bitPos / 8) * 8 - bitPos % 8;
  }

  public int readBits(int bitCount) {
    int bytes = this.bitPos / 8;

    int val = ((buffer[bytes] & 0xff | ((buffer[bytes + 1] & 0xff) << 8) | ((buffer[bytes + 2] & 0xff) << 16)));
    val = (val >> (this.bitPos % 8)) & ~(0xffffFFFF << bitCount);
    this.bitPos += bitCount;

    return val;
  }

  public void alignTo(int byteCount) {
    int bitCount = byteCount * 8;

    // Rounds bitPos up to a multiple of byteCount * 8, leaving exact multiples alone: with
    // byteCount 2, 13 becomes 16 and 16 stays 16.
    this.bitPos = this.bitPos - 1 + bitCount - (this.bitPos - 1 + bitCount) % bitCount;
  }
}
