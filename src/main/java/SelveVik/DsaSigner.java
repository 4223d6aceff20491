package SelveVik;

import java.math.BigInteger;

public class DsaSigner extends AbstractResource
{
	private static final BigInteger TWO = BigInteger.valueOf(2);
	private static final BigInteger TWO_POW_160 = TWO.pow(160);
	private int state = 0;
	private DigestCodec random = new SHA1Digest();
	private BigInteger modulus = null;
	private BigInteger subgroupOrder = null;
	private BigInteger generator = null;
	private BigInteger publicKey = null;
	private BigInteger privateKey = null;
	private BigInteger reserved = null;
	private int signatureFormat = 0;
	// 0: r and s concatenated
	// 1: der

	public DsaSigner()
	{
		// Allowed key sizes run from 512 to 4096 bits in 64-bit steps.
		KeySizeRange range = new KeySizeRange(512, 4096, 64);
		this.keyLimits = new KeySizeRange[]
			{
			range
		};
		keySize = 1024;
	}

	public void setSignatureFormat(int value)
	{
		this.signatureFormat = value;
	}

	public byte[] signHash(byte rgbHash[]) throws ProtocolException
	{
		if (rgbHash == null)
			throw new NullParameterException("rgbHash");

		// Make sure that DSA is set up.
		if (generator == null)
			throw new ProtocolException("DSA parameters not set.");

		// Make sure that we have a private key.
		if (privateKey == null)
			throw new ProtocolException("Cannot sign without a private key.");

		// Integer division counts only whole bytes: a 160-bit q gives 20, and k, r and s must all
		// be exactly that long.
		int qbytes = (subgroupOrder.bitLength()) / 8;
		// Retries until k lies in 1..q-1 and both r and s fill qbytes; shorter values are redrawn,
		// not padded.
		while (true)
		{
			// Step 1: Generate a random integer less than q.
			byte k[] = RandomBytes.generate(qbytes);
			BigInteger kint = new BigInteger(1, k);

			// k cannot be zero or >= q.
			if (kint.equals(BigInteger.ZERO) || (kint.compareTo(subgroupOrder) >= 0))
				continue;

			byte rgbSignature[] = null;

			// Step 2: r = (g^k mod p) mod q, s = k^-1 (H(m) + x r) mod q.
			BigInteger msg = hashToInteger(rgbHash);
			BigInteger r = generator.modPow(kint, modulus).mod(subgroupOrder);
			// A hash longer than q is truncated to its leftmost q bits before use as the integer.
			BigInteger s = (kint.modInverse(subgroupOrder)).multiply(msg.add(privateKey.multiply(r))).mod(subgroupOrder);

			byte rgR[] = RandomBytes.toBytes(r);
			byte rgS[] = RandomBytes.toBytes(s);
			if ((rgR.length != qbytes) || (rgS.length != qbytes))
				continue;

			// Format 0 gives 2*qbytes bytes, e.g. 40 for a 160-bit q.
			if (signatureFormat == 0)
			{
				// R and S are simply concatenated.
				rgbSignature = new byte[rgR.length + rgS.length];
				System.arraycopy(rgR, 0, rgbSignature, 0, rgR.length);
				System.arraycopy(rgS, 0, rgbSignature, rgR.length, rgS.length);
			}
			else if (signatureFormat == 1)
			{
				// DER-encoded.
				rgbSignature = EcKeyParams.toDerSignature(RandomBytes.concat(rgR, rgS));
			}
			else
			{
				throw new ProtocolException("Unknown signature format");
			}

			return rgbSignature;
		}
	}

