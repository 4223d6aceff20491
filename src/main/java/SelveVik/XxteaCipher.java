/*
 * Converts between bytes and big-endian 32-bit words and runs XXTEA-style rounds in place over a
 * whole byte array, using a four-int key. bytesToInts turns 16 bytes into the four key words.
 * decrypt and encrypt each load the words, mix them for 52/n+6 rounds and write them back into the
 * same array.
 */
package SelveVik;

public class XxteaCipher extends BlockCipherConfig {
  /**
   * Each byte is masked after shifting, so sign extension cannot leak into higher bits. For
   * example, a last byte of -1 contributes 0xFF, not -1.
   */
  private static int readInt(byte[] b, int offset) {
    int byte0 = (b[offset] << 24) & 0xFF000000;
    int byte1 = (b[offset + 1] << 16) & 0xFF0000;
    int byte2 = (b[offset + 2] << 8)  & 0xFF00;
    int byte3 = b[offset + 3]         & 0xFF;

    return byte0 | byte1 | byte2 | byte3;
  }
  private static void writeInt(int value, byte[] b, int offset) {
    b[offset] = (byte)(value >>> 24);
    b[offset + 1] = (byte)(value >>> 16);
    b[offset + 2] = (byte)(value >>> 8);
    b[offset + 3] = (byte)value;
  }
  /**
   * Needs at least 16 bytes in source and room for four ints in dest.
   */
  static void bytesToInts(byte[] source, int[] dest) {
    for(int i = 0; i < 4; i++)
      dest[i] = readInt(source, i * 4);
  }
  // XXTEA rounds over the data as big-endian 32-bit words, sum counting up
  static void decrypt(byte[] data, int[] key) {
    int i;
    // n counts whole words, and trailing bytes past a multiple of 4 are never touched. Data
    // shorter than 4 bytes gives n of 0 and an ArithmeticException on the next line. Example: 8
    // bytes gives n of 2 and 32 rounds.
    int n = data.length >>> 2;
    int rounds = 52 / n + 6;
    int delta = -1640531527;
    int[] v = new int[n];
    for(i = 0; i < v.length; i++)
      v[i] = readInt(data, i * 4);
    int y = 0;
    int z = v[n - 1];
    int l = 0;
    int e = 0;
    while(rounds > 0) {
      l += delta;
      // Bits 2 and 3 of the running sum pick which key words this round mixes in.
      e = l >>> 2 & 0x3;
      for(i = 0; i < n - 1; i++) {
        y = v[i + 1];
        v[i] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (l ^ y) + (key[i & 0x3 ^ e] ^ z);
        z = v[i];
      }
      y = v[0];
      // After the loop, i equals n-1, so the last word uses key index (n-1)&3 xor e.
      v[n - 1] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (l ^ y) + (key[i & 0x3 ^ e] ^ z);
      z = v[n - 1];
      rounds--;
    }
    // The words are written back over the input, so data holds the result.
    for(e = 0; e < n; e++)
      writeInt(v[e], data, e * 4);
  }
  // XXTEA rounds over the data as big-endian 32-bit words, sum counting down
  static void encrypt(byte[] data, int[] key) {
    int i;
    int n = data.length >>> 2;
    int q = 52 / n + 6;
    int delta = -1640531527;
    int e = 0;
    // The sum starts at delta times the round count, with int overflow wrapping. Subtracting delta
    // once per round brings it to exactly 0 after q rounds, which ends the loop.
    int l = delta * q;
    int[] v = new int[n];
    for(i = 0; i < v.length; i++)
      v[i] = readInt(data, i * 4);
    int y = v[0];
    int z;
    while(l != 0) {
      e = l >>> 2 & 0x3;
      // Walks the words from the last down to index 1. Word 0 is done after the loop, with i left
      // at 0 for its key index.
      for(i = n - 1; i > 0; i--) {
        z = v[i - 1];
        v[i] -= (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (l ^ y) + (key[i & 0x3 ^ e] ^ z);
        y = v[i];
      }
      z = v[n - 1];
      v[0] -= (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (l ^ y) + (key[i & 0x3 ^ e] ^ z);
      y = v[0];
      l -= delta;
    }
    for(e = 0; e < n; e++)
      writeInt(v[e], data, e * 4);
  }
}
