/*
 * AES-256 coder whose key is a password hashed with SHA-256 over many rounds and whose IV is the
 * salt array. deriveKey must run before encode, because encode uses the digest held in iv as the
 * key. setData fills the cost factor, salt and extra bytes from a properties array, and the
 * constructor seeds the salt randomly.
 */
package SelveVik;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

class SevenZipAesCoder extends CoderBase {
   private boolean encrypt;
   private int blockSize = 16;
   private byte[] iv;
   /**
    * Log2 of the hash rounds: the default 19 gives 524,288 rounds.
    */
   private int costFactor = 19;
   /**
    * Sixteen bytes holds the longest salt setData can give, one plus fifteen.
    */
   private byte[] salt = new byte[16];
   private int saltLength = 8;
   private int extraLength = 0;
   private byte[] extra;

   public SevenZipAesCoder(boolean encrypt) {
      super(116459265L);
      this.extra = CryptoConfigBase.EMPTY_BYTES;
      this.encrypt = encrypt;

      try {
         this.generateSalt();
      } catch (ProtocolException e) {
         throw new ProviderException(e);
      }
   }

   @Override
   public void encode() throws ProviderException {
      ByteSource input = this.getProp(0);
      SeekableOutput output = this.getStream(0);

      try {
         SymmetricAlgorithm cipher = RandomBytes.createSymmetric("AES256");
         RandomBytes.setMode(cipher, 1);
         RandomBytes.setIv(cipher, this.salt);
         RandomBytes.setKey(cipher, this.iv);
         RandomBytes.setPadding(cipher, 3);
         Object spare = null;
         ChunkCodec codec;
         if (this.encrypt) {
            codec = cipher.getEncryptor();
         } else {
            codec = cipher.getDecryptor();
         }

         byte[] inBlock = new byte[this.blockSize];
         byte[] outBlock = new byte[this.blockSize];

         int read;
         // Full blocks go through transformBlock; the loop stops at the first short read.
         for(read = input.read(inBlock, 0, this.blockSize); read == this.blockSize; read = input.read(inBlock, 0, this.blockSize)) {
            int written = 0;

            try {
               written = codec.transformBlock(inBlock, 0, read, outBlock, 0);
            } catch (Exception e) {
               throw new ProviderException(e);
            }

            output.write(outBlock, 0, written);
         }

         // A partial final block of 1 to 15 bytes goes through transformFinalBlock; input that
         // ends on a block boundary never calls it.
         if (read > 0) {
            Object finalBlock;
            try {
               finalBlock = codec.transformFinalBlock(inBlock, 0, read);
            } catch (Exception e) {
               throw new ProviderException(e);
            }

            output.write((byte[])finalBlock, 0, ((byte[])finalBlock).length);
         }

      } catch (ProtocolException e) {
         throw new ProviderException(e);
      }
   }

   @Override
   public boolean usesFilter() {
      return true;
   }

   @Override
   public void setData(byte[] data) {
      this.extraLength = 0;
      this.costFactor = 0;

      int pos;
      // Old extra and salt bytes are zeroed so shorter new values leave no stale tail.
      for(pos = 0; pos < this.extra.length; ++pos) {
         this.extra[pos] = 0;
      }

      for(pos = 0; pos < this.salt.length; ++pos) {
         this.salt[pos] = 0;
      }

      pos = 0;
      byte first = data[pos];
      // The low six bits are the cost factor, and bits 7 and 6 each add one to the extra and salt
      // lengths; the next byte's high and low nibbles add the rest. For example, 0xD3 then 0x07
      // give cost 19, extra length 1 and salt length 8.
      this.costFactor = first & 63;
      if ((first & 192) != 0) {
         this.extraLength = first >> 7 & 1;
         this.saltLength = first >> 6 & 1;
         ++pos;
         byte sizes = data[pos];
         this.extraLength += sizes >> 4;
         this.saltLength += sizes & 15;
         ++pos;
         // The extra array grows when needed; the salt array has a fixed size.
         if (this.extraLength > this.extra.length) {
            this.extra = new byte[this.extraLength];
         }

         for(int i = 0; i < this.extraLength; ++i) {
            this.extra[i] = data[pos];
            ++pos;
         }

         for(int i = 0; i < this.saltLength; ++i) {
            this.salt[i] = data[pos];
            ++pos;
         }
      }

   }

   private void generateSalt() throws ProtocolException {
      // Runs from the constructor while saltLength is still 8, so the first eight salt bytes are
      // random and the rest stay zero.
      byte[] randomBytes = new byte[this.saltLength];
      new SecureRandom().nextBytes(randomBytes);

      for(int i = 0; i < this.saltLength; ++i) {
         this.salt[i] = randomBytes[i];
      }

   }

   public void setIv(byte[] iv) {
      this.iv = iv;
   }

   public byte[] getIv() {
      return this.iv;
   }

   public void deriveKey() throws ProtocolException {
      DigestCodec hash = RandomBytes.createHash("sha256");
      Object spare = null;

      byte[] password;
      try {
         // The password is the inherited name, encoded as UTF-16LE.
         password = this.name.getBytes("UTF-16LE");
      } catch (UnsupportedEncodingException e) {
         throw new ProviderException(e);
      }

      Object unusedBuffer = null;
      byte[] scratch;
      if (password.length > 8) {
         scratch = new byte[password.length];
      } else {
         scratch = new byte[8];
      }

      long rounds = 1 << this.costFactor;
      byte[] counter = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};

      for(long round = 0L; round < rounds; ++round) {
         // Each round feeds the password and then the current counter into one running hash.
         hash.hashBlock(password, 0, password.length, scratch, 0);
         hash.hashBlock(counter, 0, 8, scratch, 0);

         // Increment the little-endian 64-bit counter
         for(int i = 0; i < 8 && ++counter[i] == 0; ++i) {
         }
      }

      // Finishing with no further input closes the digest, which becomes the key that encode
      // reads.
      hash.hashFinalBlock(CryptoConfigBase.EMPTY_BYTES, 0, 0);
      this.iv = RandomBytes.getHashValue(hash);
   }
}
