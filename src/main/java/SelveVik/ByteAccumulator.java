/*
 * Growable byte buffer. Appends copy bytes into a backing array that grows a quarter beyond the
 * size needed, and toByteArray returns a copy trimmed to the written length.
 */
package SelveVik;

class ByteAccumulator {
  private byte[] buffer = new byte[256];
  private int length;
  private int markIndex = -1;

  ByteAccumulator() {
  }

  ByteAccumulator append(byte[] bytes) {
    return append(bytes, 0, bytes.length);
  }

  /**
   * Copies the range from start up to, but not including, end. A null buffer is ignored and this
   * is still returned, so calls can be chained.
   */
  ByteAccumulator append(byte[] buffer, int start, int end) {
    if (buffer != null) {
      int delta = end - start;
      ensureCapacity(delta);
      System.arraycopy(buffer, start, this.buffer, this.length, delta);
      this.length += delta;
    }
    return this;
  }

  /** The stream form: len bytes from off. */
  void write(byte[] b, int off, int len) {
    // Turns the count into an exclusive end index, because append takes an end position rather
    // than a length.
    append(b, off, off + len);
  }

  ByteAccumulator append(int i) {
    return append(ByteStringUtils.intToBytes(i));
  }

  private void ensureCapacity(int n) {
    int maxLen = length + n;
    if (buffer.length < maxLen) {
      try {
        // The new size is the needed length plus a quarter of it: needing 300 bytes from a
        // 256-byte array allocates 300 + 75 = 375.
        byte[] newData = new byte[maxLen + maxLen / 4];
        System.arraycopy(buffer, 0, newData, 0, length);
        buffer = newData;
      }
      catch (OutOfMemoryError e) {
        // A failed allocation is raised as CryptoException instead of propagating the Error.
        throw new CryptoException("Java heap space out of memory.");
      }
    }
  }

  byte[] toByteArray() {
    byte[] copy = new byte[this.length];
    System.arraycopy(this.buffer, 0, copy, 0, this.length);
    return copy;
  }

  @Override
  public String toString() {
    return ByteStringUtils.bytesToStringRange(this.buffer, 0, this.length);
  }
}
