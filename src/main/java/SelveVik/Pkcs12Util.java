/*
 * Provides static helpers for PKCS#12 and X.509 certificate handling: decrypting
 * password-protected PKCS#12 content, computing its HMAC-SHA1 integrity value, wrapping
 * certificates in cert bags, and parsing certificates through the JCA CertificateFactory. It also
 * normalizes and compares distinguished names by tokenizing them, mapping aliases, sorting the
 * attribute pairs and rejoining them, so that equivalent names written in different orders compare
 * equal. For TLS-style checks, a certificate's signature algorithm name is tested against a
 * comma-separated "hash-signature" allow list, and a server name is matched against the subject CN
 * or the DNS/IP subject alternative names. Decryption failures raise ProtocolException with a
 * numeric code, while the check methods return 0 or a nonzero code and put the message in
 * error[0].
 */
package SelveVik;
import static SelveVik.CertUtil.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

public class Pkcs12Util {
	/**
	 * Single-bit masks for one byte, highest bit first, so index 0 is 0x80 and index 7 is 0x01.
	 */
	public static final int[] KEY_USAGE_BITS = new int[]
	{
		128, 64, 32, 16, 8, 4, 2, 1
	};

	/**
	 * Names follow X.509 KeyUsage bit order; the ninth entry, Decipher Only, is bit 8 and so lies
	 * outside the single byte that KEY_USAGE_BITS covers.
	 */
	public static final String[] KEY_USAGE_NAMES = new String[]
	{
		"Digital Signature", "Non-Repudiation", "Key Encipherment", "Data Encipherment",
		"Key Agreement", "Certificate Signing", "CRL Signing", "Encipher Only", "Decipher Only"
	};
	
	public static int counter = 0;

	private static Object lock = new Object();
	private static ParsedFileCache CACHE = new ParsedFileCache();

	/**
	 * The key length in bits is chosen from the PKCS#12 PBE algorithm OID, and the cipher family
	 * is chosen from the same OID. The key and an 8-byte IV are then derived from password and
	 * salt with SHA-1 and the given iteration count. For example, the 3-key triple DES OID gives
	 * keySize 192, which yields a 24-byte key. An OID outside the six known ones still runs key
	 * derivation with the 40-bit default but returns EMPTY_BYTES.
	 */
	private static byte[] pkcs12Decrypt(byte[] data, String algorithm, byte[] salt, int iterations, String password)
	{
		int keySize = 40;
		if (algorithm.equals("1.2.840.113549.1.12.1.1"))
		{
			// 128-bit RC4
			keySize = 128;
		}
		else if (algorithm.equals("1.2.840.113549.1.12.1.2"))
		{
			// 40-bit RC4
			keySize = 40;
		}
		else if (algorithm.equals("1.2.840.113549.1.12.1.3"))
		{	
			// 3-key triple DES
			keySize = 192;
		}
		else if (algorithm.equals("1.2.840.113549.1.12.1.4"))
		{
			// 2-key triple DES
			keySize = 128;
		}
		else if (algorithm.equals("1.2.840.113549.1.12.1.5"))
		{
			// 128-bit RC2 CBC
			keySize = 128;
		}
		else if (algorithm.equals("1.2.840.113549.1.12.1.6"))
		{
			// 40-bit RC2 CBC
			keySize = 40;
		}

		PbeKeyDeriver kd = new PbeKeyDeriver();
		kd.setSalt(salt);
		kd.setAlgorithm("SHA1");
		kd.setPassword(password);

		try
		{
			// The size is converted from bits to bytes, so 128 gives 16 bytes and 40 gives 5
			// bytes.
			byte[] key = kd.deriveKey(iterations, keySize / 8);
			// Eight bytes matches the 64-bit block size of DES and RC2.
			byte[] iv = kd.deriveIv(iterations, 8);
			CipherEngine engine = new CipherEngine();

			String cipherName = "";
			if (algorithm.equals("1.2.840.113549.1.12.1.1") || algorithm.equals("1.2.840.113549.1.12.1.2"))
			{
				// 40 or 128-bit RC4
				cipherName = "rc4";
			}
			else if (algorithm.equals("1.2.840.113549.1.12.1.3") || algorithm.equals("1.2.840.113549.1.12.1.4"))
			{
				// 2-key or 3-key triple DES
				cipherName = "tripledes";
			}
			else if (algorithm.equals("1.2.840.113549.1.12.1.5") || algorithm.equals("1.2.840.113549.1.12.1.6"))
			{
				// 128-bit or 40-bit RC2 CBC
				cipherName = "rc2";
			}
			else
			{
				// Not supported, so return blank
				return EnvironmentConstants.EMPTY_BYTES;
			}

			engine.initSymmetric(cipherName, key, iv, false, 1, 2);
			return engine.symDecrypt(data, 0, data.length, true);
		}
		catch (ProtocolException pe)
		{
			throw new ProtocolException(271, pe.getMessage());
		}
		catch (Exception ex)
		{
			throw new ProtocolException(271, "Cannot open certificate store: The specified password is not correct.");
		}
	}

