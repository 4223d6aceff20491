/*
 * Salsa20 and XSalsa20 stream cipher that XORs keystream into byte arrays in place. setup must run
 * first, loading the key, the nonce and a starting block counter into state. process and update
 * then use the keystream 64 bytes per block, and streamPosition carries the place inside the
 * current block between calls, so splitting data across calls gives the same bytes as one call.
 * workingState and keyStream are scratch buffers reused for each block.
 */
package SelveVik;

public class Salsa20Cipher
{
  /**
   * Four constant words placed at state 0, 5, 10 and 15; setKey takes CONSTANTS_16 for a 16-byte
   * key and CONSTANTS_32 otherwise.
   */
  private static final int[] CONSTANTS_16 = { 0x61707865, 0x3120646e, 0x79622d36, 0x6b206574 };
  private static final int[] CONSTANTS_32 = { 0x61707865, 0x3320646e, 0x79622d32, 0x6b206574 };

  private int[] state = new int[16];
  private int[] workingState = new int[16];

  private byte[] keyStream = new byte[64];
  private int streamPosition = 0;

  private int rounds = 20;
  /**
   * Only the value 1 selects XSalsa20; any other value gives plain Salsa20.
   */
  private int useXSalsa = 1;

  public void setup(byte[] key, byte[] iv, long offset, int rounds, int useXSalsa)
    throws ProtocolException
  {
    setKey(state, key, iv, offset, useXSalsa);

    this.useXSalsa = useXSalsa;
    this.rounds = rounds;
    // Resetting the position makes the first process call build a new block from the freshly
    // loaded counter.
    this.streamPosition = 0;
  }

  public void process(byte[] input)
    throws Exception
  {
    xorKeystream(input, state, workingState, keyStream, streamPosition, rounds);

    streamPosition += input.length;
    // Same as modulo 64: position 60 plus 10 bytes leaves position 6.
    streamPosition &= 0x3F;
  }

  public void update(byte[] input)
    throws Exception
  {
    process(input);
  }

  private static void salsaCore(int rounds, int[] input, int[] x, byte[] output)
  {
    System.arraycopy(input, 0, x, 0, 16);

    // Each pass does a column round and then a row round, so rounds is used two at a time; 20
    // gives ten passes.
    for (int i = rounds; i > 0; i -= 2)
    {
      x[4] ^= rotateLeft(x[0] + x[12], 7);
      x[8] ^= rotateLeft(x[4] + x[0], 9);
      x[12] ^= rotateLeft(x[8] + x[4], 13);
      x[0] ^= rotateLeft(x[12] + x[8], 18);
      x[9] ^= rotateLeft(x[5] + x[1], 7);
      x[13] ^= rotateLeft(x[9] + x[5], 9);
      x[1] ^= rotateLeft(x[13] + x[9], 13);
      x[5] ^= rotateLeft(x[1] + x[13], 18);
      x[14] ^= rotateLeft(x[10] + x[6], 7);
      x[2] ^= rotateLeft(x[14] + x[10], 9);
      x[6] ^= rotateLeft(x[2] + x[14], 13);
      x[10] ^= rotateLeft(x[6] + x[2], 18);
      x[3] ^= rotateLeft(x[15] + x[11], 7);
      x[7] ^= rotateLeft(x[3] + x[15], 9);
      x[11] ^= rotateLeft(x[7] + x[3], 13);
      x[15] ^= rotateLeft(x[11] + x[7], 18);
      x[1] ^= rotateLeft(x[0] + x[3], 7);
      x[2] ^= rotateLeft(x[1] + x[0], 9);
      x[3] ^= rotateLeft(x[2] + x[1], 13);
      x[0] ^= rotateLeft(x[3] + x[2], 18);
      x[6] ^= rotateLeft(x[5] + x[4], 7);
      x[7] ^= rotateLeft(x[6] + x[5], 9);
      x[4] ^= rotateLeft(x[7] + x[6], 13);
      x[5] ^= rotateLeft(x[4] + x[7], 18);
      x[11] ^= rotateLeft(x[10] + x[9], 7);
      x[8] ^= rotateLeft(x[11] + x[10], 9);
      x[9] ^= rotateLeft(x[8] + x[11], 13);
      x[10] ^= rotateLeft(x[9] + x[8], 18);
      x[12] ^= rotateLeft(x[15] + x[14], 7);
      x[13] ^= rotateLeft(x[12] + x[15], 9);
      x[14] ^= rotateLeft(x[13] + x[12], 13);
      x[15] ^= rotateLeft(x[14] + x[13], 18);
    }
    // Adds the input words back, then writes the 16 words as 64 little-endian bytes.
    for (int i = 0; i < 16; ++i)
    {
      x[i] += input[i];
      writeLittleEndian(x[i], output, 4 * i);
    }
  }

