/*
 * Describes AES in GCM mode for the AEAD base class and builds the objects that do the work:
 * createCipher returns a GcmEncryptor, and createCipherWithAad returns a GcmDecryptor holding the
 * tag to check. Both inner classes expand the AES key into their own CipherState when they are
 * built. On a block while state.length is not 2, they first run AesGcmMode.init, feed their key
 * field to processAad and their nonce to encryptUpdate, and only then call processData. The tag
 * length in bits is read from the factory at creation, so a later setTagLength does not change
 * objects already made. The encryptor leaves its computed tag in state.block for getData, while
 * the decryptor recomputes the tag and compares it with the one it was given.
 */
package SelveVik;

public class AesGcmFactory extends AeadCipherBase  {
    
    public AesGcmFactory() throws CertificateParseException {
        blockSizes=new KeySize[] { new KeySize(128,128,0) };
        keySizes=new KeySize[] { new KeySize(128,256,8) };
        validTagRanges=new KeySize[] { new KeySize(96,128,8) };
        keyBits=256;
        ivBits=128;
        blockBits=128;
        // 96 bits is the tag length that createCipher and createCipherWithAad pick up through
        // getTagLength unless it is changed first.
        setTagLength(96);
    }

    @Override
    public void generateKey() throws CertificateParseException  {
        // keyBits is 256, so generateKey always produces 32 random bytes.
        setKey(RandomBytes.generate(keyBits/8));
    }

    @Override
    public void generateNonce() throws CertificateParseException  {
        // Nonces are always 12 bytes (96 bits), even though ivBits is 128.
        setNonce(RandomBytes.generate(12));
    }

    @Override
    public ByteHolder createCipher(byte[] aesKey,byte[] key,byte[] nonce) throws CertificateParseException  {
        return new GcmEncryptor(aesKey,key,nonce,getTagLength(),blockBits);
    }

    @Override
    public ByteHolder createCipherWithAad(byte[] aesKey,byte[] key,byte[] nonce,byte[] tag) throws CertificateParseException  {
        return new GcmDecryptor(aesKey,key,nonce,tag,getTagLength(),blockBits);
    }


    /**
     * Decrypts one range and checks its GCM tag; built by createCipherWithAad.
     */
    class GcmDecryptor 
          extends CtrBaseCipher
          implements ByteHolder
    {
        /**
         * Each decryptor has its own CipherState, so the key schedule and GCM progress are never
         * shared between objects.
         */
        private CipherState state=new CipherState();
        private byte[] key=null;
        private byte[] nonce=null;
        private byte[] tag=null;
        private int tagBits=96;

        GcmDecryptor(byte[] aesKey,byte[] key,byte[] nonce,byte[] tag,int tagBits,int blockBits) 
                throws CertificateParseException
       {
           super(key,16,16,1,1,blockBits);
           allowCipherBlock=true;
           allowIv=true;
           allowHeader=true;
           state.indexes=new int[64];
           this.key=key;
           this.nonce=nonce;
           this.tag=tag;
           this.tagBits=tagBits;
           // The expanded AES key goes into state.indexes (64 ints), and expandKey's return value
           // is kept in state.position; init below does not redo this, so a decryptor keeps the
           // AES key it was built with.
           state.position=AesEngine.expandKey(aesKey, 0, aesKey.length, state.indexes,new int[64]);
        }
        
        @Override
        public void init(byte[] key,byte[] nonce,byte[] tag,int tagBits) throws CertificateParseException {
            this.key=key;
            this.nonce=nonce;
            this.tag=tag;
            this.tagBits=tagBits;
        }
        
        @Override
        protected void processBlock() 
             throws Exception 
        {
            outputBuffer=processBlock(outputBuffer);
        }

        protected byte[] processBlock(byte[] in) 
             throws Exception 
        {
            // Setup runs only while state.length is not 2, and the key and nonce fields are
            // consumed here, so init must be called before the first block for new values to take
            // effect.
            if (state.length!=2)  {
                AesGcmMode.init(state);
                AesGcmMode.processAad(state, key);
                AesGcmMode.encryptUpdate(state, nonce);
            }
            byte[] out=new byte[in.length];
            AesGcmMode.processData(state,out,in,false);
            return out;
        }
        
        protected byte[] decryptRange(byte[] cipher,int offset,int cipherLength) 
                throws Exception
        {
            if (offset+cipherLength>cipher.length)  {
                throw new Exception("Offset and length combination goes beyond bounds of array.");
            }
            
            if (tag.length<=0 && tagBits!=0) {
                throw new ProtocolException("Tag must be specified.");
            }
            final String err="Failed to decrypt: invalid cipher/tag.";
            // With the default 96-bit tag, the given tag must be exactly 12 bytes; a length
            // mismatch reports the same code 2001 and message as a wrong tag.
            if (tagBits/8!=tag.length)  {
                throw new ProtocolException(2001, err);
            }
            byte[] in=new byte[cipherLength];
            System.arraycopy(cipher, offset, in, 0, cipherLength);
            // The data goes through GCM before doFinal, so the recomputed tag covers this range;
            // the plaintext is returned only after the comparison below passes.
            byte[] out=processBlock(in);
            byte[] tagCopy=new byte[tag.length];
            AesGcmMode.doFinal(state, tagCopy);
            // Every tag byte is compared, so rejection time does not depend on where the tag
            // first differs.
            int diff=0;
            for (int i=0;i<tag.length;i++) {
                diff|=tagCopy[i]^tag[i];
            }
            if (diff!=0)  {
                throw new ProtocolException(2001,err);
            }
            return out;
        }
        
        @Override
        public byte[] encrypt(byte[] cipher,int offset,int cipherLength) 
                throws Exception
        {
            // On the decryptor, encrypt decrypts the range and verifies the tag, and it throws
            // ProtocolException 2001 on a mismatch.
            return decryptRange(cipher,offset,cipherLength);
        }

        @Override
        public byte[] getData()  {
            // Returns the expected tag that was passed in, not one computed here.
            return tag;
        }

        @Override
        public void setData(byte[] in)  {
            tag=in;
        }
    }