	/**
	 * A DER INTEGER whose first byte has its high bit set would read as negative, so a zero byte
	 * is prepended; for example {0x80,0x01} becomes {0x00,0x80,0x01}. The input must be non-empty,
	 * and it is returned as the same array when no change is needed.
	 */
	static byte[] withLeadingZero(byte[] bytes)
	{
		// Prepend a zero byte when the high bit is set
		if ((bytes[0] & 0xff) >= 128)
		{
			// Java zero-fills new arrays, so index 0 is already the needed 0x00.
			byte[] newData = new byte[bytes.length + 1];
			System.arraycopy(bytes, 0, newData, 1, bytes.length);
			return newData;
		}
		else
		{
			return bytes;
		}
	}

	/**
	 * Wraps the certificate bytes in a PKCS#12 certBag of type x509Certificate, places that inside
	 * a SafeBag, and appends it to safes. Passing null for bagAttributes leaves the bag without
	 * attributes.
	 */
	static void addCertificateBag(SafeContentsArray safes, CompositeDecoder bagAttributes, ByteArrayWriter certificate)
	{
		CertBag certBag = new CertBag();
		certBag.certId.oid = "1.2.840.113549.1.9.22.1";
		certBag.certValue.delegate = certificate;

		Pkcs12ContentDecoder safe = new Pkcs12ContentDecoder();
		safe.bagId.oid = "1.2.840.113549.1.12.10.1.3";
		safe.bagValue.delegate = certBag;

		if (bagAttributes != null)
		{
			safe.bagAttributes.add(bagAttributes);
		}

		safes.add(safe);
	}

	/**
	 * Computes the PKCS#12 MAC by deriving a 20-byte key, the SHA-1 output size, from password and
	 * salt, with the iteration count fixed at 1. Any failure becomes code 222 with a
	 * wrong-password message.
	 */
	static byte[] hmacSha1(byte[] data, byte[] salt, String password)
	{
		PbeKeyDeriver kd = new PbeKeyDeriver();
		kd.setSalt(salt);
		kd.setAlgorithm("SHA1");
		kd.setPassword(password);

		try
		{
			return CipherEngine.hmac("HMACSHA1", kd.deriveMac(1, 20), data);
		}
		catch (Exception ex)
		{
			throw new ProtocolException(222, "The specified password is not correct.");
		}
	}

