/*
 * Keeps associated data and a tag length for AEAD ciphers, alongside the key and IV held by
 * BaseSession, and sends encryptor and decryptor requests to two abstract factories. Encrypting
 * paths call createCipher with key, IV and AAD. Decrypting paths call createCipherWithAad, which
 * also receives the nonce field. getEncryptor first creates a key when none is set, while
 * getDecryptor passes the key as it stands.
 */
package SelveVik;

public abstract class AeadCipherBase extends BaseSession {
   /**
    * Starts empty and is passed to every decryptor factory; no method in this class assigns it
    * afterwards.
    */
   protected byte[] nonce = new byte[0];
   private byte[] aad;
   private int tagLength;
   protected KeySizeRange[] validTagRanges;
   // Tag size in bits as some subclasses pass it to their transforms.
   protected int tagBits;

   public AeadCipherBase() {
      this.aad = new byte[0];
      // Left null here, so a subclass must fill it before any nonzero tag length is set, because
      // isValidTagLength reads its length.
      this.validTagRanges = null;
   }

   public void setAad(byte[] aad) {
      // Copies the array so later changes by the caller do not reach ciphers made from it.
      this.aad = aad.clone();
   }

   public int getTagLength() {
      return this.tagLength;
   }

   public void setTagLength(int tagLength) throws ProtocolException {
      // Zero skips the range check and is always accepted.
      if (tagLength != 0 && !this.isValidTagLength(tagLength)) {
         throw new ProtocolException("Tag length is not valid.");
      } else {
         this.tagLength = tagLength;
      }
   }

   @Override
   public void setNonce(byte[] value) {
      // Stores a copy in iv, the field the encryptor and decryptor getters hand to the factories.
      this.iv = value.clone();
   }

   // The IV of an AEAD cipher is its nonce, of whatever length the mode takes (12 bytes for GCM
   // and ChaCha20-Poly1305, 7 to 13 for CCM), not one of the block-sized IV lengths.
   @Override
   public void setIv(byte[] value) {
      setNonce(value);
   }

   /** A random 96-bit nonce, the size GCM takes without hashing it. */
   public void generateNonce() throws ProtocolException {
      this.setNonce(RandomBytes.generate(12));
   }

   @Override
   public void generateIv() throws ProtocolException {
      this.generateNonce();
   }

   public abstract ByteHolder createCipher(byte[] key, byte[] iv, byte[] aad) throws ProtocolException;

   public abstract ByteHolder createCipherWithAad(byte[] key, byte[] iv, byte[] aad, byte[] nonce) throws ProtocolException;

   @Override
   public ChunkCodec getEncryptor() throws ProtocolException {
      if (this.key == null) {
         this.generateKey();
      }

      return this.newEncryptor(this.key, this.iv, this.aad);
   }

   @Override
   public ChunkCodec getDecryptor() throws ProtocolException {
      return this.newDecryptor(this.key, this.iv, this.aad);
   }

   @Override
   public ChunkCodec createEncryptor(byte[] key, byte[] iv) throws ProtocolException {
      return this.createCipher(key, iv, this.aad);
   }

   @Override
   public ChunkCodec createDecryptor(byte[] key, byte[] iv) throws ProtocolException {
      return this.createCipherWithAad(key, iv, this.aad, this.nonce);
   }

   public ByteHolder newEncryptor(byte[] key, byte[] iv, byte[] aad) throws ProtocolException {
      return this.createCipher(key, iv, aad);
   }

   public ByteHolder newDecryptor(byte[] key, byte[] iv, byte[] aad) throws ProtocolException {
      return this.createCipherWithAad(key, iv, aad, this.nonce);
   }

   private boolean isValidTagLength(int length) {
      for(int i = 0; i < this.validTagRanges.length; ++i) {
         KeySizeRange range = this.validTagRanges[i];

         // Walks each range from its minimum to its maximum in its step; for a range of 4 to 16 in
         // steps of 4, 12 matches and 10 does not.
         for(int size = range.getMinSize(); size <= range.getMaxSize(); size += range.getStepSize()) {
            if (size == length) {
               return true;
            }
         }
      }

      return false;
   }
}
