/*
 * AEAD cipher provider allowing 128-bit blocks, 128 to 256-bit keys in 64-bit steps and 8 to
 * 128-bit tags in 8-bit steps, defaulting to a 256-bit key and 128-bit tag. Its encryptor and
 * decryptor inner classes gather all input in a buffer and transform it once in doFinal through
 * CcmMode.ccmCrypt, handing over a GcmParams holder with key, nonce, data and tag.
 */
package SelveVik;

public class GcmCipherProvider extends AeadCipherBase
{
	/****************************************
	* Default Parameters Array
	****************************************/

	public GcmCipherProvider() throws ProtocolException
	{		blockSizes = new KeySizeRange[]{new KeySizeRange(128, 128, 0)
		};		
		keySizes = new KeySizeRange[]{new KeySizeRange(128, 256, 64)};	
		validTagRanges = new KeySizeRange[]{new KeySizeRange(8, 128, 8)};
		keyBits = 256;
		blockBits = 128;
		tagBits = 128;

		setTagLength(128);
	}

	/**
	 * The tag length in bits becomes params.tagLength in bytes through m / 8, so 128 gives 16.
	 */
	@Override
	public ByteHolder createCipher(byte [] secret, byte [] salt, 
		byte [] data) throws ProtocolException
	{
		return new GcmEncryptor(secret, salt, data, getTagLength(), tagBits);
	}

	/**
	 * aad is stored in params.tag, which the decryptor's getData and setData read and replace.
	 */
	@Override
	public ByteHolder createCipherWithAad(byte [] secret,
		byte [] salt, byte [] data, byte [] aad)
		throws ProtocolException
	{
		return new GcmDecryptor(secret, salt, data, aad, getTagLength(), tagBits);
	}

	@Override
	public void generateKey() throws ProtocolException
	{
		// keyBits / 8 bytes, so 32 random bytes for the default 256-bit key.
		setKey(RandomBytes.generate(keyBits / 8));
	}

	@Override
	public void generateIv() throws ProtocolException
	{
		// The nonce is 11 random bytes.
		setNonce(RandomBytes.generate(11));
	}

	/****************************************
	* Decryptor Class
	****************************************/

	class GcmDecryptor extends DecryptingBlockCipher implements ByteHolder
	{
		private ByteBuilder buffer = new ByteBuilder();
		private GcmParams params = new GcmParams();

		GcmDecryptor(byte [] key, byte [] nonce, byte [] data, byte [] aad, int m, int t)
		{
			super(nonce, 16, 16, 1, 1, t);

			// With input buffered and output given only on the final call, the per-block hook
			// stays empty and all work happens in doFinal.
			bufferInput = true;
			outputOnFinal = true;

			resetAad = true;

			params.nonce = nonce;
			params.key = key;
			params.data = data;
			params.tagLength = m / 8;
			params.tag = aad;
		}

		@Override
		protected void processBlock() throws Exception
		{
		}

		@Override
		public byte [] getData()
		{
			return params.tag;
		}

		@Override
		public void setData(byte [] aad)
		{
			params.tag = aad;
		}

		@Override
		protected void bufferBlock(byte [] data, int offset, int length, 
			byte [] result, int position) throws Exception
		{
			// Appends only; result and position go untouched because nothing is output before
			// doFinal.
			buffer.write(data, offset, length);
		}

		@Override
		public byte [] doFinal(byte [] data, int offset, int length) throws Exception
		{
			buffer.write(data, offset, length);
			// Processes the backing array from 0 to the buffered length with false, where the
			// encryptor passes true, then reads the result back from the same buffer.
			CcmMode.ccmCrypt(params, buffer.getBuffer(), 0, buffer.length(), false);
			return buffer.toBytes();
		}
	}

	/****************************************
	* Encryptor Class
	****************************************/

	class GcmEncryptor extends EncryptingBlockCipher implements ByteHolder
	{
		private ByteBuilder buffer = new ByteBuilder();
		private GcmParams params = new GcmParams();

		GcmEncryptor(byte [] key, byte [] nonce, byte [] data, int m, int t)
		{
			super(nonce, 16, 16, 1, 1, t);

			bufferInput = true;
			outputOnFinal = true;

			resetAad = true;

			params.nonce = nonce;
			params.key = key;
			params.data = data;
			params.tagLength = m / 8;
		}

		@Override
		protected void processBlock() throws Exception
		{
		}

		@Override
		public byte [] getData()
		{
			return params.tag;
		}

		@Override
		public void setData(byte [] aad)
		{
			params.tag = aad;
		}

		@Override
		protected void bufferBlock(byte [] data, int offset, int length, 
			byte [] result, int position) throws Exception
		{
			buffer.write(data, offset, length);
		}

		@Override
		public byte [] doFinal(byte [] data, int offset, int length) throws Exception
		{
			buffer.write(data, offset, length);
			// the tag is produced into this buffer
			params.tag = new byte[params.tagLength];
			CcmMode.ccmCrypt(params, buffer.getBuffer(), 0, buffer.length(), true);
			return buffer.toBytes();
		}
	}

	class GcmParams
	{
		public byte [] key = null;
	 	public byte [] nonce = null;
		public byte [] data = null;
		public byte [] tag = null;
		/**
		 * Overwritten by both constructors with m / 8.
		 */
		public int tagLength = 12; // in bytes
	}
}
