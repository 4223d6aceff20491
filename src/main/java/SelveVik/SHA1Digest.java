/*
 * Computes SHA-1 over bytes fed in pieces and returns a 20-byte digest. update fills a 64-byte
 * buffer, runs processBlock on each full block and tracks the message length across two ints.
 * finish pads the last block with that length, then writes the five chaining words out big-endian.
 * Both methods throw unless CryptoConfigBase.allowWeakAlgorithms is set. A new message needs
 * reset, since finish clears the counters but not the chaining words.
 */
package SelveVik;

public class SHA1Digest extends DigestCodec
{
  /**
   * One additive constant for each group of 20 rounds.
   */
  private static final int[] ROUND_CONSTANTS = { 1518500249, 1859775393, -1894007588, -899497514 };

  private int[] hashState = new int[HASH_SIZE];
  private int bufferLength = 0;
  private byte[] buffer = new byte[BLOCK_SIZE];
  /**
   * byteCountHigh and byteCountLow form one 64-bit message length, counted in bits despite the
   * names.
   */
  private int byteCountHigh = 0;
  private int byteCountLow = 0;
  private boolean finished = false;

  private static final int BLOCK_SIZE = 64;

  private static final int HASH_SIZE = 20;

  private int[] schedule = new int[80];

  public SHA1Digest()
  {
    // 160 equals HASH_SIZE × 8, the digest length in bits.
    this.count = 160;
    reset();
  }

  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    SHA1Digest result = new SHA1Digest();

    for (int i = 0; i < HASH_SIZE; ++i) {
      result.hashState[i] = this.hashState[i];
    }
    result.bufferLength = this.bufferLength;

    for (int i = 0; i < this.buffer.length; ++i) {
      result.buffer[i] = this.buffer[i];
    }
    result.byteCountHigh = this.byteCountHigh;
    result.byteCountLow = this.byteCountLow;
    result.finished = this.finished;