	/**
	 * Reads the next DN token after skipping leading whitespace. A token is one of three things: a
	 * lone "=" or ",", a double-quoted string kept with its quotes, or the run of text up to the
	 * next unescaped "," or "=". For CN="a,b",O=x the calls return CN, =, "a,b", ",", O and so on.
	 * The method returns null when the buffer is empty or a quote is never closed.
	 */
	private static String readDnToken(TextBuffer tb)
	{
		String token = "";

		tb.trimLeft();

		if (tb.length() == 0)
		{
			return null;
		}

		// See if token begins with an = or , character (those tokens appear on their own)
		if (tb.charAt(0) == '=' || tb.charAt(0) == ',')
		{
			token = "" + tb.charAt(0);
			tb.consume(1);
			return token;
		}

		// See if token begins with a ". If so, look for an ending double-quote
		if (tb.charAt(0) == '"')
		{
			for (int i = 1; i < tb.length(); i++)
			{
				if (tb.charAt(i) == '\\')
				{
					// Skipping the escaped character stops \" from ending the quoted token; the
					// backslash itself stays in the token.
					i++;
				}
				else if (tb.charAt(i) == '"')
				{
					// Found end quote
					token = tb.getText().substring(0, i + 1);
					tb.consume(i + 1);
					return token;
				}
			}

			// No ending quote found
			return null;
		}

		// Look for terminator character. Either , or =
		for (int i = 0; i < tb.length(); i++)
		{
			if (tb.charAt(i) == '\\')
			{
				i++; // Skip next
			}
			else if (tb.charAt(i) == ',' || tb.charAt(i) == '=')
			{
				token = tb.getText().substring(0, i);
				tb.consume(i);
				return token;
			}
		}

		// With no terminator left, the rest of the text is the final token, and clearing the
		// buffer ends the caller's loop.
		token = tb.getText();
		tb.clear();
		return token;
	}

	/**
	 * Builds a canonical form of a DN. Names are upper-cased and their aliases and OIDs mapped,
	 * #hex values are decoded, and pairs are sorted by name and then value before being joined
	 * with "," and no spaces. Values keep their case. For example, "O=Acme, cn=Bob" becomes
	 * "CN=Bob,O=Acme". Any syntax the loop rejects, and any exception, returns the input
	 * unchanged.
	 */
	public static String normalizeDn(String dn)
	{
		String result = "";

		try
		{
			Vector names = new Vector();
			Vector values = new Vector();
			TextBuffer TextBuffer = new TextBuffer();
			TextBuffer.setText(dn);

			while (TextBuffer.length() > 0)
			{
				String name = readDnToken(TextBuffer);
				String op = readDnToken(TextBuffer);

				// A name that is not followed by "=" means the text is not in name=value form, so
				// the original string is returned.
				if (op == null || !op.equals("="))
				{
					return dn;
				}

				String value = readDnToken(TextBuffer);

				// Normalize OIDs
				if (name.toUpperCase().startsWith("OID.") && isNumericOid(name.substring(4)))
				{
					name = name.substring(4);
				}

				if (isNumericOid(name) && Asn1Object.oidNames.containsKey(name))
				{
					name = Asn1Object.getOidName(name);
				}

				// A value token of "," (as in OU=,O=us) has already consumed the separator, so the
				// loop moves straight on to the next name. A null value means the text ended after
				// "=".
				if (value == null || value.equals(","))
				{
					// The value was not specified, so assume a blank. A special case such as the following:
					// CN=skywalker,OU,O=us
					names.add(name.toUpperCase());
					values.add("");
					continue;
				}

				names.add(name.toUpperCase());
				values.add(value);

				String comma = readDnToken(TextBuffer);

				if (comma == null && TextBuffer.length() == 0)
				{
					// No more data left
					break;
				}

				// Anything other than a comma after a value, as in CN=a=b, makes the DN
				// unparseable.
				if (!comma.equals(","))
				{
					return dn;
				}
			}

			// Replace some attribute names with their standard short forms
			for (int i = 0; i < names.size(); i++)
			{
				if (((String)names.get(i)).equals("S"))
				{
					names.setElementAt("ST", i);
				}

				if (((String)names.get(i)).equals("EMAIL"))
				{
					names.setElementAt("E", i);
				}

				if (((String)names.get(i)).equals("EMAILADDRESS"))
				{
					names.setElementAt("E", i);
				}

				if (((String)names.get(i)).equals("TITLE"))
				{
					names.setElementAt("T", i);
				}

				// A value starting with "#" carries hex-encoded BER data; it is decoded with the
				// tag check off and converted to its string form.
				if (((String)values.get(i)).startsWith("#"))
				{
					// The value is hex-encoded ASN.1 data; decode it to its string form
					String hexBytes = StringUtil.substring((String)values.get(i), 1);
					Asn1Object asn1Object = new Asn1Object();
					asn1Object.setCheckTag(false);
					asn1Object.decodeFully(StringUtil.hexToBytes(hexBytes));
					values.setElementAt(CertFormatUtil.decodeAsn1String(asn1Object), i);
				}
			}

			// Sort alphabetically
			for (int x = 0; x < names.size(); x++)
			{
				for (int y = names.size() - 1; y > x; y--)
				{
					String a = (String)names.get(y - 1);
					String b = (String)names.get(y);
					String c = (String)values.get(y - 1);
					String d = (String)values.get(y);

					if (a.compareTo(b) > 0 || (a.compareTo(b) == 0 && c.compareTo(d) > 0))
					{
						names.setElementAt(b, y - 1);
						values.setElementAt(d, y - 1);
						names.setElementAt(a, y);
						values.setElementAt(c, y);
					}
				}
			}

			for (int i = 0; i < names.size(); i++)
			{
				if (result.length() > 0)
				{
					result += ",";
				}

				result += names.get(i) + "=" + values.get(i);
			}
		}
		catch (Exception ex)
		{
			result = dn;
		}

		return result;
	}

