/*
 * Maps algorithm names to asymmetric, hash, keyed hash, random and symmetric algorithm objects,
 * throwing ProtocolException with the unsupported name when no branch accepts it.
 */
package SelveVik;

class JavaCryptoProvider extends DefaultCryptoProvider
{

	public JavaCryptoProvider()
	{
	}

	@Override
	public String getName()
	{
		return "Acme Java Platform Crypto Provider";
	}

	@Override
	public SymmetricCipherSpec createAsymmetric(String s)
		throws ProtocolException
	{
		// The name is matched as given, so case matters here, unlike the other factories; ecdh and
		// ecdsa are accepted even when absent from the listed asymmetric algorithms.
		if(listAsymmetricAlgorithms().contains(s) || s.equals("ecdh") || s.equals("ecdsa"))
			return new AsymmetricCryptoSigner(s, null);
		else
			throw new ProtocolException("Could not create asymmetric algorithm: \"" + s + "\" not supported.");
	}

	@Override
	public DigestCodec createHash(String s)
		throws ProtocolException
	{
		String s1 = s.toLowerCase();
		if(getHashNames().contains(s1))
		{
			// Rewrites short SHA-2 names into the hyphenated form; for example, SHA256 lowercases
			// to sha256 and becomes sha-256, while other listed names pass through lowercased.
			if("sha224".equals(s1))
				s1 = "sha-224";
			else
			if("sha256".equals(s1))
				s1 = "sha-256";
			else
			if("sha384".equals(s1))
				s1 = "sha-384";
			else
			if("sha512".equals(s1))
				s1 = "sha-512";
			return new DigestHash(s1, null);
		} else
		{
			throw new ProtocolException("Could not create hash algorithm: \"" + s + "\" not supported.");
		}
	}

	@Override
	public KeyedDigest createKeyedHash(String s)
		throws ProtocolException
	{
		String s1 = s.toLowerCase();
		if(getKeyedHashNames().contains(s1))
			return new HmacDigest(s1, null);
		else
			throw new ProtocolException("Could not create keyed hash algorithm: \"" + s + "\" not supported.");
	}

	@Override
	public RandomByteGenerator createRandom(String s)
		throws ProtocolException
	{
		if(s.toLowerCase().equals("rng"))
			return new SecureRandomFiller();
		else
			throw new ProtocolException("Could not create random number generator: \"" + s + "\" not supported.");
	}

	@Override
	public SymmetricAlgorithm createSymmetric(String s)
		throws ProtocolException
	{
		String s1 = s.toLowerCase();
		// Both GCM spellings are checked before the list and keep their lowercased form. The list
		// is then searched with the name as given, while the object gets the lowercased one.
		if(s1.equals("aes-gcm") || s1.equals("aesgcm"))
			return new AeadCipher(s1, null);
		else
		if(getSymmetricNames().contains(s))
			return new SymmetricCipherFactory(s1, null);
		else
			throw new ProtocolException("Could not create symmetric algorithm: \"" + s + "\" not supported.");
	}
}