    for (int i = 0; i < this.schedule.length; ++i) {
      result.schedule[i] = this.schedule[i];
    }
    return result;
  }

  @Override
  public void reset()
  {
    // initial value
    this.byteCountHigh = (this.byteCountLow = 0);
    this.bufferLength = 0;
    this.hashState[0] = 1732584193;
    this.hashState[1] = -271733879;
    this.hashState[2] = -1732584194;
    this.hashState[3] =  271733878;
    this.hashState[4] =  -1009589776;
    this.finished = false;
  }

  @Override
  protected byte[] finish()
  {
    if (!CryptoConfigBase.allowWeakAlgorithms) {
      throw new ProviderException(702, "SHA1 is deprecated.");
    }

    if (!this.finished) {
      padBuffer();

      for (int i = 0; i < BLOCK_SIZE; ++i) {
        this.buffer[i] = 0;
      }
      this.byteCountHigh = (this.byteCountLow = 0);
      this.finished = true;
    }

    // Each call rebuilds output from hashState, so calling finish again returns the same digest.
    this.output = new byte[HASH_SIZE];

    for (int i = 0; i < HASH_SIZE; ++i) {
      // Byte i comes from word i/4, most significant byte first: i = 5 takes word 1 shifted right
      // by 16.
      this.output[i] = ((byte)(this.hashState[(i >>> 2)] >>> 8 * (3 - (i & 0x3))));
    }

    return this.output;
  }

  @Override
  protected void update(byte[] aBuffer, int aOffset, int aLength)
  {
    if (!CryptoConfigBase.allowWeakAlgorithms) {
      throw new ProviderException(702, "SHA1 is deprecated.");
    }

    if (aBuffer == null) {
      throw new NullParameterException("data");
    }

    while (aLength > 0)
    {
      // Copies only as much as fits in the block. With 50 bytes buffered and 30 offered, 14 go now
      // and the other 16 on the next pass, after processBlock empties the buffer.
      int copyLength = Math.min(aLength, 64 - this.bufferLength);

      HashtableUtil.copyBytes(aBuffer, aOffset, this.buffer, this.bufferLength, copyLength);

      aOffset += copyLength;
      aLength -= copyLength;
      this.bufferLength += copyLength;

      int count = this.byteCountLow + copyLength * 8;

      // A change from negative to non-negative means the low word wrapped as an unsigned value, so
      // the carry goes to byteCountHigh.
      if ((this.byteCountLow < 0) && (count >= 0))
      {
        if (++this.byteCountHigh == 0) {
          return;
        }
      }
      this.byteCountLow = count;

      if (this.bufferLength == 64)
        processBlock();
    }
  }

  private void processBlock()
  {
    for (int t = 0; t < 16; ++t) {
      // Loads the 64-byte block as sixteen big-endian words; the masks drop the sign extension of
      // each byte.
      this.schedule[t] = (this.buffer[(t * 4)] << 24 & 0xFF000000);
      this.schedule[t] |= this.buffer[(t * 4 + 1)] << 16 & 0xFF0000;
      this.schedule[t] |= this.buffer[(t * 4 + 2)] << 8 & 0xFF00;
      this.schedule[t] |= this.buffer[(t * 4 + 3)] & 0xFF;
    }

    for (int t = 16; t < 80; ++t) {
      int temp = this.schedule[(t - 3)] ^ this.schedule[(t - 8)] ^ this.schedule[(t - 14)] ^ this.schedule[(t - 16)];

      this.schedule[t] = (temp << 1 | temp >>> 31);
    }

    int a = this.hashState[0];
    int b = this.hashState[1];
    int c = this.hashState[2];
    int d = this.hashState[3];
    int e = this.hashState[4];

    for (int t = 0; t < 20; ++t) {
      // Rounds 0–19 use the choose function, with (b ^ 0xFFFFFFFF) serving as ~b; the later groups
      // use parity, majority and parity again.
      int temp = (a << 5 | a >>> 27) + (b & c | (b ^ 0xFFFFFFFF) & d) + e + this.schedule[t] + ROUND_CONSTANTS[0];

      e = d;
      d = c;
      c = (b << 30 | b >>> 2);
      b = a;
      a = temp;
    }

    for (int t = 20; t < 40; ++t) {
      int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + this.schedule[t] + ROUND_CONSTANTS[1];

      e = d;
      d = c;
      c = (b << 30 | b >>> 2);
      b = a;
      a = temp;
    }

    for (int t = 40; t < 60; ++t) {
      int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + this.schedule[t] + ROUND_CONSTANTS[2];

      e = d;
      d = c;
      c = (b << 30 | b >>> 2);
      b = a;
      a = temp;
    }

    for (int t = 60; t < 80; ++t) {
      int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + this.schedule[t] + ROUND_CONSTANTS[3];

      e = d;
      d = c;
      c = (b << 30 | b >>> 2);
      b = a;
      a = temp;
    }

    this.hashState[0] += a;
    this.hashState[1] += b;
    this.hashState[2] += c;
    this.hashState[3] += d;
    this.hashState[4] += e;

    this.bufferLength = 0;
  }

  private void padBuffer()
  {
    // More than 55 bytes leaves no room for the 0x80 byte plus the 8-byte length, so an extra
    // block is padded and processed. For example, with 60 bytes, 0x80 goes at 60, bytes 61–63 are
    // zeroed, and a fresh block is then zeroed up to 56.
    if (this.bufferLength > BLOCK_SIZE - 9)
    {
      this.buffer[(this.bufferLength++)] = -128;

      while (this.bufferLength < BLOCK_SIZE) {
        this.buffer[(this.bufferLength++)] = 0;
      }
      processBlock();

      while (this.bufferLength < 56) {
        this.buffer[(this.bufferLength++)] = 0;
      }
    }
    else
    {
      this.buffer[(this.bufferLength++)] = -128;

      while (this.bufferLength < 56) {
        this.buffer[(this.bufferLength++)] = 0;
      }
    }

    // message length in the last 8 bytes of the block
    this.buffer[56] = (byte)(this.byteCountHigh >>> 24);
    this.buffer[57] = (byte)(this.byteCountHigh >>> 16);
    this.buffer[58] = (byte)(this.byteCountHigh >>> 8);
    this.buffer[59] = (byte)this.byteCountHigh;
    this.buffer[60] = (byte)(this.byteCountLow >>> 24);
    this.buffer[61] = (byte)(this.byteCountLow >>> 16);
    this.buffer[62] = (byte)(this.byteCountLow >>> 8);
    this.buffer[63] = (byte)this.byteCountLow;

    processBlock();
  }
}