	/**
	 * A raw substring test comes first; only on a miss are both sides normalized. Matching stays
	 * textual, so "CN=Bob" is found inside "CN=Bobby,O=x".
	 */
	public static boolean dnContains(String subset, String s)
	{
		if (s.indexOf(subset) >= 0)
		{
			return true;
		}

		subset = normalizeDn(subset);
		s = normalizeDn(s);
		return (s.indexOf(subset) >= 0);
	}

	/**
	 * An exact match short-circuits, so "cn=Bob,o=Acme" and "O=Acme, CN=Bob" are equal only
	 * through normalizeDn.
	 */
	public static boolean dnEquals(String s1, String s2)
	{
		if (s1.equals(s2))
		{
			return true;
		}

		return normalizeDn(s1).equals(normalizeDn(s2));
	}

	/**
	 * Returns 0 when the certificate's signature algorithm is allowed, or 280 with a message in
	 * error[0]. error must therefore have at least one slot. The strings tested are the names
	 * oidToSignatureAlgorithm returns, and both sha1RSA and RSA_SHA1RSA count as sha1 with rsa. A
	 * name outside this chain, such as EdDSA or RSASSA_PSS, is reported as unrecognized whenever a
	 * list is given.
	 */
	public static int checkSignatureAlgorithm(String algoList, CertificateEntry certificate, String[] error)
	{
		if (StringUtil.isNullOrEmpty(algoList))
		{
			// No string, so allow all algorithms
			return 0;
		}

		boolean ok;
		String algo = certificate.getSignatureAlgorithmOid().trim();

		if (algo.equalsIgnoreCase("sha1RSA")) ok = isSuiteSupported(algoList, "sha1", "rsa");
		else if (algo.equalsIgnoreCase("DATA_STRUCTURE")) ok = isSuiteSupported(algoList, "sha1", "dsa");
		else if (algo.equalsIgnoreCase("dsa-with-sha256")) ok = isSuiteSupported(algoList, "sha256", "dsa");
		else if (algo.equalsIgnoreCase("RSA_MD5")) ok = isSuiteSupported(algoList, "md5", "rsa");
		else if (algo.equalsIgnoreCase("RSA_MD5RSA")) ok = isSuiteSupported(algoList, "md5", "rsa");
		else if (algo.equalsIgnoreCase("RSA_SHA1RSA")) ok = isSuiteSupported(algoList, "sha1", "rsa");
		else if (algo.equalsIgnoreCase("RSA_SHA256RSA")) ok = isSuiteSupported(algoList, "sha256", "rsa");
		else if (algo.equalsIgnoreCase("RSA_SHA384RSA")) ok = isSuiteSupported(algoList, "sha384", "rsa");
		else if (algo.equalsIgnoreCase("RSA_SHA512RSA")) ok = isSuiteSupported(algoList, "sha512", "rsa");
		else if (algo.equalsIgnoreCase("RSA_SHA224RSA")) ok = isSuiteSupported(algoList, "sha224", "rsa");
		else if (algo.equalsIgnoreCase("ECDSA_SHA1")) ok = isSuiteSupported(algoList, "sha1", "ecdsa");
		else if (algo.equalsIgnoreCase("ECDSA_SHA224")) ok = isSuiteSupported(algoList, "sha224", "ecdsa");
		else if (algo.equalsIgnoreCase("ECDSA_SHA256")) ok = isSuiteSupported(algoList, "sha256", "ecdsa");
		else if (algo.equalsIgnoreCase("ECDSA_SHA384")) ok = isSuiteSupported(algoList, "sha384", "ecdsa");
		else if (algo.equalsIgnoreCase("ECDSA_SHA512")) ok = isSuiteSupported(algoList, "sha512", "ecdsa");
		else
		{
			error[0] = "Unrecognized server certificate signature algorithm (" + algo + ").";
			return 280;
		}

		if (!ok)
		{
			error[0] = "Unsupported certificate signature algorithm (" + algo + "). Supported signature algorithms: " + algoList;
			return 280;
		}

		return 0;
	}

