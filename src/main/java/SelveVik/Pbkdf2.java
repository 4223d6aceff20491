package SelveVik;

/**
 * PBKDF2 key derivation with a configurable MAC; key length is set in bits.
 */
public class Pbkdf2
{
	
	
	// Statics
	
	private static byte[] emptyBytes = new byte[0];
	
	
	// Private variables
	
	private String macAlgorithm = "HMACSHA1";
	private byte[] salt = new byte[0];
	private byte[] inputKey = new byte[0];
	private int iterations;
	private int keyLength;
    private byte[] derivedKey;
	
	
	// Properties
	
	public String getMacAlgorithm()
	{
		return macAlgorithm;
	}

	public void setMacAlgorithm(String macAlgorithm)
	{
		this.macAlgorithm = macAlgorithm;
	}
	
	public byte[] getSalt()
	{
		return salt;
	}

	public void setSalt(byte[] salt)
	{
		this.salt = salt;
	}
	
	public byte[] getInputKey()
	{
		return inputKey;
	}
	
	public void setInputKey(byte[] inputKey)
	{
		this.inputKey = inputKey;
	}
	
	public int getIterations()
	{
		return iterations;
	}

	public void setIterations(int iterations)
	{
		this.iterations = iterations;
	}
	
	public int getKeyLength()
	{
		return keyLength;
	}
	
	public void setKeyLength(int keyLength)
	{
		this.keyLength = keyLength;
	}
	
	
	// Methods

	public byte[] deriveKey() throws ProtocolException
	{
		// Generate the PBKDF2 code with the specified values.
		return pbkdf2(RandomBytes.createMac(getMacAlgorithm()), getSalt(),
													getInputKey(),
													getIterations(),
													getKeyLength());
	}
	
	/**
	 * keyBits is divided by 8, so a bit count that is not a multiple of 8 is truncated to whole
	 * bytes.
	 */
	public byte[] pbkdf2(KeyedDigest mac, byte[] passwd, byte[] salt,
										int iterations, int keyBits)
																throws ProtocolException
    {
		// Get the keylength in bytes.
		int keyBytes = keyBits / 8;
		// Get the mac length in bytes.
		int macBytes = RandomBytes.digestLength(mac) / 8;
		// Create an empty key.
        derivedKey = new byte[keyBytes];
        // See if we won't overflow.
        if (keyBytes > (Math.pow(2, 32) - 1) * macBytes)
            // Throw an exception.
            throw new ProviderException(200, "derived key too long");
        // Check the password.
        passwd = ((passwd != null) ? passwd : emptyBytes);
        // Check the salt.
        salt = ((salt != null) ? salt : emptyBytes);
        // Determine the block count.
        int blocks = blockCount(keyBytes, macBytes);
        // Create an empty T buffer.
        byte[] t = new byte[blocks * macBytes];
        // Set the current offset to zero;
        int current = 0;
        // Process all the blocks.
        for (int i = 0; i < blocks; i++)
	    {
            // Calculate T(i).
            fBlock(mac, passwd, salt, iterations, i, t, current);
            // Increment the pointer.
            current += macBytes;
	    }
        // Copy the bytes.
        HashtableUtil.copyBytes(t, 0, derivedKey, 0, keyBytes);
        return derivedKey;
    }
	
	/**
	 * Computes one T(i) block at offset and writes macBytes bytes there.
	 */
	private static void fBlock(KeyedDigest mac, byte[] passwd, byte[] salt, int iterations, int i, byte[] t, int offset) throws ProtocolException
	{
		// Increment the index. We start at 1.
		i++;
		byte[] U_r;
		// Create the data buffer.
        byte[] data = new byte[salt.length + 4];
        // Append the salt.
        HashtableUtil.copyBytes(salt, 0, data, 0, salt.length);
        // Append the index data.
        data[salt.length + 0] = (byte)((i & (~((1 << 23) - 1))) >> 24);
        data[salt.length + 1] = (byte)((i & (((1 << 8) - 1) << 16)) >> 16);
        data[salt.length + 2] = (byte)((i & (((1 << 16) - 1) << 8)) >> 8);
        data[salt.length + 3] = (byte)(i & ((1 << 8) - 1));
        // Create a result buffer.
        byte[] result = new byte[RandomBytes.digestLength(mac)/8];
        // for every iteration
        for (int j = 0; j < iterations; j++)
        {
            // Reset the MAC.
            mac.reset();
            // Initialise the MAC with the passwd.
            RandomBytes.initKey(mac, passwd);
    		// Now call U_j using our buffer.
            mac.update(data, 0, data.length);
            // Get the U_j bytes.
            U_r = RandomBytes.finish(mac);
			// XOR the bytes with the U_(j-1).
			xorInto(result, U_r);
            // Now overwrite the data with the result.
            data = U_r;
        }
        // Append the result bytes to the output buffer.
        HashtableUtil.copyBytes(result, 0, t, offset, result.length);
	}
	
	// XOR the bytes in the arrays.
    private static void xorInto(byte[] first, byte[] second)
    {
        // Iterate through the bytes.
        for (int i = 0; i < first.length; i++)
            // Perform an XOR of the two bytes.
            first[i] ^= second[i];
    }
    
    // Get the appropriate block count.
    private int blockCount(int keyBytes, int macBytes)
    {
        // Get the block count (round up).
        return (keyBytes / macBytes) + ((keyBytes % macBytes) > 0 ? 1 : 0);
    }
	
}
