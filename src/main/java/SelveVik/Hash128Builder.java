/*
 * Computes a 128-bit hash of text in the style of MurmurHash3 x64_128. putString feeds the string
 * through a UTF-8 encoder, which calls write, and write absorbs each byte run into h1, h2 and the
 * running length. digest flushes the encoder, finalizes the state and returns the hash as text.
 * hash32 and hash32Bytes are a separate 32-bit hash that does not touch this state.
 */
package SelveVik;

public class Hash128Builder implements ByteSink {
	private long h1, h2;
	private int length;

	private CharsetEncodingWriter encoder;
	private byte tail[] = new byte[8];

	public Hash128Builder() {
		encoder = new CharsetEncodingWriter("utf-8", this);
		h1 = 0xe17a1465L;
		h2 = 0xe17a1465L;
	}

	public void putString(String string) throws Exception {
		encoder.write(string);
	}

	public void absorb(byte[] ain, int offset, int len) {
		long h1 = this.h1;
		long h2 = this.h2;
		final long C1 = 0x87c37b91114253d5L;
		final long C2 = 0x4cf5ad432745937fL;
		long k1 = 0L;
		long k2 = 0L;

		// Example: len 20 gives lenLong 16, so one 16-byte block is mixed and the switch then
		// takes case 4 for the last four bytes.
		final int lenLong = len & 0xfffffff0;
		final int endLong = offset + lenLong;

		// rotations use an unsigned right shift
		for (int i = offset; i < endLong; i += 16) {
			k1 = readLongLE(ain, i);
			k2 = readLongLE(ain, i + 8);

			k1 *= C1;
			k1 = (k1 << 31) | (k1 >>> 33);
			k1 *= C2;
			h1 ^= k1;
			h1 = (h1 << 27) | (h1 >>> 37);
			h1 += h2;
			h1 = h1 * 5 + 0x52dce729;

			k2 *= C2;
			k2 = (k2 << 33) | (k2 >>> 31);
			k2 *= C1;
			h2 ^= k2;
			h2 = (h2 << 31) | (h2 >>> 33);
			h2 += h1;
			h2 = h2 * 5 + 0x38495ab5;

		}

		// Each call mixes its own leftover bytes straight into h1 and h2. The result therefore
		// depends on how the encoder splits the bytes across write calls, not only on the bytes
		// themselves.
		k1 = 0;
		k2 = 0;

		// The cases fall through on purpose: case 9 and above finish k2 and then go on to fill k1
		// from the first eight tail bytes.
		switch (len & (15)) {
		case 15:
			k2 ^= ((long) ain[endLong + 14] & 0xff) << 48;
		case 14:
			k2 ^= ((long) ain[endLong + 13] & 0xff) << 40;
		case 13:
			k2 ^= ((long) ain[endLong + 12] & 0xff) << 32;
		case 12:
			k2 ^= ((long) ain[endLong + 11] & 0xff) << 24;
		case 11:
			k2 ^= ((long) ain[endLong + 10] & 0xff) << 16;
		case 10:
			k2 ^= ((long) ain[endLong + 9] & 0xff) << 8;
		case 9:
			k2 ^= ((long) ain[endLong + 8] & 0xff);
			k2 *= C2;
			k2 = (k2 << 33) | (k2 >>> 31);
			k2 *= C1;
			h2 ^= k2;

		case 8:
			// The top byte needs no mask, because shifting left by 56 drops the sign-extended
			// bits.
			k1 ^= (long) ain[endLong + 7] << 56;
		case 7:
			k1 ^= ((long) ain[endLong + 6] & 0xff) << 48;
		case 6:
			k1 ^= ((long) ain[endLong + 5] & 0xff) << 40;
		case 5:
			k1 ^= ((long) ain[endLong + 4] & 0xff) << 32;
		case 4:
			k1 ^= ((long) ain[endLong + 3] & 0xff) << 24;
		case 3:
			k1 ^= ((long) ain[endLong + 2] & 0xff) << 16;
		case 2:
			k1 ^= ((long) ain[endLong + 1] & 0xff) << 8;
		case 1:
			k1 ^= ((long) ain[endLong] & 0xff);
			k1 *= C1;
			k1 = (k1 << 31) | (k1 >>> 33);
			k1 *= C2;
			h1 ^= k1;
		}

		this.h1 = h1;
		this.h2 = h2;
		this.length += len;
	}