	public static int checkServerName(String serverName, CertificateEntry certificate, String[] error)
	{
		// An empty server name disables the check entirely.
		if (StringUtil.isNullOrEmpty(serverName))
		{
			// No server name to match against
			return 0;
		}

		if (!matchesCommonName(certificate.getSubjectName(), serverName) &&
			!matchesSubjectAltName(certificate.getSubjectAltNameText(), serverName))
		{
			// Unlike checkSignatureAlgorithm, this check accepts a null error array.
			if (error != null)
			{
				error[0] = "Server name does not match server certificate";
			}

			return 275;
		}

		return 0;
	}

	/**
	 * Entries have the form "hash-signature" and are separated by commas; entries without exactly
	 * two parts are ignored. The hash and the signature are matched independently, so they may
	 * come from different entries. For example, "sha256-ecdsa,sha1-rsa" accepts sha256 with rsa,
	 * because hashOk is set by the first entry and sigOk by the second. "all" on either side
	 * matches anything.
	 */
	private static boolean isSuiteSupported(String algorithmList, String hash, String signature)
	{
		String[] algos = StringUtil.split(algorithmList, ",", true, true);
		boolean hashOk = false;
		boolean sigOk = false;

		for (int i = 0; i < algos.length; i++)
		{
			String[] parts = StringUtil.split(algos[i], "-", true, true);
			if (parts.length != 2)
			{
				continue;
			}

			String h = parts[0].trim().toLowerCase();
			String s = parts[1].trim().toLowerCase();

			if (!hashOk)
			{
				// Each branch requires h to be a listed hash name and also equal to the requested
				// one, so an unlisted name such as "sha3" matches only through "all".
				if (h.equals("none") && h.equals(hash))
				{
					hashOk = true;        
				}
				else if (h.equals("md5") && h.equals(hash))
				{
					hashOk = true;
				}
				else if (h.equals("sha1") && h.equals(hash))
				{
					hashOk = true;
				}
				else if (h.equals("sha224") && h.equals(hash))
				{
					hashOk = true;
				}
				else if (h.equals("sha256") && h.equals(hash))
				{
					hashOk = true;
				}
				else if (h.equals("sha384") && h.equals(hash))
				{
					hashOk = true;
				}
				else if (h.equals("sha512") && h.equals(hash))
				{
					hashOk = true;
				}
				else if (h.equals("all"))
				{
					hashOk = true;
				}
			}

			if (!sigOk)
			{
				if (s.equals("anonymous") && s.equals(signature))
				{
					sigOk = true;
				}
				else if (s.equals("rsa") && s.equals(signature))
				{
					sigOk = true;
				}
				else if (s.equals("dsa") && s.equals(signature))
				{
					sigOk = true;
				}
				else if (s.equals("ecdsa") && s.equals(signature))
				{
					sigOk = true;
				}
				else if (s.equals("all"))
				{
					sigOk = true;
				}
			}

			if (hashOk && sigOk)
			{
				// We're finished. No need to continue
				break;
			}
		}

		return (hashOk && sigOk);
	}

