/*
 * Holds encryption settings: whether encryption is on, a random salt and a 256-bit key. When
 * encryption is disabled, salt and key stay null. Otherwise the key comes from a Base64 passphrase
 * or, if none is usable, from a built-in value that is decrypted at construction.
 */
package SelveVik;

public class EncryptionSettings implements ThrowingAction
{
	/**
	 * The shared default has encryption off. createDefault yields null if the constructor throws.
	 */
	public static final EncryptionSettings DEFAULT = createDefault();

	private static EncryptionSettings createDefault()
	{
		try
		{
			return new EncryptionSettings(null, false);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public final byte[] salt;
	public final byte[] key;
	public final boolean enabled;

	public EncryptionSettings(String passPhrase, boolean enabled) throws Exception
	{
		this.enabled = enabled;
		if (!this.enabled)
		{
			this.salt = null;
			this.key = null;
			return;
		}

		// Each enabled instance gets a fresh 32-byte random salt, so two instances never share a
		// salt by construction.
		this.salt = ConnectionStringParser.randomBytes(256 / 8);

		byte[] keyBuffer = null;
		if (!StringUtil.isEmpty(passPhrase))
		{
			try
			{
				// A passphrase that is not valid Base64 is treated like an empty one and leads to
				// the built-in key.
				keyBuffer = StringUtil.decodeBase64Bytes(passPhrase);
			}
			catch (Exception e)
			{
				keyBuffer = null;
			}
		}

		if (keyBuffer == null)
		{
			/* No usable key was given, so the built-in default key is used. */
			byte[] key_obf0 = new byte[]
			{
				'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'
			};
			byte[] key_obf1 = null;
			try
			{
				// If decryption of the built-in value fails, the exception is swallowed and key is
				// left null.
				key_obf1 = CryptoUtil.decrypt(StringUtil.stripJarPrefix(key_obf0), "AFQezsApofTvOp4UlY6+rmvLg6pN15a86jOrhqaly/KqMRfVsG9X5tunq0uPofjU");
			}
			catch (Exception e) {}
			this.key = key_obf1;
		}
		else if (keyBuffer.length == 256 / 8)
		{
			this.key = keyBuffer;
		}
		else if (keyBuffer.length > 256 / 8)
		{
			// Longer keys are cut to their first 32 bytes. A 48-byte input keeps bytes 0 through
			// 31.
			this.key = new byte[256 / 8];
			System.arraycopy(keyBuffer, 0, this.key, 0, Math.min(keyBuffer.length, this.key.length));
		}
		else
		{
			// Shorter keys are rejected, and the sizes are reported in bits. A 16-byte key reports
			// 256 required and 128 actual.
			throw ErrorFactory.create(ErrorCategory.CORE, "The encryption key length is invalid. The provided key must be {0} bits, but the actual length is {1} bits.", 256, keyBuffer.length * 8);
		}
	}

	@Override
	public void execute() throws Exception
	{
	}
}