	/**
	 * digest changes h1 and h2 in place, so a second call with no new input returns a different
	 * value.
	 */
	public String digest() throws Exception {
		encoder.flushAndReset();

		h1 ^= length;
		h2 ^= length;

		h1 += h2;
		h2 += h1;

		h1 = mix64(h1);
		h2 = mix64(h2);

		h1 += h2;
		h2 += h1;

		// The two signed longs are joined in decimal with no separator, e.g. h1 = -5 and h2 = 12
		// give -512.
		return "" + h1 + h2;
	}

	private static long mix64(long k) {
		k ^= k >>> 33;
		k *= 0xff51afd7ed558ccdL;
		k ^= k >>> 33;
		k *= 0xc4ceb9fe1a85ec53L;
		k ^= k >>> 33;
		return k;
	}

	/**
	 * Reads eight bytes little-endian starting at offset; offset + 7 must be inside buf.
	 */
	public static final long readLongLE(byte[] buf, int offset) {

		return ((long) buf[offset + 7] << 56) | // no 0xff needed here
				((buf[offset + 6] & 0xFFL) << 48) | ((buf[offset + 5] & 0xFFL) << 40)
				| ((buf[offset + 4] & 0xFFL) << 32) | ((buf[offset + 3] & 0xFFL) << 24)
				| ((buf[offset + 2] & 0xFFL) << 16) | ((buf[offset + 1] & 0xFFL) << 8) | (buf[offset] & 0xFFL);
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws Exception {
		absorb(buffer, offset, length);
	}

	public int hash32(String string, int seed) {
		// getBytes uses the platform default charset, so these bytes can differ from the UTF-8
		// bytes that putString hashes.
		byte[] ba = string.getBytes();

		return hash32Bytes(ba, 0, ba.length, seed);
	}

	public static int hash32Bytes(byte in[], int offset, int len, int seed) {
		final int C1 = 0xcc9e2d51;
		final int C2 = 0x1b873593;

		int h1 = seed;
		int k1 = 0;

		int shift = len & 0xfffffffc;
		final int endLong = offset + shift;

		for (int i = offset; i < endLong; i += 4) {
			k1 = (in[i] & 0xff) | ((in[i + 1] & 0xff) << 8) | ((in[i + 2] & 0xff) << 16) | (in[i + 3] << 24);

			k1 *= C1;
			k1 = (k1 << 15) | (k1 >>> 17);
			k1 *= C2;
			h1 ^= k1;
			h1 = (h1 << 13) | (h1 >>> 19);
			h1 = h1 * 5 + 0xe6546b64;

		}

		k1 = 0;

		switch (len & (3)) {
		case 3:
			// Plain assignment is enough here because k1 was just zeroed; the later cases OR into
			// it.
			k1 = (in[endLong + 2] & 0xff) << 16;
		case 2:
			k1 |= (in[endLong + 1] & 0xff) << 8;
		case 1:
			k1 |= (in[endLong] & 0xff);
			k1 *= C1;
			k1 = (k1 << 15) | (k1 >>> 17);
			k1 *= C2;
			h1 ^= k1;
		}

		h1 ^= len;

		// MurmurHash3.fmix32 hash
		h1 ^= h1 >>> 16;
		h1 *= 0x85ebca6b;
		h1 ^= h1 >>> 13;
		h1 *= 0xc2b2ae35;
		h1 ^= h1 >>> 16;

		return h1;
	}
}
