package SelveVik;

import java.math.BigInteger;

/**
 * The bcrypt hash of OpenBSD's bcrypt_pbkdf (used by OpenSSH private keys): an expensive Blowfish
 * key schedule over the password and salt hashes, then 64 encryptions of the text
 * "OxychromaticBlowfishSwatDynamite". Blowfish's initial P-array and S-boxes are the fractional
 * hexadecimal digits of pi, computed once here.
 */
class CipherCore
{
	private static final int[] PI_WORDS = piWords(18 + 4 * 256);

	// Fractional hex digits of pi as 32-bit words, from Machin's formula
	// pi = 16 atan(1/5) - 4 atan(1/239) in fixed point.
	private static int[] piWords(int count)
	{
		int bits = count * 32 + 64;
		BigInteger one = BigInteger.ONE.shiftLeft(bits);
		BigInteger pi = atanInverse(5, one).shiftLeft(4).subtract(atanInverse(239, one).shiftLeft(2));
		BigInteger fraction = pi.subtract(BigInteger.valueOf(3).shiftLeft(bits)).shiftRight(64);
		int[] words = new int[count];
		for (int i = 0; i < count; i++)
			words[i] = fraction.shiftRight((count - 1 - i) * 32).intValue();
		return words;
	}

	private static BigInteger atanInverse(int x, BigInteger one)
	{
		BigInteger x2 = BigInteger.valueOf((long) x * x);
		BigInteger term = one.divide(BigInteger.valueOf(x));
		BigInteger sum = term;
		for (int n = 1; term.signum() != 0; n++)
		{
			term = term.divide(x2);
			BigInteger t = term.divide(BigInteger.valueOf(2L * n + 1));
			sum = (n % 2 == 1) ? sum.subtract(t) : sum.add(t);
		}
		return sum;
	}

	private final int[] p = new int[18];
	private final int[] s = new int[4 * 256];

	private CipherCore()
	{
		System.arraycopy(PI_WORDS, 0, p, 0, 18);
		System.arraycopy(PI_WORDS, 18, s, 0, 4 * 256);
	}

	private int f(int x)
	{
		return ((s[x >>> 24] + s[256 | ((x >>> 16) & 0xff)]) ^ s[512 | ((x >>> 8) & 0xff)]) + s[768 | (x & 0xff)];
	}

	// Encrypts the block lr[off], lr[off + 1] in place.
	private void encipher(int[] lr, int off)
	{
		int l = lr[off];
		int r = lr[off + 1];
		l ^= p[0];
		for (int i = 1; i <= 16; i += 2)
		{
			r ^= f(l) ^ p[i];
			l ^= f(r) ^ p[i + 1];
		}
		lr[off] = r ^ p[17];
		lr[off + 1] = l;
	}

	// Next big-endian word of data, wrapping around; pos[0] is the byte position.
	private static int streamWord(byte[] data, int[] pos)
	{
		int word = 0;
		for (int i = 0; i < 4; i++)
		{
			if (pos[0] >= data.length)
				pos[0] = 0;
			word = (word << 8) | (data[pos[0]++] & 0xff);
		}
		return word;
	}

	private void expand(byte[] data, byte[] key)
	{
		int[] pos = { 0 };
		for (int i = 0; i < 18; i++)
			p[i] ^= streamWord(key, pos);
		pos[0] = 0;
		int[] lr = { 0, 0 };
		for (int i = 0; i < 18; i += 2)
		{
			if (data != null)
			{
				lr[0] ^= streamWord(data, pos);
				lr[1] ^= streamWord(data, pos);
			}
			encipher(lr, 0);
			p[i] = lr[0];
			p[i + 1] = lr[1];
		}
		for (int i = 0; i < 4 * 256; i += 2)
		{
			if (data != null)
			{
				lr[0] ^= streamWord(data, pos);
				lr[1] ^= streamWord(data, pos);
			}
			encipher(lr, 0);
			s[i] = lr[0];
			s[i + 1] = lr[1];
		}
	}

	/** bcrypt_hash(pass, salt): writes the 32-byte result to out. */
	public static void hashInto(byte[] pass, byte[] salt, byte[] out)
	{
		CipherCore state = new CipherCore();
		state.expand(salt, pass);
		for (int i = 0; i < 64; i++)
		{
			state.expand(null, salt);
			state.expand(null, pass);
		}
		byte[] text = "OxychromaticBlowfishSwatDynamite".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
		int[] cdata = new int[8];
		int[] pos = { 0 };
		for (int i = 0; i < 8; i++)
			cdata[i] = streamWord(text, pos);
		for (int i = 0; i < 64; i++)
			for (int j = 0; j < 8; j += 2)
				state.encipher(cdata, j);
		for (int i = 0; i < 8 && 4 * i < out.length; i++)
		{
			out[4 * i + 3] = (byte) (cdata[i] >>> 24);
			out[4 * i + 2] = (byte) (cdata[i] >>> 16);
			out[4 * i + 1] = (byte) (cdata[i] >>> 8);
			out[4 * i] = (byte) cdata[i];
		}
	}
}