	public void setParameters(DsaKeyData parameters) throws ProtocolException
	{
		BigInteger q = null;
		BigInteger p = null;

		// A parameter whose low 32 bits are zero is rejected, and at least one key is required.
		if ((parameters.p == null)
			|| ((p = new BigInteger(1, parameters.p)).intValue() == 0)
			|| (parameters.q == null)
			|| ((q = new BigInteger(1, parameters.q)).intValue() == 0)
			|| (parameters.g == null)
			|| ((parameters.y == null) && (parameters.x == null)))
			throw new ProtocolException("Specified DSA parameters are invalid.");

		// Key size follows the bit length of p, e.g. 1024 for a 1024-bit modulus.
		keySize = p.bitLength();
		modulus = p;
		subgroupOrder = q;
		generator = new BigInteger(1, parameters.g);

		if (parameters.y != null)
			publicKey = new BigInteger(1, parameters.y);

		if (parameters.x != null)
			privateKey = new BigInteger(1, parameters.x);
	}

	public byte[] sign(byte rgbHash[], String hashAlgorithm) throws ProtocolException
	{
		if (rgbHash == null)
			throw new NullParameterException("rgbHash");

		// Both names and OIDs are accepted; the hash bytes themselves are not checked against the
		// algorithm.
		if ((hashAlgorithm == null)
			|| !(hashAlgorithm.equals("SHA1")
				|| hashAlgorithm.equals("1.3.14.3.2.26")
				|| hashAlgorithm.equals("SHA256")
				|| hashAlgorithm.equals("2.16.840.1.101.3.4.2.1")
				|| hashAlgorithm.equals("SHA384")
				|| hashAlgorithm.equals("2.16.840.1.101.3.4.2.2")
				|| hashAlgorithm.equals("SHA512")
				|| hashAlgorithm.equals("2.16.840.1.101.3.4.2.3")
				|| hashAlgorithm.equals("SHA224")
				|| hashAlgorithm.equals("2.16.840.1.101.3.4.2.4")
				|| hashAlgorithm.equals("RIPEMD160")))
			throw new ProtocolException("DSA signatures require SHA1, SHA256, SHA384, SHA512, SHA224, or RIPEMD160.");

		return this.signHash(rgbHash);
	}

	public boolean verify(byte rgbHash[], String hashAlgorithm, byte rgbSignature[]) throws ProtocolException
	{
		if (rgbHash == null)
			throw new NullParameterException("rgbHash");

		if ((hashAlgorithm == null)
			|| !((hashAlgorithm.equals("SHA1"))
				|| hashAlgorithm.equals("1.3.14.3.2.26")
				|| hashAlgorithm.equals("SHA256")
				|| hashAlgorithm.equals("2.16.840.1.101.3.4.2.1")
				|| hashAlgorithm.equals("SHA384")
				|| hashAlgorithm.equals("2.16.840.1.101.3.4.2.2")
				|| hashAlgorithm.equals("SHA512")
				|| hashAlgorithm.equals("2.16.840.1.101.3.4.2.3")
				|| hashAlgorithm.equals("SHA224")
				|| hashAlgorithm.equals("2.16.840.1.101.3.4.2.4")
				|| hashAlgorithm.equals("RIPEMD160")))
			throw new ProtocolException("DSA signatures require SHA1, SHA256, SHA384, SHA512, SHA224, or RIPEMD160.");

		return this.verifyRaw(rgbHash, rgbSignature);
	}

