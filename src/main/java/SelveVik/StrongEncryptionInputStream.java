/*
 * Decrypts a data stream with the AesEngine cipher. The constructor reads a header from input and
 * derives a key from prolog with SHA1, then decrypts the stored secret with it. It then derives
 * the data key from the sub-header and that secret. Reads pull 64 KiB chunks from input and
 * decrypt them, calling doFinal on the chunk that brings the bytes read to remaining. Any
 * exception inside the constructor, I/O errors and the flag check included, surfaces as
 * ProviderException 199.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;

public class StrongEncryptionInputStream extends InputStream {

  private InputStream input;
  private SymmetricAlgorithm cipher = null;
  private ChunkCodec decryptor = null;
  private long remaining = 0;
  private int bufferLength = 0;
  private int bufferPos = 0;
  private int bytesRead = 0;
  private byte[] buffer = null;

  public StrongEncryptionInputStream(InputStream input, byte[] prolog, long count,
                                long pos1, long pos2) throws IOException, ProviderException {
    try {
      this.input = input;
      // remaining starts as the whole count and is reduced by the header bytes below, leaving the
      // encrypted data length that decryptChunk compares against.
      this.remaining = count;
      
      // SubHeader; when absent it is built from the two positions
      int subHeaderLength = readUInt16();
      byte[] subHeader = null;
      // A zero length means no stored sub-header: one is built from pos1's low four bytes and all
      // eight bytes of pos2, little-endian, in 16 bytes whose last four stay zero; only 12 count
      // as its length, and remaining is not reduced.
      if (subHeaderLength == 0) {
        subHeaderLength = 12;
        subHeader = new byte[16];
        subHeader[0] = (byte) (pos1 & 0xff);
        subHeader[1] = (byte) ((pos1 >> 8) & 0xff);
        subHeader[2] = (byte) ((pos1 >> 16) & 0xff);
        subHeader[3] = (byte) ((pos1 >> 24) & 0xff);
        subHeader[4] = (byte) (pos2 & 0xff);
        subHeader[5] = (byte) ((pos2 >> 8) & 0xff);
        subHeader[6] = (byte) ((pos2 >> 16) & 0xff);
        subHeader[7] = (byte) ((pos2 >> 24) & 0xff);
        subHeader[8] = (byte) ((pos2 >> 32) & 0xff);
        subHeader[9] = (byte) ((pos2 >> 40) & 0xff);
        subHeader[10] = (byte) ((pos2 >> 48) & 0xff);
        subHeader[11] = (byte) ((pos2 >> 56) & 0xff);
      } else {
        subHeader = new byte[subHeaderLength];
        readFully(subHeader);
        
        this.remaining -= subHeaderLength;
      }

      int pfsLength = readUInt32();
      // The 6 covers the two-byte sub-header length and this four-byte length.
      this.remaining -= (6 + pfsLength);
      // skip two header fields
      readUInt16();
      readUInt16();
      // key size in bits
      int cryptographicAlgorithm = readUInt16();
      // Flag
      int flag = readUInt16();
      if ((flag & 0x01) != 1)
        throw new ProviderException(702, "Not implemented.");

      int secretLength = readUInt16();
      byte[] secret = new byte[secretLength];
      readFully(secret);
      byte[] crc = new byte[4];
      readFully(crc);
      // Pad
      int padLength = readUInt16();
      byte[] pad = new byte[padLength];
      readFully(pad);

      this.cipher = new AesEngine();
      this.cipher.setMode(1);

      DigestCodec digest = RandomBytes.createDigest("SHA1");
      
      // decrypt secret, given key
      digest.reset();
      digest.update(prolog, 0, prolog.length);
      byte[] key = deriveHmacKey(RandomBytes.finishDigest(digest));
      // The key size is in bits, so 128 takes the first 16 of the 40 bytes deriveHmacKey returns
      // for a 20-byte SHA1 digest.
      byte[] keyValue = StringUtil.subArray(key, 0, cryptographicAlgorithm / 8);
      decryptor = cipher.newDecryptor(subHeader, keyValue);
      byte[] realKey = decryptor.doFinal(secret, 0, secret.length);

      // derive the data key from the decrypted secret
      digest.reset();
      digest.transformBlock(subHeader, 0, subHeaderLength, subHeader, 0);
      // The digest covers the sub-header and then the decrypted secret minus its last 16 bytes.
      digest.update(realKey, 0, realKey.length - 16);
      key = deriveHmacKey(RandomBytes.finishDigest(digest));
      keyValue = StringUtil.subArray(key, 0, cryptographicAlgorithm / 8);
      decryptor = cipher.newDecryptor(subHeader, keyValue);

      // The pad goes through the data decryptor first, so its state has moved past the pad before
      // data arrives; the output overwrites pad and is not used.
      decryptor.update(pad, 0, pad.length, pad, 0);
    } catch (Exception e) {
      throw new ProviderException(199, "Error creating keys.");
    }
  }

  /**
   * XORs input into a 64-byte block of 0x36 and another of 0x5c, digests each and concatenates
   * both results; the output is sized at twice input's length, which fits exactly when input is a
   * 20-byte SHA1 digest.
   */
  private byte[] deriveHmacKey(byte[] input) {
    // iPad & oPad bytes
    byte iPadByte = 0x36;
    byte oPadByte = 0x5c;

    byte[] key = new byte[input.length * 2];

    try {
      // inner block
      byte[] iPad = new byte[64];
      for (int i = 0; i < iPad.length; i++) {
        iPad[i] = iPadByte;
        if (i < input.length)
          iPad[i] = (byte) (iPad[i] ^ input[i]);
      }

      DigestCodec digest = RandomBytes.createDigest("SHA1");
      byte[] iPadBlock = digest.transform(iPad);
      System.arraycopy(iPadBlock, 0, key, 0, iPadBlock.length);

      // outer block
      byte[] oPad = new byte[64];
      for (int i = 0; i < oPad.length; i++) {
        oPad[i] = oPadByte;
        if (i < input.length)
          oPad[i] = (byte) (oPad[i] ^ input[i]);
      }

      byte[] oPadBlock = digest.transform(oPad);

      System.arraycopy(oPadBlock, 0, key, iPadBlock.length, oPadBlock.length);

      return key;
    } catch (Exception e) {
      throw new ProviderException(199, "Error creating keys.");
    }
  }

  private void readFully(byte[] b) throws IOException {
    int off = 0;
    // A short read is retried until b is full; end of stream before that throws.
    while (off < b.length) {
      int n = input.read(b, off, b.length - off);
      if (n < 0)
        throw new IOException("Could not read from underlying input stream.");
      off += n;
    }
  }

  private int readUInt16() throws IOException {
    return readNumber(2);
  }

  private int readUInt32() throws IOException {
    return readNumber(4);
  }

  private int readNumber(int wordCount) throws IOException {
    byte[] resultBuffer = new byte[wordCount];
    for (int i = 0; i < wordCount; i++) {
      int val = input.read();
      if (val != -1)
        resultBuffer[i] = (byte) val;
      else
        throw new IOException("Could not read from underlying input stream.");
    }
    return toInt(resultBuffer, 0, resultBuffer.length);
  }

  /**
   * Bytes are little-endian: {0x34, 0x12} gives 0x1234, and four bytes with the top bit set give a
   * negative int.
   */
  private int toInt(byte[] input, int offset, int wordCount) throws IOException {
    int retval = 0;
    for (int i = wordCount - 1; i >= 0; i--) {
      retval = (retval << 8) + (input[offset + i] & 0xff);
    }
    return retval;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int intret = 0;

    while (intret < len) {
      // Copies byte by byte through read(); at end of stream it returns the count copied so far.
      int ytret = read();
      if (ytret == -1)
        return intret;
      b[off + intret] = (byte) ytret;
      intret++;
    }

    return intret;
  }

  @Override
  public int read() throws IOException {
    // Loops because a chunk can decrypt to zero bytes when update holds data back; buffer starts
    // null with length 0, so the first read fetches a chunk.
    while (this.bufferPos >= this.bufferLength) {
      this.bufferPos = 0;
      if (!decryptChunk()) {
        return -1;
      }
    }
    return this.buffer[this.bufferPos++] & 0xFF;
  }

  private boolean decryptChunk() throws IOException {
    byte[] buf = new byte[65536];

    int bytesReadTmp = input.read(buf, 0, buf.length);

    if (bytesReadTmp < 0) {
      return false;
    } else {
      bytesRead += bytesReadTmp;
      // Only the chunk that makes bytesRead equal remaining is finalised; earlier chunks use
      // update into a buffer 16 bytes larger than the input chunk.
      if (bytesRead == remaining) {
        try {
          // final ChunkCodec output
          buffer = decryptor.doFinal(buf, 0, bytesReadTmp);
        } catch (Exception e) {
          throw new ProviderException(199, "Error decrypting data.");
        }

        bufferLength = buffer.length;
      } else {
        // intermediate ChunkCodec output
        buffer = new byte[65536 + 16];
        try {
          bufferLength = decryptor.update(buf, 0, bytesReadTmp, buffer, 0);
        } catch (Exception e) {
          throw new ProviderException(199, "Error decrypting data.");
        }
      }
      return true;
    }
  }

}
