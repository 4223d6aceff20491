package SelveVik;

/**
 * Names and OIDs of the S/MIME content-encryption and digest algorithms: the cipher names
 * SmimeConfig.setCipher accepts (RC2CBC40/64/128, AESCBC128/192/256, AESGCM128/192/256, 3DES,
 * DES, RC4) and the digest names of AlgorithmOids. Text that is already an OID, or an unknown
 * name, is returned as given.
 */
class OidRegistry
{
	private static final String[][] CIPHERS = {
		{ "3DES", "1.2.840.113549.3.7" },
		{ "DES", "1.3.14.3.2.7" },
		{ "RC4", "1.2.840.113549.3.4" },
		{ "RC2CBC40", "1.2.840.113549.3.2" },
		{ "RC2CBC64", "1.2.840.113549.3.2" },
		{ "RC2CBC128", "1.2.840.113549.3.2" },
		{ "RC2", "1.2.840.113549.3.2" },
		{ "AESCBC128", "2.16.840.1.101.3.4.1.2" },
		{ "AESCBC192", "2.16.840.1.101.3.4.1.22" },
		{ "AESCBC256", "2.16.840.1.101.3.4.1.42" },
		{ "AES", "2.16.840.1.101.3.4.1.2" },
		{ "AESGCM128", "2.16.840.1.101.3.4.1.6" },
		{ "AESGCM", "2.16.840.1.101.3.4.1.6" },
		{ "AESGCM192", "2.16.840.1.101.3.4.1.26" },
		{ "AESGCM256", "2.16.840.1.101.3.4.1.46" },
	};

	public static String oidForName(String name)
	{
		if (name == null)
			return null;
		for (String[] c : CIPHERS)
			if (c[0].equalsIgnoreCase(name))
				return c[1];
		try
		{
			return AlgorithmOids.hashNameToOid(name);
		}
		catch (ProviderException e)
		{
			return name;
		}
	}

	/**
	 * The base name of a cipher OID (AES and RC2 CBC without key length, which follows from the
	 * parameters), or the digest name; "" when the OID is not known.
	 */
	public static String nameForOid(String oid)
	{
		if (oid == null)
			return "";
		if (oid.equals("2.16.840.1.101.3.4.1.2") || oid.equals("2.16.840.1.101.3.4.1.22")
				|| oid.equals("2.16.840.1.101.3.4.1.42"))
			return "AES";
		if (oid.equals("1.2.840.113549.3.2"))
			return "RC2";
		for (String[] c : CIPHERS)
			if (c[1].equals(oid))
				return c[0];
		return AlgorithmOids.oidToHashNameOrEmpty(oid);
	}
}