    /**
     * Encrypts one range and computes its GCM tag; built by createCipher.
     */
    class GcmEncryptor 
          extends EncryptingBlockCipher
          implements ByteHolder
    {
        private CipherState state=new CipherState();
        private byte[] key=null;
        private byte[] nonce=null;
        private int tagBits=96;
        
        GcmEncryptor(byte[] aesKey,byte[] key,byte[] nonce,int tagBits,int blockBits) 
               throws CertificateParseException
        {
            super(key,16,16,1,1,blockBits);
            allowCipherBlock=true;
            allowIv=true;
            allowHeader=true;
            state.indexes=new int[64];
            this.key=key;
            this.nonce=nonce;
            this.tagBits=tagBits;
            state.position=AesEngine.expandKey(aesKey, 0, aesKey.length, state.indexes,new int[64]);
        }
        
        @Override
        protected void processBlock() 
             throws Exception 
        {
            outputBuffer=processBlock(outputBuffer);
        }

        protected byte[] processBlock(byte[] in) 
             throws Exception 
        {
            if (state.length!=2)  {
                AesGcmMode.init(state);
                AesGcmMode.processAad(state, key);
                AesGcmMode.encryptUpdate(state, nonce);
            }
            byte[] out=new byte[in.length];
            AesGcmMode.processData(state,in,out,true);
            return out;
        }
        
        protected byte[] encryptRange(byte[] plain,int offset,int plainLength) 
                throws Exception
        {
            if (offset+plainLength>plain.length)  {
                throw new Exception("Offset and length combination goes beyond bounds of array.");
            }
            byte[] cipher=new byte[plainLength];
            byte[] in=new byte[plainLength];
            System.arraycopy(plain, offset, in, 0, plainLength);
            byte[] out=processBlock(in);
            // tagBits/8 sets the tag size: for example, 96 bits gives 12 bytes. doFinal fills it
            // after the data has been processed.
            byte[] tag=new byte[tagBits/8];
            AesGcmMode.doFinal(state, tag);
            // Keeping the tag in state.block is what lets getData hand it out, so getData returns
            // the tag only after encrypt has run.
            state.block=tag;
            return out;
        }
        
        @Override
        public byte[] encrypt(byte[] plain,int offset,int plainLength) 
                throws Exception
        {
            return encryptRange(plain,offset,plainLength);
        }

        @Override
        public byte[] getData()  {
            return state.block;
        }

        @Override
        public void setData(byte[] in)  {
        }
    }
}
