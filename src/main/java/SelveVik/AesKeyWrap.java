/*
 * Implements AES key wrap and unwrap over byte ranges, and picks one of two paths on each call
 * from the static CryptoConfigBase.fipsCompliantApi flag. With the flag set, both directions go to
 * a JCE "AESKW" cipher from the BCFIPS provider. That cipher is created once per instance and
 * re-initialised on every call. Otherwise the six-round wrapping loop runs here over an AES block
 * codec built by AesCipherSuite. Wrapping puts one 8-byte integrity block in front of the key, and
 * unwrapping removes it after checking it against the IV, so the output is 8 bytes longer or
 * shorter than the input.
 */
package SelveVik;

import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesKeyWrap
{
	/**
	 * Used whenever the caller passes a null or empty IV; unwrap compares the recovered integrity
	 * block against it, and the FIPS path accepts no other IV.
	 */
	private static final byte[] DEFAULT_IV = { (byte)0xA6, (byte)0xA6, (byte)0xA6, (byte)0xA6, (byte)0xA6, (byte)0xA6, (byte)0xA6, (byte)0xA6 };

	private Cipher cipher;

	/**
	 * Writes l big-endian into eight bytes from offset, filling from the last byte backwards; e.g.
	 * 258 gives 00 00 00 00 00 00 01 02.
	 */
	private static void putLong(long l, byte[] buffer, int offset)
	{
		for (int i = 7; i >= 0; --i)
		{
			buffer[offset + i] = (byte)(l & 0xff);
			l >>>= 8;
		}
	}

	public AesKeyWrap()
	{
	}

	public byte[] wrap(byte[] keyEncryptionKey, byte[] input, int inputOffset, int inputLength)
		throws Exception
	{
		return wrap(keyEncryptionKey, null, input, inputOffset, inputLength);
	}

	public byte[] wrap(byte[] keyEncryptionKey, byte[] iv, byte[] input, int inputOffset, int inputLength)
		throws Exception
	{
		if (CryptoConfigBase.fipsCompliantApi)
			return wrapOrUnwrap(keyEncryptionKey, iv, input, inputOffset, inputLength, true);

		if (iv == null || iv.length == 0)
			iv = DEFAULT_IV;

		// Input must hold at least two 8-byte blocks and a whole number of blocks; e.g. a 16-byte
		// key gives n = 2 and a 24-byte result.
		if ((inputLength < 16) || (inputLength % 8 != 0) || (iv.length != 8))
			throw new ProtocolException("Invalid length.");

		AesCipherSuite cipherSuite = new AesCipherSuite();
		cipherSuite.setMode(1);
		cipherSuite.setPadding(2);
		cipherSuite.setKey(keyEncryptionKey);
		ChunkCodec cipher = cipherSuite.createEncryptor();

		byte[] outputBuffer = new byte[inputLength + 8];
		byte[] cipher_b = new byte[16];

		int n = inputLength / 8;

		// outputBuffer[0..8] serves as the running integrity register A, and the key blocks 1..n
		// sit after it at offset 8*i.
		System.arraycopy(iv, 0, outputBuffer, 0, 8);
		System.arraycopy(input, inputOffset, outputBuffer, 8, inputLength);

		for (int j = 0; j <= 5; ++j)
		{
			for (int i = 1; i <= n; ++i)
			{
				System.arraycopy(outputBuffer, 0, cipher_b, 0, 8);
				System.arraycopy(outputBuffer, 8 * i, cipher_b, 8, 8);

				cipher.process(cipher_b, 0, cipher_b.length, cipher_b, 0);

				// The step counter t runs from 1 to 6n across all rounds (n = 2 gives 1..12).
				// Writing it big-endian over A and XORing in the first half of the encrypted block
				// leaves A = t XOR that half; the second half replaces block i.
				long t = (long)(i + n * j);
				putLong(t, outputBuffer, 0);
				for (int k = 0; k < 8; ++k)
				{
					outputBuffer[k] ^= cipher_b[k];
				}
				System.arraycopy(cipher_b, 8, outputBuffer, 8 * i, 8);
			}
		}
		return outputBuffer;
	}

	public byte[] unwrap(byte[] keyEncryptionKey, byte[] input, int inputOffset, int inputLength)
		throws Exception
	{
		return unwrap(keyEncryptionKey, null, input, inputOffset, inputLength);
	}

	public byte[] unwrap(byte[] keyEncryptionKey, byte[] iv, byte[] input, int inputOffset, int inputLength)
		throws Exception
	{
		if (CryptoConfigBase.fipsCompliantApi)
			return wrapOrUnwrap(keyEncryptionKey, iv, input, inputOffset, inputLength, false);

		if (iv == null || iv.length == 0)
			iv = DEFAULT_IV;

		if ((inputLength < 16) || (inputLength % 8 != 0) || (iv.length != 8))
			throw new ProtocolException("Invalid length.");

		AesCipherSuite cipherSuite = new AesCipherSuite();
		cipherSuite.setMode(1);
		cipherSuite.setPadding(2);
		cipherSuite.setKey(keyEncryptionKey);
		ChunkCodec cipher = cipherSuite.createDecryptor();

		// Unlike wrap, the blocks have no leading slot here, so block i lives at offset 8*(i-1),
		// and the integrity register is kept apart in a.
		byte[] outputBuffer = new byte[inputLength - 8];
		byte[] a = new byte[8];
		byte[] cipher_b = new byte[16];

		int n = inputLength / 8 - 1;

		System.arraycopy(input, inputOffset, a, 0, 8);
		System.arraycopy(input, inputOffset + 8, outputBuffer, 0, outputBuffer.length);

		// Reverses the wrap steps with t counting down from 6n to 1: (A XOR t) joined with block i
		// is decrypted, its high half becomes the new A and its low half the restored block.
		for (int j = 5; j >= 0; --j)
		{
			for (int i = n; i > 0; --i)
			{
				long t = (long)(i + n * j);

				putLong(t, cipher_b, 0);
				for (int k = 0; k < 8; ++k)
				{
					cipher_b[k] ^= a[k];
				}
				System.arraycopy(outputBuffer, 8 * (i - 1), cipher_b, 8, 8);

				cipher.process(cipher_b, 0, cipher_b.length, cipher_b, 0);

				System.arraycopy(cipher_b, 0, a, 0, 8);
				System.arraycopy(cipher_b, 8, outputBuffer, 8 * (i - 1), 8);
			}
		}

		// After all rounds A must equal the IV used when wrapping; a mismatch means a wrong key, a
		// wrong IV or altered input.
		for (int k = 0; k < 8; ++k)
		{
			if (iv[k] != a[k])
				throw new ProtocolException("Integrity check failed.");
		}
		return outputBuffer;
	}

	private byte[] wrapOrUnwrap(byte[] keyEncryptionKey, byte[] iv, byte[] data, int offset, int length, boolean wrap)
		throws ProtocolException
	{
		// Only a missing, empty or default IV is accepted on this path, because the provider
		// cipher is initialised without one.
		if (iv != null && iv.length != 0 && !Arrays.equals(DEFAULT_IV, iv))
			throw new ProviderException("IV cannot be used for AES key wrap.");
		try
		{
			if (this.cipher == null)
				this.cipher = Cipher.getInstance("AESKW", "BCFIPS");

			Key keyToWrapOrUnwrap = new SecretKeySpec(keyEncryptionKey, "aes");
			if (wrap)
			{
				Key keyToBeWrapped = new SecretKeySpec(data, offset, length, "aes");
				this.cipher.init(Cipher.WRAP_MODE, keyToWrapOrUnwrap);
				return this.cipher.wrap(keyToBeWrapped);
			}
			byte[] wrappedKey = data;
			// The provider unwrap takes a whole array, so a sub-range is copied out first; a range
			// covering the full array is passed as is.
			if (offset != 0 || data.length != length)
			{
				wrappedKey = new byte[length];
				System.arraycopy(data, offset, wrappedKey, 0, length);
			}

			this.cipher.init(Cipher.UNWRAP_MODE, keyToWrapOrUnwrap);
			Key unwrappedKey = this.cipher.unwrap(wrappedKey, "aes", Cipher.SECRET_KEY);
			return unwrappedKey.getEncoded();
		}
		catch (Exception e)
		{
			// Every failure, including a failed integrity check inside the provider, is rethrown
			// as a ProtocolException carrying only the original message.
			throw new ProtocolException(e.getMessage());
		}
	}
}
