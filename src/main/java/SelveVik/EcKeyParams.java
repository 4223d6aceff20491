package SelveVik;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.EdECPublicKey;
import java.security.interfaces.XECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.NamedParameterSpec;

/**
 * An elliptic-curve key: the curve id, the public point as affine coordinates publicX and publicY
 * (prime curves) or the raw public key (Edwards and Montgomery curves, RFC 8032 / RFC 7748), and
 * the private key (the scalar d, unsigned big-endian, or the raw private key).
 *
 * The static part is the curve table: ids 0 P-256, 1 P-384, 2 P-521, 3 Ed25519, 4 Ed448,
 * 5 X25519, 6 X448, 7 secp160k1, 8 secp192k1, 9 secp224k1, 10 secp256k1, 14 brainpoolP256r1,
 * 16 brainpoolP384r1, 17 brainpoolP512r1 (the ids the key readers assign), with their OIDs,
 * names and sizes.
 */
class EcKeyParams
{
	private static final int[] IDS = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 14, 16, 17 };
	private static final String[] OIDS = { "1.2.840.10045.3.1.7", "1.3.132.0.34", "1.3.132.0.35", "1.3.101.112",
		"1.3.101.113", "1.3.101.110", "1.3.101.111", "1.3.132.0.9", "1.3.132.0.31", "1.3.132.0.32", "1.3.132.0.10",
		"1.3.36.3.3.2.8.1.1.7", "1.3.36.3.3.2.8.1.1.11", "1.3.36.3.3.2.8.1.1.13" };
	private static final String[] NAMES = { "secp256r1", "secp384r1", "secp521r1", "Ed25519", "Ed448", "X25519",
		"X448", "secp160k1", "secp192k1", "secp224k1", "secp256k1", "brainpoolP256r1", "brainpoolP384r1",
		"brainpoolP512r1" };
	// Other accepted spellings: NIST and JWK names, SSH identifiers (RFC 5656), OpenSSL aliases.
	private static final String[][] ALIASES = { { "P-256", "nistp256", "prime256v1" }, { "P-384", "nistp384" },
		{ "P-521", "nistp521" }, { "ed25519" }, { "ed448" }, { "curve25519", "x25519" }, { "curve448", "x448" }, {},
		{}, {}, {}, {}, {}, {} };
	// Bytes of one coordinate (prime curves) or of the raw key (Edwards, Montgomery).
	private static final int[] FIELD_BYTES = { 32, 48, 66, 32, 57, 32, 56, 20, 24, 28, 32, 32, 48, 64 };
	private static final int[] BITS = { 256, 384, 521, 255, 448, 255, 448, 160, 192, 224, 256, 256, 384, 512 };

	public int curve = -1;
	/** Explicit ECParameters as read from a key that names no curve; kept as given. */
	public byte[] encodedParams = null;
	public byte[] publicX = null;
	public byte[] publicY = null;
	/** The raw public key of an Edwards or Montgomery curve. */
	public byte[] publicKey = null;
	public byte[] privateKey = null;

	/** When set, setPublicKey rejects a prime-curve point that is not on the curve. */
	private boolean strictValidation = false;

	public EcKeyParams()
	{
	}

	/** A public key: the curve and the point in the form setPublicKey takes. */
	public EcKeyParams(int curveId, byte[] point)
	{
		curve = curveId;
		setPublicKey(point);
	}

	private static int indexOf(int curveId)
	{
		for (int i = 0; i < IDS.length; i++)
			if (IDS[i] == curveId)
				return i;
		return -1;
	}

	// ---- curve table ----

	/** The curve id for an OID, a curve name or an SSH identifier (any case); -1 when unknown. */
	public static int getCurveId(String name)
	{
		if (name == null)
			return -1;
		String n = name.trim();
		for (int i = 0; i < IDS.length; i++)
		{
			if (OIDS[i].equals(n) || NAMES[i].equalsIgnoreCase(n))
				return IDS[i];
			for (String alias : ALIASES[i])
				if (alias.equalsIgnoreCase(n))
					return IDS[i];
		}
		return -1;
	}

	public static int getCurveIdByOid(String oid)
	{
		return getCurveId(oid);
	}

	public static int oidToCurveId(String oid)
	{
		return getCurveId(oid);
	}

	/** The curve OID (for Edwards and Montgomery curves the algorithm OID of RFC 8410). */
	public static String getOid(int curveId)
	{
		int i = indexOf(curveId);
		return i < 0 ? "" : OIDS[i];
	}

	public static String curveOid(int curveId)
	{
		return getOid(curveId);
	}

	public static String curveIdToOid(int curveId)
	{
		return getOid(curveId);
	}

	public static String getName(int curveId)
	{
		int i = indexOf(curveId);
		return i < 0 ? "" : NAMES[i];
	}

	public static String getCurveName(int curveId)
	{
		return getName(curveId);
	}

	/** The SSH curve identifier (RFC 5656 6.1): nistp256/384/521, else the curve OID. */
	public static String getIdentifier(int curveId)
	{
		if (curveId >= 0 && curveId <= 2)
			return ALIASES[curveId][1];
		return getOid(curveId);
	}

	/** Bytes of one coordinate or of the raw key; 0 for an unknown curve. */
	public static int getFieldSize(int curveId)
	{
		int i = indexOf(curveId);
		return i < 0 ? 0 : FIELD_BYTES[i];
	}

	public static int fieldSize(int curveId)
	{
		return getFieldSize(curveId);
	}

	public static int getKeyLength(int curveId)
	{
		return getFieldSize(curveId);
	}

	/** The key size in bits. */
	public static int keySizeOfCurve(int curveId)
	{
		int i = indexOf(curveId);
		return i < 0 ? 0 : BITS[i];
	}

	public static boolean isEdwardsCurve(int curveId)
	{
		return curveId == 3 || curveId == 4;
	}

	public static boolean isMontgomeryCurve(int curveId)
	{
		return curveId == 5 || curveId == 6;
	}

	/** The key type of keys on this curve: 4 (EdDSA family) for Edwards and Montgomery, else 3. */
	public static int getKeyType(int curveId)
	{
		return (isEdwardsCurve(curveId) || isMontgomeryCurve(curveId)) ? 4 : 3;
	}

	/**
	 * An unsigned big-endian value at exactly length bytes: leading zeros (a sign byte) are
	 * dropped and shorter values are left-padded with zeros.
	 */
	public static byte[] padToLength(byte[] value, int length)
	{
		if (value == null)
			return null;
		int start = 0;
		while (start < value.length - 1 && value[start] == 0 && value.length - start > length)
			start++;
		int n = value.length - start;
		byte[] out = new byte[Math.max(length, n)];
		System.arraycopy(value, start, out, out.length - n, n);
		return out;
	}

	public static byte[] toFixedLength(byte[] value, int length)
	{
		return padToLength(value, length);
	}

	public static byte[] fitToLength(byte[] value, int length)
	{
		return padToLength(value, length);
	}

	public static byte[] leftPad(byte[] value, int length)
	{
		return padToLength(value, length);
	}

	public static byte[] padCoordinate(byte[] value, int length)
	{
		return padToLength(value, length);
	}

	/** A coordinate or scalar at the field size of the curve. */
	public static byte[] encodeCoordinate(byte[] value, int curveId)
	{
		return padToLength(value, getFieldSize(curveId));
	}

	/** A coordinate or scalar at the field size of the curve with this OID. */
	public static byte[] encode(byte[] value, String curveOid)
	{
		return encodeCoordinate(value, getCurveId(curveOid));
	}

	// ---- the key ----

	public int getCurve()
	{
		return curve;
	}

	public int getCurveId()
	{
		return curve;
	}

	public void setCurve(int curveId)
	{
		curve = curveId;
	}

	/** Takes a curve OID, name or SSH identifier. */
	public void setCurve(String name)
	{
		curve = getCurveId(name);
	}

	public void setCurveName(String name)
	{
		setCurve(name);
	}

	public void setCurveOid(String oid)
	{
		setCurve(oid);
	}

	public void setAlgorithmOid(String oid)
	{
		setCurve(oid);
	}

	public String getOid()
	{
		return getOid(curve);
	}

	public String getCurveOid()
	{
		return getOid(curve);
	}

	public int getFieldSize()
	{
		return getFieldSize(curve);
	}

	public int getFieldLength()
	{
		return getFieldSize(curve);
	}

	public int getKeyLength()
	{
		return getFieldSize(curve);
	}

	public int coordinateLength()
	{
		return getFieldSize(curve);
	}

	public boolean isEdwards()
	{
		return isEdwardsCurve(curve);
	}

	public boolean isMontgomery()
	{
		return isMontgomeryCurve(curve);
	}

	/** Alias of isEdwards (the PGP packet code's name). */
	public boolean isEdwardsCurve()
	{
		return isEdwards();
	}

	/** Alias of isMontgomery (the PGP packet code's name). */
	public boolean isMontgomeryCurve()
	{
		return isMontgomery();
	}

	public boolean isCurve25519()
	{
		return curve == 5;
	}

	public boolean isCurve448()
	{
		return curve == 6;
	}

	/** Edwards and Montgomery keys are kept as raw bytes rather than as a point. */
	public boolean isRaw()
	{
		return isEdwards() || isMontgomery();
	}

	public boolean usesRawPoint()
	{
		return isRaw();
	}

	public int getKeySize()
	{
		return keySizeOfCurve(curve);
	}

	public int getComponentLength()
	{
		return getFieldSize(curve);
	}

	/** Bytes of the public key: the raw key, or one SEC 1 uncompressed point. */
	public int getPointLength()
	{
		return isRaw() ? getFieldSize(curve) : 1 + 2 * getFieldSize(curve);
	}

	public void setStrictValidation(boolean value)
	{
		strictValidation = value;
	}

	public boolean isEdDsaCurve()
	{
		return isEdwards();
	}

	public boolean isXdhCurve()
	{
		return isMontgomery();
	}

	/** A prime curve, used for ECDSA and ECDH. */
	public boolean isEcdsaCurve()
	{
		return curve >= 0 && !isEdwards() && !isMontgomery();
	}

	public boolean isEcdhCurve()
	{
		return isEcdsaCurve();
	}

	private static boolean present(byte[] value)
	{
		return value != null && value.length > 0;
	}

	public boolean hasPublicKey()
	{
		if (isEdwards() || isMontgomery())
			return present(publicKey);
		return present(publicX) && present(publicY);
	}

	public boolean isPublicKeyIncluded()
	{
		return hasPublicKey();
	}

	public boolean hasPrivateKey()
	{
		return present(privateKey);
	}

	/**
	 * The public key as written in keys and certificates: for a prime curve the SEC 1 point
	 * 04 || X || Y, or 02/03 || X when compressed; else the raw public key.
	 */
	public byte[] encodePoint(boolean compressed)
	{
		if (isEdwards() || isMontgomery())
			return publicKey;
		int size = getFieldSize();
		byte[] x = padToLength(publicX, size);
		if (compressed)
		{
			byte[] out = new byte[1 + size];
			out[0] = (byte) (new BigInteger(1, publicY).testBit(0) ? 3 : 2);
			System.arraycopy(x, 0, out, 1, size);
			return out;
		}
		byte[] y = padToLength(publicY, size);
		byte[] out = new byte[1 + 2 * size];
		out[0] = 4;
		System.arraycopy(x, 0, out, 1, size);
		System.arraycopy(y, 0, out, 1 + size, size);
		return out;
	}

	public byte[] encodePoint()
	{
		return encodePoint(false);
	}

	public byte[] getPublicKeyBytes(boolean compressed)
	{
		return encodePoint(compressed);
	}

	public byte[] getEncodedPoint(boolean compressed)
	{
		return encodePoint(compressed);
	}

	public byte[] encodePublicKey(boolean compressed)
	{
		return encodePoint(compressed);
	}

	public void decodePoint(byte[] point)
	{
		setPublicKey(point);
	}

	public void setEncodedPoint(byte[] point)
	{
		setPublicKey(point);
	}

	/** Takes the public key in the form encodePoint gives; the curve must be set first. */
	public void setPublicKey(byte[] point)
	{
		if (isEdwards() || isMontgomery())
		{
			publicKey = point;
			return;
		}
		int size = getFieldSize();
		if (point == null || point.length == 0)
			throw new ProtocolException(280, "Error decoding key: empty EC point.");
		if (point[0] == 4 && point.length == 1 + 2 * size)
		{
			publicX = java.util.Arrays.copyOfRange(point, 1, 1 + size);
			publicY = java.util.Arrays.copyOfRange(point, 1 + size, point.length);
			if (strictValidation)
			{
				ECParameterSpec spec = EcKeyData.getCurveSpec(curve);
				BigInteger p = ((ECFieldFp) spec.getCurve().getField()).getP();
				BigInteger x = new BigInteger(1, publicX);
				BigInteger y = new BigInteger(1, publicY);
				BigInteger rhs = x.pow(3).add(spec.getCurve().getA().multiply(x)).add(spec.getCurve().getB()).mod(p);
				if (x.compareTo(p) >= 0 || y.compareTo(p) >= 0 || !y.pow(2).mod(p).equals(rhs))
					throw new ProtocolException(280, "Error decoding key: the EC point is not on the curve.");
			}
		}
		else if ((point[0] == 2 || point[0] == 3) && point.length == 1 + size)
		{
			ECParameterSpec spec = EcKeyData.getCurveSpec(curve);
			BigInteger p = ((ECFieldFp) spec.getCurve().getField()).getP();
			BigInteger x = new BigInteger(1, java.util.Arrays.copyOfRange(point, 1, point.length));
			BigInteger rhs = x.pow(3).add(spec.getCurve().getA().multiply(x)).add(spec.getCurve().getB()).mod(p);
			// The square root is taken as rhs^((p+1)/4), which holds for p = 3 (mod 4).
			if (!p.testBit(0) || !p.testBit(1))
				throw new ProtocolException(280, "Error decoding key: compressed points are not supported on this curve.");
			BigInteger y = rhs.modPow(p.add(BigInteger.ONE).shiftRight(2), p);
			if (!y.pow(2).mod(p).equals(rhs))
				throw new ProtocolException(280, "Error decoding key: invalid EC point.");
			if (y.testBit(0) != (point[0] == 3))
				y = p.subtract(y);
			publicX = padToLength(x.toByteArray(), size);
			publicY = padToLength(y.toByteArray(), size);
		}
		else
		{
			throw new ProtocolException(280, "Error decoding key: unsupported EC point encoding.");
		}
	}

	/** Computes the public key from the private key and the curve. */
	public void computePublicKey()
	{
		if (!hasPrivateKey())
			throw new ProtocolException(280, "Error decoding key: no private key to derive the public key from.");
		if (isEdwards() || isMontgomery())
		{
			publicKey = derivePublic(getName(curve), privateKey);
			return;
		}
		ECParameterSpec spec = EcKeyData.getCurveSpec(curve);
		BigInteger p = ((ECFieldFp) spec.getCurve().getField()).getP();
		BigInteger a = spec.getCurve().getA();
		BigInteger[] q = multiply(new BigInteger(1, privateKey),
				new BigInteger[] { spec.getGenerator().getAffineX(), spec.getGenerator().getAffineY() }, a, p);
		if (q == null)
			throw new ProtocolException(280, "Error decoding key: invalid EC private key.");
		int size = getFieldSize();
		publicX = padToLength(q[0].toByteArray(), size);
		publicY = padToLength(q[1].toByteArray(), size);
	}

	public void derivePublicKey()
	{
		computePublicKey();
	}

	public void derivePublicPoint()
	{
		computePublicKey();
	}

	// Affine double-and-add; null stands for the point at infinity.
	private static BigInteger[] multiply(BigInteger k, BigInteger[] point, BigInteger a, BigInteger p)
	{
		BigInteger[] result = null;
		for (int i = k.bitLength() - 1; i >= 0; i--)
		{
			result = add(result, result, a, p);
			if (k.testBit(i))
				result = add(result, point, a, p);
		}
		return result;
	}

	private static BigInteger[] add(BigInteger[] s, BigInteger[] t, BigInteger a, BigInteger p)
	{
		if (s == null)
			return t;
		if (t == null)
			return s;
		BigInteger slope;
		if (s[0].equals(t[0]))
		{
			if (s[1].add(t[1]).mod(p).signum() == 0)
				return null;
			slope = s[0].pow(2).multiply(BigInteger.valueOf(3)).add(a).multiply(s[1].shiftLeft(1).modInverse(p)).mod(p);
		}
		else
		{
			slope = t[1].subtract(s[1]).multiply(t[0].subtract(s[0]).modInverse(p)).mod(p);
		}
		BigInteger x = slope.pow(2).subtract(s[0]).subtract(t[0]).mod(p);
		BigInteger y = slope.multiply(s[0].subtract(x)).subtract(s[1]).mod(p);
		return new BigInteger[] { x, y };
	}

	/**
	 * The public key of an Ed25519, Ed448, X25519 or X448 private key: the platform generates the
	 * pair from a random source that yields exactly the private key bytes.
	 */
	private static byte[] derivePublic(String algorithm, final byte[] privateKey)
	{
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
			generator.initialize(new NamedParameterSpec(algorithm), new SecureRandom()
			{
				private static final long serialVersionUID = 1L;

				@Override
				public void nextBytes(byte[] bytes)
				{
					System.arraycopy(privateKey, 0, bytes, 0, Math.min(bytes.length, privateKey.length));
				}
			});
			java.security.PublicKey pub = generator.generateKeyPair().getPublic();
			byte[] encoded = pub.getEncoded();
			// SubjectPublicKeyInfo of RFC 8410: the raw key is the tail of the BIT STRING.
			int length = getFieldSize(getCurveId(algorithm));
			if (pub instanceof EdECPublicKey || pub instanceof XECPublicKey)
				return java.util.Arrays.copyOfRange(encoded, encoded.length - length, encoded.length);
			return encoded;
		}
		catch (Exception e)
		{
			throw new ProtocolException(280, "Error decoding key: " + e.getMessage());
		}
	}

	// ---- CNG key blobs (BCRYPT_ECCKEY_BLOB) ----
	// ULONG dwMagic, ULONG cbKey (both little-endian), then X, Y and for a private blob d, each
	// cbKey bytes big-endian. The magic is 'E' 'C', 'K' (ECDH) or 'S' (ECDSA), and '1'..'6' for
	// public/private P-256, P-384, P-521; other curves use the generic magics ECKP/ECKV (ECDH) and
	// ECDP/ECDV (ECDSA), which do not name the curve.

	/**
	 * The key as a CNG ECC key blob: the public blob, or the private one when priv is set; ecdh
	 * picks the ECDH magic (an Edwards key is given in its Montgomery form) over the ECDSA one.
	 */
	public byte[] export(boolean priv, boolean ecdh) throws ProtocolException
	{
		EcKeyParams key = this;
		if (ecdh && isEdwards())
		{
			try
			{
				key = curve == 3 ? toX25519() : toX448();
			}
			catch (Exception e)
			{
				throw new ProtocolException(e, 280, "Error encoding key: " + e.getMessage());
			}
		}
		if (!key.hasPublicKey() && key.hasPrivateKey())
			key.computePublicKey();
		if (!key.hasPublicKey())
			throw new ProtocolException(280, "Error encoding key: no public key.");
		if (priv && !key.hasPrivateKey())
			throw new ProtocolException(280, "Error encoding key: no private key.");

		// A Montgomery key serves key agreement only.
		boolean dh = ecdh || key.isMontgomery();
		int size = key.getFieldSize();
		int magic;
		if (key.curve >= 0 && key.curve <= 2)
			magic = 0x00004345 | ((dh ? 'K' : 'S') << 16) | (('1' + 2 * key.curve + (priv ? 1 : 0)) << 24);
		else if (dh)
			magic = priv ? 0x564B4345 : 0x504B4345;
		else
			magic = priv ? 0x56444345 : 0x50444345;

		byte[] out = new byte[8 + (priv ? 3 : 2) * size];
		for (int i = 0; i < 4; i++)
		{
			out[i] = (byte) (magic >>> (8 * i));
			out[4 + i] = (byte) (size >>> (8 * i));
		}
		if (key.isRaw())
		{
			// The raw key stands in X; Y stays zero.
			System.arraycopy(padToLength(key.publicKey, size), 0, out, 8, size);
		}
		else
		{
			System.arraycopy(padToLength(key.publicX, size), 0, out, 8, size);
			System.arraycopy(padToLength(key.publicY, size), 0, out, 8 + size, size);
		}
		if (priv)
			System.arraycopy(padToLength(key.privateKey, size), 0, out, 8 + 2 * size, size);
		return out;
	}

	/**
	 * Loads a CNG ECC key blob as export writes it. A generic blob names no curve: it is taken
	 * by its key size, as the Montgomery (ECDH) or Edwards (ECDSA) curve when Y is zero, else as
	 * the first prime curve of that size in the table that the point lies on.
	 */
	public void loadEncoded(byte[] blob) throws ProtocolException
	{
		if (blob == null || blob.length < 8)
			throw new ProtocolException(280, "Error decoding key: the key blob is too short.");
		int magic = 0;
		int size = 0;
		for (int i = 3; i >= 0; i--)
		{
			magic = (magic << 8) | (blob[i] & 0xFF);
			size = (size << 8) | (blob[4 + i] & 0xFF);
		}
		if ((magic & 0xFFFF) != 0x4345)
			throw new ProtocolException(280, "Error decoding key: unknown key blob magic.");
		int kind = (magic >>> 16) & 0xFF;
		int last = (magic >>> 24) & 0xFF;
		boolean ecdh;
		boolean priv;
		int curveId = -1;
		if ((kind == 'K' || kind == 'S') && last >= '1' && last <= '6')
		{
			ecdh = kind == 'K';
			priv = ((last - '1') & 1) == 1;
			curveId = (last - '1') / 2;
		}
		else if ((kind == 'K' || kind == 'D') && (last == 'P' || last == 'V'))
		{
			ecdh = kind == 'K';
			priv = last == 'V';
		}
		else
			throw new ProtocolException(280, "Error decoding key: unknown key blob magic.");
		if (size <= 0 || blob.length != 8 + (priv ? 3 : 2) * size)
			throw new ProtocolException(280, "Error decoding key: wrong key blob length.");

		byte[] x = java.util.Arrays.copyOfRange(blob, 8, 8 + size);
		byte[] y = java.util.Arrays.copyOfRange(blob, 8 + size, 8 + 2 * size);
		if (curveId < 0)
		{
			boolean raw = new BigInteger(1, y).signum() == 0;
			for (int i = 0; i < IDS.length && curveId < 0; i++)
			{
				if (FIELD_BYTES[i] != size)
					continue;
				if (raw ? (ecdh ? isMontgomeryCurve(IDS[i]) : isEdwardsCurve(IDS[i])) : isOnCurve(IDS[i], x, y))
					curveId = IDS[i];
			}
			if (curveId < 0)
				throw new ProtocolException(280, "Error decoding key: no curve with a key size of " + size + " bytes.");
		}
		else if (getFieldSize(curveId) != size)
			throw new ProtocolException(280, "Error decoding key: wrong key size for the curve.");

		curve = curveId;
		publicKey = null;
		publicX = null;
		publicY = null;
		privateKey = priv ? java.util.Arrays.copyOfRange(blob, 8 + 2 * size, 8 + 3 * size) : null;
		if (isRaw())
			publicKey = x;
		else
		{
			byte[] point = new byte[1 + 2 * size];
			point[0] = 4;
			System.arraycopy(x, 0, point, 1, size);
			System.arraycopy(y, 0, point, 1 + size, size);
			setPublicKey(point);
		}
	}

	// Whether (x, y) lies on this prime curve.
	private static boolean isOnCurve(int curveId, byte[] x, byte[] y)
	{
		if (isEdwardsCurve(curveId) || isMontgomeryCurve(curveId))
			return false;
		ECParameterSpec spec;
		try
		{
			spec = EcKeyData.getCurveSpec(curveId);
		}
		catch (ProviderException e)
		{
			return false;
		}
		if (spec == null)
			return false;
		BigInteger p = ((ECFieldFp) spec.getCurve().getField()).getP();
		BigInteger bx = new BigInteger(1, x);
		BigInteger by = new BigInteger(1, y);
		BigInteger rhs = bx.pow(3).add(spec.getCurve().getA().multiply(bx)).add(spec.getCurve().getB()).mod(p);
		return bx.compareTo(p) < 0 && by.compareTo(p) < 0 && by.pow(2).mod(p).equals(rhs);
	}

	/** Raw r || s (each at the given length) to the DER SEQUENCE { r INTEGER, s INTEGER }. */
	public static byte[] toDerSignature(byte[] raw)
	{
		int half = raw.length / 2;
		BerBuffer out = new BerBuffer();
		out.beginSequence();
		out.writeIntegerBytes(new BigInteger(1, java.util.Arrays.copyOfRange(raw, 0, half)).toByteArray());
		out.writeIntegerBytes(new BigInteger(1, java.util.Arrays.copyOfRange(raw, half, raw.length)).toByteArray());
		out.endSequence();
		return out.encode();
	}

	/** DER SEQUENCE { r, s } to raw r || s, each padded to the curve's field size. */
	public static byte[] toRawSignature(byte[] der, int curveId)
	{
		int length = getFieldSize(curveId);
		Asn1Parser seq = new Asn1Parser(der);
		seq.parseChildren();
		Asn1Parser body = seq.getChild(0);
		body.parseChildren();
		byte[] r = padToLength(body.getChild(0).getValue(), length);
		byte[] s = padToLength(body.getChild(1).getValue(), length);
		byte[] out = new byte[2 * length];
		System.arraycopy(r, 0, out, 0, length);
		System.arraycopy(s, 0, out, length, length);
		return out;
	}

	// ---- Edwards to Montgomery (RFC 7748 section 4.1 and 4.2) ----

	private static final BigInteger P25519 = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
	private static final BigInteger P448 = BigInteger.ONE.shiftLeft(448).subtract(BigInteger.ONE.shiftLeft(224)).subtract(BigInteger.ONE);

	/**
	 * The X25519 form of an Ed25519 key: the public u = (1 + y) / (1 - y), the private scalar the
	 * first half of SHA-512 of the seed (the scalar RFC 8032 signs with; X25519 clamps it).
	 */
	public EcKeyParams toX25519() throws Exception
	{
		EcKeyParams x = new EcKeyParams();
		x.curve = 5;
		if (publicKey != null)
		{
			BigInteger y = decodeLittleEndian(publicKey, 32, 255);
			BigInteger u = BigInteger.ONE.add(y).multiply(BigInteger.ONE.subtract(y).mod(P25519).modInverse(P25519)).mod(P25519);
			x.publicKey = encodeLittleEndian(u, 32);
		}
		if (privateKey != null)
			x.privateKey = java.util.Arrays.copyOf(java.security.MessageDigest.getInstance("SHA-512").digest(privateKey), 32);
		return x;
	}

	/**
	 * The X448 form of an Ed448 key: the public u = y^2 / x^2 = y^2 (d y^2 - 1) / (y^2 - 1) with
	 * d = -39081, the private scalar the first 56 bytes of SHAKE256(seed, 114) (RFC 8032).
	 */
	public EcKeyParams toX448() throws Exception
	{
		EcKeyParams x = new EcKeyParams();
		x.curve = 6;
		if (publicKey != null)
		{
			BigInteger y = decodeLittleEndian(publicKey, 56, 448);
			BigInteger y2 = y.multiply(y).mod(P448);
			BigInteger num = y2.multiply(BigInteger.valueOf(-39081).multiply(y2).subtract(BigInteger.ONE)).mod(P448);
			BigInteger den = y2.subtract(BigInteger.ONE).mod(P448);
			x.publicKey = encodeLittleEndian(num.multiply(den.modInverse(P448)).mod(P448), 56);
		}
		if (privateKey != null)
		{
			Shake256 digest = new Shake256();
			digest.setBitLength(912);
			x.privateKey = java.util.Arrays.copyOf(digest.transform(privateKey, 0, privateKey.length), 56);
		}
		return x;
	}

	// The y coordinate of an encoded Edwards point: little-endian, the sign bit of x (bit bits) cleared.
	private static BigInteger decodeLittleEndian(byte[] value, int length, int bits)
	{
		byte[] be = new byte[length];
		for (int i = 0; i < length && i < value.length; i++)
			be[length - 1 - i] = value[i];
		return new BigInteger(1, be).clearBit(bits);
	}

	private static byte[] encodeLittleEndian(BigInteger value, int length)
	{
		byte[] be = value.toByteArray();
		byte[] out = new byte[length];
		for (int i = 0; i < length && i < be.length; i++)
			out[i] = be[be.length - 1 - i];
		return out;
	}
}
