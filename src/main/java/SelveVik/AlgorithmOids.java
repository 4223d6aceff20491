/*
 * Translates algorithm object identifiers into hash, encryption and signature names and into
 * cipher key sizes, and translates hash names back into identifiers. oidToHashName throws
 * ProviderException 508 on an unknown identifier, and oidToHashNameOrEmpty wraps it to return an
 * empty string instead. The encryption and signature lookups never fail on unknown input but fall
 * back to the PKCS1 v1.5 names. oidToKeySize signals an unknown identifier with -1.
 */
package SelveVik;

class AlgorithmOids
{
	/**
	 * Catches any Exception, so a null oid (NullPointerException from equals) gives "" just as an
	 * unknown identifier does.
	 */
	public static String oidToHashNameOrEmpty(String oid)
	{
		try
		{
			return oidToHashName(oid);
		}
		catch(Exception ex)
		{
			/* use empty string instead */
			return "";
		}		
	}

	/**
	 * Comparison is exact and case-sensitive, and several identifiers share one name: both
	 * "1.3.14.3.2.26" and "1.2.840.113549.1.1.5" give "sha1". A null oid throws
	 * NullPointerException.
	 */
	public static String oidToHashName(String oid)
	{
		if (oid.equals("1.2.840.113549.2.5"))
			return "md5";
		if (oid.equals("1.3.14.3.2.26") ||
			oid.equals("1.2.840.113549.1.1.5"))
			return "sha1";
		if (oid.equals("2.16.840.1.101.3.4.2.1") ||
			oid.equals("1.2.840.113549.1.1.11") ||
			oid.equals("2.16.840.1.101.3.4.3.2"))
			return "sha256";
		if (oid.equals("2.16.840.1.101.3.4.2.2") ||
			oid.equals("1.2.840.113549.1.1.12"))
			return "sha384";
		if (oid.equals("2.16.840.1.101.3.4.2.3") ||
			oid.equals("1.2.840.113549.1.1.13"))
			return "sha512";
		if (oid.equals("2.16.840.1.101.3.4.2.4") ||
			oid.equals("1.2.840.113549.1.1.14"))
			return "sha224";
		/* not implemented algorithm */
		throw new ProviderException(508,"Unknown hash oid:"+oid);
	}

	/**
	 * Matches case-insensitively and accepts hyphenated forms, so "SHA-256" and "sha256" both give
	 * "2.16.840.1.101.3.4.2.1". It returns only the first identifier of each group, so
	 * "1.2.840.113549.1.1.11" maps to "sha256" and back to "2.16.840.1.101.3.4.2.1", not to
	 * itself.
	 */
	public static String hashNameToOid(String hashName)
	{
		if (hashName.equalsIgnoreCase("md5"))
			return "1.2.840.113549.2.5";
		
		if (hashName.equalsIgnoreCase("sha1") ||
			hashName.equalsIgnoreCase("sha-1"))
			return "1.3.14.3.2.26";
		
		if (hashName.equalsIgnoreCase("sha256") ||
			hashName.equalsIgnoreCase("sha-256"))
			return "2.16.840.1.101.3.4.2.1";
		
		if (hashName.equalsIgnoreCase("sha384") ||
			hashName.equalsIgnoreCase("sha-384"))
			return "2.16.840.1.101.3.4.2.2";
		
		if (hashName.equalsIgnoreCase("sha512") ||
			hashName.equalsIgnoreCase("sha-512"))
			return "2.16.840.1.101.3.4.2.3";
		
		if (hashName.equalsIgnoreCase("sha224") ||
			hashName.equalsIgnoreCase("sha-224"))
			return "2.16.840.1.101.3.4.2.4";

		throw new ProviderException(508,"Unknown hash oid:"+hashName);
	}

	/**
	 * Only one identifier selects OAEP; every other string, including unknown ones, yields the
	 * PKCS1 v1.5 name without an exception.
	 */
	public static String oidToEncryptionName(String oid)
	{
		if(oid.equals("1.2.840.113549.1.1.7"))
			return ("RSAES-OAEP");
		
		return ("RSAES-PKCS1-v1_5");
	}

	/**
	 * Only one identifier selects PSS; any other string falls back to the PKCS1 v1.5 signature
	 * name.
	 */
	public static String oidToSignatureName(String oid)
	{
		if(oid.equals("1.2.840.113549.1.1.10"))
			return ("RSASSA-PSS");
		
		return ("RSASSA-PKCS1-v1_5");
	}

	/**
	 * Returns the key size in bits; unlisted identifiers give -1, which callers must check before
	 * using the value as a size.
	 */
	public static int oidToKeySize(String oid)
	{
		/* RC2-CBC */
		if (oid.equals("1.2.840.113549.3.2"))
			return (128);
		/* DES-EDE3-CBC */
		if (oid.equals("1.2.840.113549.3.7"))
			return (192);
		/* DES-CBC */
		if (oid.equals("1.3.14.3.2.7"))
			return (64);
		/* RC4 */
		if (oid.equals("1.2.840.113549.3.4"))
			return (128);
		/* AES-128-CBC */
		if (oid.equals("2.16.840.1.101.3.4.1.2"))
			return (128);
		/* AES-192-CBC */
		if (oid.equals("2.16.840.1.101.3.4.1.22"))
			return (192);
		/* AES-256-CBC */
		if (oid.equals("2.16.840.1.101.3.4.1.42"))
			return (256);
		
		return (-1);
	}
}