  private static void setKey(int[] state, byte[] key, byte[] iv, long offset, int useXSalsa)
    throws ProtocolException
  {
    int xs = (useXSalsa == 1) ? 1 : 0;
    boolean isXSalsa = (xs != 0);

    if ((xs == 0) && (key.length != 32 && key.length != 16))
      throw new ProtocolException("salsa20 requires a 128 or 256 bit key");
    if ((xs != 0) && (key.length != 32))
      throw new ProtocolException("xsalsa20 requires a 256 bit key");
    if ((xs == 0) && (iv.length != 8))
      throw new ProtocolException("salsa20 requires exactly 64 bit iv");
    if ((isXSalsa) && (iv.length != 24))
      throw new ProtocolException("xsalsa20 requires exactly 192 bit iv");

    int i = 0;
    int keyOffset = 0;
    int ivOffset = 0;

    boolean isK128 = key.length == 16;
    // A 16-byte key is loaded twice, into words 1-4 and 11-14; a 32-byte key fills words 11-14
    // from its second half.
    keyOffset = isK128 ? 0 : 16;

    int[] constants = isK128 ? CONSTANTS_16 : CONSTANTS_32;

    state[i++] = constants[0];
    state[i++] = readLittleEndian(key, 0);
    state[i++] = readLittleEndian(key, 4);
    state[i++] = readLittleEndian(key, 8);
    state[i++] = readLittleEndian(key, 12);
    state[i++] = constants[1];
    state[i++] = readLittleEndian(iv, ivOffset + 0);
    state[i++] = readLittleEndian(iv, ivOffset + 4);
    // The offset goes straight into the 64-bit block counter in words 8 and 9, so it counts
    // blocks: offset 2 starts at keystream byte 128.
    state[i++] = (int)offset;
    state[i++] = (int)(offset >>> 32);
    state[i++] = constants[2];
    state[i++] = readLittleEndian(key, keyOffset + 0);
    state[i++] = readLittleEndian(key, keyOffset + 4);
    state[i++] = readLittleEndian(key, keyOffset + 8);
    state[i++] = readLittleEndian(key, keyOffset + 12);
    state[i++] = constants[3];

    if (!isXSalsa) return;
    // XSalsa20: derive a subkey from the key and the first 16 nonce bytes,
    // subtracting the input words that the core adds back in
    ivOffset += 8;
    state[8] = readLittleEndian(iv, ivOffset + 0);
    state[9] = readLittleEndian(iv, ivOffset + 4);

    int[] x = new int[16];
    byte[] subkey = new byte[64];

    salsaCore(20, state, x, subkey);

    // Output words 0, 5, 10 and 15 become key words 1-4 and output words 6-9 become key words
    // 11-14; nonce bytes 16-23 and the counter then fill words 6-9.
    state[1] = x[0] - state[0];
    state[2] = x[5] - state[5];
    state[3] = x[10] - state[10];
    state[4] = x[15] - state[15];
    state[11] = x[6] - state[6];
    state[12] = x[7] - state[7];
    state[13] = x[8] - state[8];
    state[14] = x[9] - state[9];
    state[6] = readLittleEndian(iv, 16);
    state[7] = readLittleEndian(iv, 20);
    state[8] = (int) offset;
    state[9] = (int) (offset >>> 32);
  }

  static void xorKeystream(byte[] bytes, int[] state, int[] workingState, byte[] keyStream, int keyStreamPos, int rounds)
    throws ProtocolException
  {
    for (int i = 0; i < bytes.length; ++i)
    {
      // A new block is built only at a block boundary; at position 60 with 10 bytes, bytes 0-3 use
      // the rest of the stored block and byte 4 triggers a new one.
      int j = (i + keyStreamPos) % 64;
      if (j == 0)
      {
        salsaCore(rounds, state, workingState, keyStream);
        incrementCounter(state);
      }
      bytes[i] = (byte)(keyStream[j] ^ bytes[i]);
    }
  }

  private static int readLittleEndian(byte[] b, int off)
  {
    // The masks drop the sign extension of each byte: 01 02 03 04 reads as 0x04030201.
    return (b[off++] & 0xFF) |
      ((b[off++] << 8) & 0xFF00) |
      ((b[off++] << 16) & 0xFF0000) |
      ((b[off] << 24) & 0xFF000000);
  }

  private static void writeLittleEndian(int n, byte[] b, int off)
  {
    b[off++] = (byte)n;
    b[off++] = (byte)(n >>> 8);
    b[off++] = (byte)(n >>> 16);
    b[off] = (byte)(n >>> 24);
  }

  private static int rotateLeft(int x, int y)
  {
    // Java uses only the low five bits of a shift count, so >>> -7 shifts by 25.
    return (x << y) | (x >>> -y);
  }

  private static void incrementCounter(int[] state)
  {
    // Carries into the high word when the low word wraps to zero.
    if (++state[8] == 0)
      ++state[9];
  }
}
