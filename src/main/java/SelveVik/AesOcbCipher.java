/*
 * Implements an OCB-style authenticated block mode over AesEngine, with all working values kept in
 * one shared GcmState. init builds a table of doubled keys, sets the starting offset from the
 * nonce and hashes any associated data. processBlocks then encrypts or decrypts whole 16-byte
 * blocks in place while folding the plaintext into a checksum. doFinal handles the trailing
 * partial block and writes the tag. init must run first and doFinal last, because doFinal pads and
 * consumes the buffered state.
 */
package SelveVik;

public class AesOcbCipher
extends AesOcbCipherSpec
{
  public AesOcbCipher()
  throws ProtocolException
  {
    super();
  }

  /**
   * Sets up s for one message: enc selects encryption, and macBits/8 is stored in nonceLength as
   * the tag length. nonce must hold 1 to 15 bytes, because its last byte is read and a marker byte
   * is written in front of it inside a 16-byte block.
   */
  static void init(GcmState s, boolean enc, byte[] key, byte[] nonce, byte[] aad, 
      int macBits)
  {
    s.initialized = enc;
    s.nonceLength = macBits / 8;
    s.roundKeys = new int[64];
    s.workKeys = new int[64];
    s.blockCount = AesEngine.expandKey(
      key, 0, key.length, s.roundKeys, s.workKeys);
    // processBlock uses workKeys in both directions, so for encryption the forward schedule
    // overwrites whatever expandKey left there.
    if ( enc )
      System.arraycopy(s.roundKeys, 0, s.workKeys, 0, 64);
    
    // s.mac becomes the encrypted zero block. Doubling it gives s.counter, and doubling s.counter
    // gives the first table entry in cipherCore.
    s.mac = new byte[16];
    AesEngine.encryptBlock(s.mac, s.roundKeys, s.blockCount);
    gfMultiply(s.mac, 0, s.counter);
  
    s.cipherCore = new ByteBuilder();
    gfMultiply(s.counter, 0, s.lastBlock);
    s.cipherCore.append(s.lastBlock);
    initCounter(nonce, s);
    alignBits((nonce[nonce.length -1] & 63), s);
    s.aad = new byte[16];
    s.tagBuffer = new byte[16];
    s.encryptedTag = new byte[16];
    s.expectedTag = new byte[16];
    s.bufferedCount = 0;
    s.aadLength = 0;
    s.dataLength = 0;
    // Associated-data bytes that do not fill a block wait in expectedTag until doFinal pads them.
    if ( aad != null )
      absorb(aad, s);
  }
  
  static void absorb(byte[] data, GcmState s)
  {
    for ( int i = 0; i < data.length; i++ )
    {
      s.expectedTag[s.bufferedCount] = data[i];
      s.bufferedCount++;
      if ( s.bufferedCount == 16 )
        flushBlock(s);
    }
  }
  
  static void processBlocks(GcmState s, byte[] b, int ofs, int len, byte[] target, int ofs0)
  {
    for ( int i = 0; i < len / 16; i++ )
    {
      System.arraycopy(b, ofs + i * 16, s.lastBlock, 0, 16);
      processBlock(s, s.lastBlock);
      System.arraycopy(s.lastBlock, 0, target, ofs0 + i * 16, 16);
    }
  }
  
  /**
   * The block number in dataLength picks the table entry. Blocks 1, 2, 3 and 4 have 0, 1, 0 and 2
   * trailing zeros, so the offset is xored with the entries at byte offsets 0, 16, 0 and 32. The
   * offset is applied both before and after the cipher call.
   */
  static void processBlock(GcmState s, byte[] data)
  {
    // add the plaintext to the checksum
    if ( s.initialized )
      xorBlock(s.aad, data, 0);
    
    int z = prepareTable(trailingZeros(++s.dataLength), s);
    xorBlock(s.initialCounter, s.cipherCore.getBuffer(), z);
    
    // xor the offset into the block
    xorBlock(data, s.initialCounter, 0);
    
    if ( s.initialized )
    {
      AesEngine.encryptBlock(data, s.workKeys, s.blockCount);
      xorBlock(data, s.initialCounter, 0);
    }
    else
    {
      AesEngine.decryptBlock(data, s.workKeys, s.blockCount);
      xorBlock(data, s.initialCounter, 0);
      // add the plaintext to the checksum
      xorBlock(s.aad, data, 0);
    }
  }

  /**
   * b is processed in place, and nonceLength bytes of tag go to result. For 37 bytes, 32 go
   * through processBlocks and the 5-byte tail is handled by a recursive call on a copy, which is
   * then copied back. A multiple of 16 recurses with an empty tail.
   */
  static void doFinal(GcmState s, byte[] b, byte[] result)
  throws ProtocolException
  {
    if ( b.length >= 16 )
    {
      int keep = b.length % 16, keep2 = b.length - keep;
      
      processBlocks(s, b, 0, keep2, b, 0);
      
      byte[] b0 = new byte[keep];
      
      System.arraycopy(b, keep2, b0, 0, keep);
      doFinal(s, b0, result);
      System.arraycopy(b0, 0, b, keep2, keep);
      return;
    }
    // Leftover associated data is padded with 0x80 and zeros, then hashed with s.mac in place of a
    // table entry.
    if ( s.bufferedCount > 0 )
    {
      padBlock(s.expectedTag, s.bufferedCount);
      ghashUpdate(s.mac, 0, s);
    }
    int len = b.length;
    
    if ( len > 0 )
    {
      byte[] ksBlock = new byte[16];
      byte[] t = new byte[16];
      
      if ( len >= 16 )
        throw new ProtocolException("Invalid arg: data");
      
      System.arraycopy(b, 0, t, 0, len);
      
      if ( s.initialized )
      {
        // add the padded plaintext to the checksum
        padBlock(t, len);
        xorBlock(s.aad, t, 0);
      }
      // A partial block moves the offset by s.mac and encrypts the offset itself to get a pad.
      // Only len bytes are copied back, so the bytes of t past len never reach b.
      xorBlock(s.initialCounter, s.mac, 0);
      
      System.arraycopy(s.initialCounter, 0, ksBlock, 0, ksBlock.length);
      AesEngine.encryptBlock(ksBlock, s.roundKeys, s.blockCount);
      xorBlock(t, ksBlock, 0);
      
      System.arraycopy(t, 0, b, 0, len); // copy the processed bytes back
      
      if ( !s.initialized )
      {
        // add the padded plaintext to the checksum
        padBlock(t, len);
        xorBlock(s.aad, t, 0);
      }
    }
    // The tag is E(checksum ^ offset ^ s.counter) xored with the associated-data sum in tagBuffer.
    // With no data at all, this is just E(starting offset ^ s.counter).
    xorBlock(s.aad, s.initialCounter, 0);
    xorBlock(s.aad, s.counter, 0);
    AesEngine.encryptBlock(s.aad, s.roundKeys, s.blockCount);
    xorBlock(s.aad, s.tagBuffer, 0);
    System.arraycopy(s.aad, 0, result, 0, s.nonceLength);
  }

  private static void flushBlock(GcmState s)
  {
    s.aadLength++;
    int z = prepareTable(trailingZeros(s.aadLength), s);
    ghashAt(z, s);
    s.bufferedCount = 0;
  }
  
  private static void ghashAt(int z, GcmState s)
  {
    ghashUpdate(s.cipherCore.getBuffer(), z, s);
  }

  /**
   * encryptedTag holds the running associated-data offset. It moves by the table block at b[ofs]
   * and is xored into the buffered block, which is then encrypted and added into tagBuffer.
   */
  private static void ghashUpdate(byte[] b, int ofs, GcmState s)
  {
    xorBlock(s.encryptedTag, b, ofs);
    xorBlock(s.expectedTag, s.encryptedTag, 0);
    AesEngine.encryptBlock(s.expectedTag, s.roundKeys, s.blockCount);
    xorBlock(s.tagBuffer, s.expectedTag, 0);
  }

  /**
   * Makes sure entry pos exists, each new entry being the doubling of the one before it, and
   * returns pos*16. init leaves one entry, so pos 2 appends entries 1 and 2 and returns 32.
   */
  private static int prepareTable(int pos, GcmState s)
  {
    int start = s.cipherCore.length() >> 4;
    byte[] b0 = new byte[16];
    
    for ( start = start; start <= pos; start++ )
    {
      gfMultiply(s.cipherCore.getBuffer(), (start << 4) - 16, b0);
      s.cipherCore.append(b0);
    }
    return pos << 4;
  }

  /**
   * Copies 16 bytes into hashKey and initialCounter, starting bits bits into s.nonce. For bits 13,
   * z is 1 and shift is 5, so hashKey[0] = (nonce[1] << 5) | (nonce[2] >>> 3). bits is below 64,
   * so nothing past s.nonce[23] is read.
   */
  private static void alignBits(int bits, GcmState s)
  {
    int shift = bits % 8, z = bits / 8, ch, ch0;
    
    if ( shift == 0 )
      System.arraycopy(s.nonce, z, s.hashKey, 0, 16);
    else
    {
      for ( int i = 0; i < 16; i++ )
      {
        ch = s.nonce[z] & 255;  
        ch0 = s.nonce[++z] & 255;
        
        s.hashKey[i] = (byte)((ch << shift) | (ch0 >>> (8 - shift)));
      }
    }
    System.arraycopy(s.hashKey, 0, s.initialCounter, 0, 16);
  }

  /**
   * For a 12-byte nonce the marker lands at index 3 and the nonce fills indexes 4 to 15. The last
   * byte's low six bits are cleared, so nonces that differ only there share one encryption and
   * differ only by the shift alignBits applies. Bytes 16 to 23 of s.nonce are each encrypted byte
   * xored with the next one.
   */
  private static void initCounter(byte[] nonce, GcmState s)
  {
    byte[] b0 = new byte[16];
    System.arraycopy(nonce, 0, b0, b0.length - nonce.length, nonce.length);
    b0[0] = (byte)(s.nonceLength << 4);
    
    // marker byte in front of the nonce
    b0[15 - nonce.length] = (byte)1;
    b0[15] &= (byte)192;
    
    AesEngine.encryptBlock(b0, s.roundKeys, s.blockCount);
    System.arraycopy(b0, 0, s.nonce, 0, 16);
    
    for ( int i = 0; i < 8; i++ )
      s.nonce[16 +  i] = (byte)(b0[i] ^ b0[i + 1]);
  }
  
  private static void padBlock(byte[] b, int len)
  {
    int i = len;
    b[i++] = (byte)-128;
     
    for ( ; i < 16; i++ )
       b[i] = 0;
  }
  
  /**
   * Doubles the block at b[i] into z by shifting it left one bit as a big-endian value. 135 is
   * xored into the last byte only when a bit carries out; otherwise the shift of 8 turns 135 into
   * 0.
   */
  private static void gfMultiply(byte[] b, int i, byte[] z)
  {
    int bit = gfShift(b, i, z);
    
    z[15] ^= (byte)(135 >>> ((1 - bit) << 3));
  }

  private static int gfShift(byte[] b, int z, byte[] r)
  {
    int c0 = 0, c;
    
    for ( int i = 15; i >= 0; i-- )
    {
      c = b[z + i] & 255;
      r[i] = (byte)((c << 1) | c0);
      c0 = ((c >>> 7) & 1);
    }
    return c0;
  }

  private static void xorBlock(byte[] a, byte[] b, int z)
  {
    for ( int i = 15; i >= 0; i-- )
       a[i]  ^= b[z + i];
  }
  
  /**
   * For example, 12 (binary 1100) gives 2, and 0 gives 64.
   */
  private static int trailingZeros(long val)
  {
    if ( val == 0 )
      return 64;
    int i = 0;
    for ( ; (val & 1) == 0; i++ )
      val >>>= 1;
    return i;
  }
}
