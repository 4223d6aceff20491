/*
 * Wraps a JCA MessageDigest for DigestCodec, taking the algorithm and an optional provider name.
 * The constructor sets count from the digest length, then reset builds the MessageDigest. The
 * no-argument constructor leaves everything unset for clone to fill.
 */
package SelveVik;

import java.security.MessageDigest;

class DigestHash extends DigestCodec
{
	
	
	// Member variables
	
	private String algorithmName;
	private String providerName = "";
	private MessageDigest digest = null;
	
	
	// Constructors
	
	public DigestHash()
	{
	}
	
	public DigestHash(String algorithmName, String providerName)
																throws ProtocolException
	{
		// An empty provider name keeps the default "", so any installed provider may serve.
		if (!StringUtil.isEmpty(providerName))
			this.providerName = providerName;
		// Get the digest length.
		count = RandomBytes.digestLength(algorithmName);
		// Store the algorithm name in upper case.
		this.algorithmName = algorithmName.toUpperCase();
		// Reset the digest.
		reset();
	}
	
	
	// Methods
	
	public void reset() throws ProtocolException
	{
		try
		{
			// reset makes a fresh instance, whereas resetDigest only clears the current one.
			if (providerName.length() == 0)
				digest = MessageDigest.getInstance(algorithmName);
			else
				digest = MessageDigest.getInstance(algorithmName, providerName);
		}
		catch (Exception ex)
		{
			throw new ProtocolException(ex.getMessage());
		}
	}
	
	protected void update(byte[] buffer, int offset, int length)
																throws ProtocolException
	{
		try
		{
			digest.update(buffer, offset, length);
		}
		catch (Exception ex)
		{
			throw new ProtocolException(ex.getMessage());
		}
	}
	
	protected byte[] finish() throws ProtocolException
	{
		// MessageDigest.digest also resets the digest for the next message.
		return digest.digest();
	}
	
	public void resetDigest() throws ProtocolException
	{
		digest.reset();
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		DigestHash copy = new DigestHash();
		copy.algorithmName = algorithmName;
		copy.providerName = providerName;
		// Get the digest length.
		copy.count = RandomBytes.digestLength(copy.algorithmName);
		// Clone the digest.
		copy.digest = (MessageDigest)digest.clone();
		return copy;
	}

}