	private static boolean oidMatches(String oid, String template)
	{
		String[] parts1 = oid.split("\\.");
		String[] parts2 = template.split("\\.");

		if (parts1.length != parts2.length)
		{
			return false;
		}

		for (int i = 0; i < parts2.length; i++)
		{
			if (parts2[i].contains("*") && i != 0)
			{
				// A match-all wildcard should only be allowed at the first part of the host name
				return false;
			}

			if (!WildcardMatcher.matchesIgnoreCase(parts1[i], parts2[i], true))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Only the first CN found in the subject decides the result; later CN entries are never
	 * consulted.
	 */
	private static boolean matchesCommonName(String dn, String name)
	{
		Vector vector = splitDn(dn);

		for (int i = 0; i < vector.size(); i++)
		{
			String section = ((String)vector.get(i)).toLowerCase();

			if (section.startsWith("cn="))
			{
				return oidMatches(name, section.substring(3));
			}
		}

		return false;
	}

	/**
	 * The SAN text is split at commas like a DN, and only entries prefixed "dns:" or "ip:"
	 * (checked after lower-casing) are compared with the name.
	 */
	private static boolean matchesSubjectAltName(String sans, String name)
	{
		if (StringUtil.isNullOrEmpty(sans) || StringUtil.isNullOrEmpty(name))
		{
			return false;
		}

		Vector vector = splitDn(sans);

		for (int i = 0; i < vector.size(); i++)
		{
			String section = ((String)vector.get(i)).toLowerCase();

			if (section.startsWith("dns:") && oidMatches(name, section.substring(4)))
			{
				// Found a match!
				return true;
			}

			if (section.startsWith("ip:") && oidMatches(name, section.substring(3)))
			{
				// Found a match!
				return true;
			}
		}

		return false;
	}

	/**
	 * A backslash followed by one of these characters escapes it literally; any other character
	 * starts a two-hex-digit escape in splitDn.
	 */
	private static boolean isSpecialDnChar(char ch)
	{
		return (ch == ',' || ch == '=' || ch == '+' || ch == '<' || ch == '>' || ch == '#' || ch == ':' || ch == ';' || ch == '\\' || ch == '"');
	}

	/**
	 * Splits a DN at commas that are neither quoted nor escaped. Quotes are removed, escapes are
	 * resolved and each part is trimmed, so CN=Smith\, John,O=x gives "CN=Smith, John" and "O=x".
	 * CN=a\2Cb gives "CN=a,b". Empty middle parts are kept, but an empty final part is dropped.
	 */
	private static Vector splitDn(String dn)
	{
		String current = "";
		Vector vector = new Vector();
		boolean escape = false;
		boolean quote = false;
		String octet = "";

		for (int i = 0; i < dn.length(); i++)
		{
			char ch = dn.charAt(i);

			if (quote)
			{
				if (escape)
				{
					// Escaped char. Hex octets (\ followed by two hex digits) are not decoded inside quotes
					current = current + ch;
					escape = false;
				}
				else if (ch == '\\')
				{
					escape = true;
				}
				else if (ch == '"')
				{
					quote = false;
				}
				else
				{
					current = current + ch;
				}

				continue;
			}

			if (escape)
			{
				if (isSpecialDnChar(ch))
				{
					// Not a hex octet. Just append to the string
					current = current + ch;
					escape = false;
				}
				else
				{
					// There should be two hex digits coming
					if (octet.length() == 0)
					{
						octet += ch;
					}
					else
					{
						octet += ch;
						// Two hex digits are collected, so the escape \41 appends the single char
						// 'A'. Digits that are not hex make parseInt throw.
						current += (char)parseHex(octet);
						escape = false;
					}
				}

				continue;
			}

			// Not in an escape, so see if we need to switch to one
			if (ch == ',')
			{
				// Necessarily, escape and quote are false at this point
				vector.add(current.trim());
				current = "";
			}
			else if (ch == '\\')
			{
				escape = true;
				octet = "";
			}
			else if (ch == '"')
			{
				quote = true;
			}
			else
			{
				// Just another regular character
				current = current + ch;
			}
		}

		if (current.length() > 0)
		{
			vector.add(current.trim());
		}

		return vector;
	}

	private static int parseHex(String s)
	{
		return Integer.parseInt(s, 16);
	}

	public static boolean isNumericOid(String s)
	{
		// Assumes s is an OID only if it is a dot-delimited set of numbers, and nothing else.
		int len = 0;
		int segments = 0;

		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);

			if (ch >= '0' && ch <= '9')
			{
				len++;
			}
			else if (ch == '.')
			{
				if (len == 0)
				{
					// Numerical part cannot be blank
					return false;
				}

				len = 0;
				segments++;
			}
			else
			{
				// Illegal characters
				return false;
			}
		}

		// segments being 0 rejects input with no dot, and len being 0 rejects a trailing dot or an
		// empty string.
		if (segments <= 0 || len <= 0)
		{
			return false;
		}

		return true;
	}

