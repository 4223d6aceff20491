package SelveVik;

/**
 * Implements the Salsa20 stream cipher.
 */
public class Salsa20CipherSpec
	extends BaseSession
{
	private KeySizeRange[] sessionKeySizes;
	private int sessionKeySize;
	private byte[] sessionKey;
	private int parameters;
	protected long					counter		= 0;
	private int rounds = 0;
  private int counterBits = 1;

	/**
	 * Default constructor which initializes the cipher (Salsa20).
	 */
	public Salsa20CipherSpec()
	{
		// Keys from 128 to 256 bits in steps of 128 are accepted; the session key is fixed at 512
		// bits, one 512-bit block.
		keySizes = new KeySizeRange[] { new KeySizeRange( 128, 256, 128) };
		sessionKeySizes = new KeySizeRange[] { new KeySizeRange( 512, 512, 0 ) };
		blockSize = 512;
		sessionKeySize = 512;
		keySize = 256;
		rounds = 20;
		mode = 1;
	}

	/**
	 * Sets the number of rounds.
	 *
	 * @param r
	 *            number of rounds: 8, 12, or 20
	 * @throws ProtocolException
	 *			  throws an exception if the argument is not 8, 12, or 20
	 */
	public void setRounds( int r ) throws ProtocolException {
		// Only 8, 12 and 20 rounds are allowed; any other value throws and leaves the current
		// setting.
		if (r != 8 && r != 12 && r != 20)
			throw new ProtocolException("The number of rounds must be 8, 12, or 20.");

		this.rounds = r;
	}
  /**
   * Sets the number of counter bits.
   *
   * @param counterBits number of counter bits
   */
	public void setCounterBits(int counterBits) {
    this.counterBits = counterBits;
  }
  /**
   * Sets the session key
   *
   * @param keyBytes
   *            the session key to use
   */
	@Override
	public void setIv( byte[] keyBytes )
	{
		// The key is cloned so later changes to the caller's array do not alter it.
		this.iv = keyBytes.clone();
	}
	/**
	 * Generates a new random key of the configured key size.
	 *
	 * @throws ProtocolException
	 *             on key generation error
	 */
	@Override
	public void generateKey() throws ProtocolException
	{
		// The key size is in bits, so 256 bits gives 32 random bytes.
		this.setKey(RandomBytes.generate( this.keySize/8 ));
	}

	/**
	 * Generates a new random session key of the configured session key size.
	 *
	 * @throws ProtocolException
	 *             on key generation error
	 */
	@Override
	public void generateIv() throws ProtocolException
	{
		this.setIv(RandomBytes.generate( this.sessionKeySize/8 ));
	}

	/**
	 * Each stream takes the current counter, rounds and counter bits, so these must be set before
	 * creating it.
	 */
	@Override
	public ChunkCodec createEncryptor( byte[] key, byte[] id )
		throws ProtocolException
	{
		return new CipherStream( key, id, this.parameters,  this.mode, this.counter, this.rounds, this.counterBits);
	}

	@Override
	public ChunkCodec createDecryptor( byte[] key, byte[] id )
		throws ProtocolException
	{
		return new SecureCipher( key, id, this.parameters, this.mode, this.counter, this.rounds, this.counterBits);
	}

}