	public boolean verifyRaw(byte rgbHash[], byte rgbSignature[]) throws ProtocolException
	{
		if (rgbHash == null)
			throw new NullParameterException("rgbHash");
		if (rgbSignature == null)
			throw new NullParameterException("rgbSignature");

		// Make sure that DSA is set up.
		if (generator == null)
			throw new ProtocolException("DSA parameters not set.");

		// A signature shorter than the hash cannot hold both halves in the raw format.
		if (rgbSignature.length < rgbHash.length)
			return false;

		byte rgR[] = null;
		byte rgS[] = null;

		// The DER branch reads single-byte lengths only, so long-form lengths are not supported.
		if (isDerSignature(rgbSignature))
		{
			int c = 1;
			int bl = 0;

			// Length of the wrapping sequence.
			bl = rgbSignature[c++];

			// r
			c++;
			int rlen = rgbSignature[c++] & 0xFF;
			if (rlen > rgbSignature.length - c)
				return false;
			rgR = new byte[rlen];
			System.arraycopy(rgbSignature, c, rgR, 0, rgR.length);
			c += rgR.length;

			// s
			c++;
			if (c >= rgbSignature.length)
				return false;
			int slen = rgbSignature[c++] & 0xFF;
			if ((slen <= 0) || (slen > rgbSignature.length - c))
				return false;
			rgS = new byte[slen];
			System.arraycopy(rgbSignature, c, rgS, 0, rgS.length);

			// The sequence length must match both integers and their headers.
			if (bl != (rgS.length + rgR.length + 4))
				return false;
		}
		else
		{
			// In the raw format r and s each take half of the signature, e.g. a
			// 40-byte signature splits 20/20.
			int half = rgbSignature.length / 2;
			rgR = new byte[half];
			System.arraycopy(rgbSignature, 0, rgR, 0, half);
			rgS = new byte[rgbSignature.length - half];
			if (rgS.length <= 0)
				return false;
			System.arraycopy(rgbSignature, half, rgS, 0, rgbSignature.length - half);
		}

		boolean validSignature = false;
		BigInteger msg = hashToInteger(rgbHash);
		BigInteger r = new BigInteger(1, rgR);
		BigInteger s = new BigInteger(1, rgS);

		// Make sure that 0 < r < q.
		if (!(BigInteger.ZERO.compareTo(r) < 0 && subgroupOrder.compareTo(r) > 0))
			return false;

		// Make sure that 0 < s < q.
		if (!(BigInteger.ZERO.compareTo(s) < 0 && subgroupOrder.compareTo(s) > 0))
			return false;

		// Compute w= s^-1 mod q
		// Compute u1= (H(m)w) mod q
		// Compute u2= rw mod q
		BigInteger w = (s.modInverse(subgroupOrder));
		BigInteger u1 = (msg.multiply(w)).mod(subgroupOrder);
		BigInteger u2 = (r.multiply(w)).mod(subgroupOrder);

		// Compute v= (g ^u1 * y ^u2 mod p)mod q
		BigInteger v = (generator.modPow(u1, modulus)).multiply(publicKey.modPow(u2, modulus)).mod(modulus).mod(subgroupOrder);

		// If v = r, then it is a valid signature.
		validSignature = v.equals(r);
		return validSignature;
	}

	public void reset()
	{
		state = 0;
		random = new SHA1Digest();
		modulus = null;
		subgroupOrder = null;
		generator = null;
		publicKey = null;
		privateKey = null;
		reserved = null;
	}

	/**
	 * Takes the leftmost bits of the hash, as many as q has.
	 */
	private BigInteger hashToInteger(byte rgbHash[])
	{
		BigInteger msg = new BigInteger(1, rgbHash);
		int excess = rgbHash.length * 8 - subgroupOrder.bitLength();
		if (excess > 0)
			msg = msg.shiftRight(excess);
		return msg;
	}

	/**
	 * Checks the outline SEQUENCE { INTEGER, INTEGER }, at least 6 bytes, with each length inside
	 * the data.
	 */
	private static boolean isDerSignature(byte data[])
	{
		if (data == null || data.length < 6)
			return false;

		int offset = 0;

		// Sequence.
		if (data[offset++] != 0x30)
			return false;

		// Length of sequence.
		int length = data[offset] & 0xFF;
		if (offset + length > data.length)
			return false;
		offset++;

		// First integer.
		if (data[offset++] != 0x02)
			return false;

		// Skip the length byte and body of the first integer.
		length = data[offset] & 0xFF;
		offset += length + 1;

		if (offset >= data.length)
			return false;

		// Second integer.
		if (data[offset++] != 0x02)
			return false;

		// Length of second integer.
		length = data[offset] & 0xFF;

		if (offset + length >= data.length)
			return false;

		return true;
	}

}