	/**
	 * Null or empty input fails at once with code 280, and any CertificateFactory error is
	 * rethrown under the same code with its description appended.
	 */
	public static X509Certificate parseCertificate(byte[] x509)
	{
		if (x509 == null || x509.length == 0)
		{
			throw new ProtocolException(280, "The certificate could not be decoded: Certificate data is empty.");
		}

		InputStream is = new ByteArrayInputStream(x509);

		try
		{
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			X509Certificate certificate = (X509Certificate)certFactory.generateCertificate(is);
			return certificate;
		}
		catch (Exception ex)
		{
			String msg = "The certificate could not be decoded: " + ProtocolException.describe(ex);
			throw new ProtocolException(280, msg);
		}
		finally
		{
			try
			{
				if (is != null)
				{
					is.close();
				}
			}
			catch (IOException ex)
			{
			}
		}
	}

	public static String oidToSignatureAlgorithm(String oid)
	{
		if (oid.equals("1.3.14.3.2.29"))
		{
			return "sha1RSA";
		}
		else if (oid.equals("1.2.840.113549.1.1.5"))
		{
			return "RSA_SHA1RSA";
		}
		else if (oid.equals("1.2.840.10040.4.3"))
		{
			return "DATA_STRUCTURE";
		}
		else if (oid.equals("1.2.840.113549.1.1.4"))
		{
			return "RSA_MD5";
		}
		else if (oid.equals("1.2.840.10045.4.1"))
		{
			return "ECDSA_SHA1";
		}
		else if (oid.equals("1.2.840.10045.4.3.1"))
		{
			return "ECDSA_SHA224";
		}
		else if (oid.equals("1.2.840.10045.4.3.2"))
		{
			return "ECDSA_SHA256";
		}
		else if (oid.equals("1.2.840.10045.4.3.3"))
		{
			return "ECDSA_SHA384";
		}
		else if (oid.equals("1.2.840.10045.4.3.4"))
		{
			return "ECDSA_SHA512";
		}
		else if (oid.equals("1.3.101.112") || oid.equals("1.3.101.113"))
		{
			return "EdDSA";
		}
		else if (oid.equals("1.2.840.113549.1.1.10"))
		{
			return "RSASSA_PSS";
		}

		return oidToName(oid);
	}
}
