package SelveVik;

/**
 * Checks that a key holds the values its XML form needs before it is written: the RSA modulus and
 * public exponent, or the DSA domain parameters p, q and g with y or x.
 */
final class KeyValidator
{
	private KeyValidator()
	{
	}

	private static boolean present(byte[] value)
	{
		return value != null && value.length > 0;
	}

	public static void checkKey(RsaKeyData key) throws ProviderException
	{
		if (key == null || !present(key.modulus) || !present(key.publicExponent))
			throw new ProviderException(280, "Could not validate RSA key data.");
	}

	public static void checkKey(DsaKeyData key) throws ProviderException
	{
		if (key == null || !present(key.p) || !present(key.q) || !present(key.g))
			throw new ProviderException(280, "DSA key data is missing one or more parameters.");
		if (!present(key.y) && !present(key.x))
			throw new ProviderException(280, "DSA key data contained no public or private values.");
	}
}
