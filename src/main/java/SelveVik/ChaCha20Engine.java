/*
 * Implements the ChaCha20 stream cipher, with an extended-nonce mode that first derives a subkey,
 * and XORs keystream into caller buffers in place. initialize calls setupState to lay out the
 * constants, key, counter and nonce in input. update or process then hands the buffer to
 * xorKeyStream, which runs chachaRounds each time it crosses a 64-byte block boundary and then
 * advances the counter word. position carries the offset inside the current block from one call to
 * the next, and keyStream keeps the partly used block, so successive calls continue one stream.
 */
package SelveVik;

public class ChaCha20Engine
{
	private final static int stateSize = 16; // 32 bits * 16 = 512 bits
	/**
	 * Fixed constant words that setupState copies into state words 0 to 3; they are the same for
	 * every key and nonce.
	 */
	private final static int[] sigma = { 0x61707865, 0x3320646e, 0x79622d32, 0x6b206574 };
	/**
	 * Block input built by setupState, in the order constants, key words, then counter and nonce
	 * words; word 12 is the block counter that xorKeyStream advances.
	 */
	private int[] input = new int[stateSize];
	private int[] state = new int[stateSize]; // internal state

	/**
	 * Holds the most recent keystream block; xorKeyStream reuses it when position is mid-block, so
	 * it must survive between calls.
	 */
	private byte[] keyStream = new byte[stateSize * 4]; // expanded state, 64 * 8 = 512 bits

	/**
	 * Offset from 0 to 63 into keyStream for the next byte; at 0 a fresh block is produced before
	 * that byte is used.
	 */
	private int position = 0;

	private long bytesProcessed = 0;
	private int counter = 0;

	public ChaCha20Engine()
	{
		this.reset();
	}

	/**
	 * Zeroes input, the scratch state and the keystream and rewinds position, so initialize must
	 * run again before any data is processed; the counter field is left as it is.
	 */
	public void reset()
	{
		int i;

		for (i = 0; i < stateSize; i++)
		{
			input[i] = state[i] = 0;
		}

		for (i = 0; i < 64; i++)
		{
			keyStream[i] = 0;
		}

		this.position = 0;
		this.bytesProcessed = 0;
	}

	/**
	 * Rebuilds the block input from the key, nonce and starting counter; setting position to 0
	 * makes the next byte start a fresh block, discarding any unused bytes of the old one.
	 */
	public void initialize(byte[] key, byte[] nonce, long counter, int ver)
	{
		setupState(input, key, nonce, counter, ver);
		this.counter = ver;
		this.position = 0;
	}

	/**
	 * XORs data in place, continuing from the current block offset, then advances position modulo
	 * 64; e.g. position 60 with 10 bytes uses 4 old keystream bytes, then one new block, and
	 * leaves position at 6.
	 */
	public void update(byte[] data) throws ProtocolException
	{
		xorKeyStream(data, input, state, keyStream, position);
		this.position += data.length;
		this.position %= 64;
	}

	/**
	 * Same steps as update.
	 */
	public void process(byte[] dataArray) throws ProtocolException
	{
		xorKeyStream(dataArray, input, state, keyStream, position);
		this.position += dataArray.length;
		this.position %= 64;
	}

	// Each pass is a double round: four column quarter rounds, then four diagonal quarter rounds.
	private static void chachaRounds(int rounds, int[] input, int[] x, byte[] output)
	{
		// The working copy starts from input, so input itself is not changed by the rounds; the
		// feed-forward at the end adds input back.
		System.arraycopy(input, 0, x, 0, stateSize);

		int i;
		// rounds counts single rounds, so 20 gives ten passes; an odd count still runs whole
		// passes, e.g. 3 runs two passes.
		for (i = rounds; i > 0; i = i - 2)
		{
			x[0] += x[4];
			x[12] = rotateLeft(x[12] ^ x[0], 16);
			x[8] += x[12];
			x[4] = rotateLeft(x[4] ^ x[8], 12);
			x[0] += x[4];
			x[12] = rotateLeft(x[12] ^ x[0], 8);
			x[8] += x[12];
			x[4] = rotateLeft(x[4] ^ x[8], 7);
			x[1] += x[5];
			x[13] = rotateLeft(x[13] ^ x[1], 16);
			x[9] += x[13];
			x[5] = rotateLeft(x[5] ^ x[9], 12);
			x[1] += x[5];
			x[13] = rotateLeft(x[13] ^ x[1], 8);
			x[9] += x[13];
			x[5] = rotateLeft(x[5] ^ x[9], 7);
			x[2] += x[6];
			x[14] = rotateLeft(x[14] ^ x[2], 16);
			x[10] += x[14];
			x[6] = rotateLeft(x[6] ^ x[10], 12);
			x[2] += x[6];
			x[14] = rotateLeft(x[14] ^ x[2], 8);
			x[10] += x[14];
			x[6] = rotateLeft(x[6] ^ x[10], 7);
			x[3] += x[7];
			x[15] = rotateLeft(x[15] ^ x[3], 16);
			x[11] += x[15];
			x[7] = rotateLeft(x[7] ^ x[11], 12);
			x[3] += x[7];
			x[15] = rotateLeft(x[15] ^ x[3], 8);
			x[11] += x[15];
			x[7] = rotateLeft(x[7] ^ x[11], 7);

			x[0] += x[5];
			x[15] = rotateLeft(x[15] ^ x[0], 16);
			x[10] += x[15];
			x[5] = rotateLeft(x[5] ^ x[10], 12);
			x[0] += x[5];
			x[15] = rotateLeft(x[15] ^ x[0], 8);
			x[10] += x[15];
			x[5] = rotateLeft(x[5] ^ x[10], 7);
			x[1] += x[6];
			x[12] = rotateLeft(x[12] ^ x[1], 16);
			x[11] += x[12];
			x[6] = rotateLeft(x[6] ^ x[11], 12);
			x[1] += x[6];
			x[12] = rotateLeft(x[12] ^ x[1], 8);
			x[11] += x[12];
			x[6] = rotateLeft(x[6] ^ x[11], 7);
			x[2] += x[7];
			x[13] = rotateLeft(x[13] ^ x[2], 16);
			x[8] += x[13];
			x[7] = rotateLeft(x[7] ^ x[8], 12);
			x[2] += x[7];
			x[13] = rotateLeft(x[13] ^ x[2], 8);
			x[8] += x[13];
			x[7] = rotateLeft(x[7] ^ x[8], 7);
			x[3] += x[4];
			x[14] = rotateLeft(x[14] ^ x[3], 16);
			x[9] += x[14];
			x[4] = rotateLeft(x[4] ^ x[9], 12);
			x[3] += x[4];
			x[14] = rotateLeft(x[14] ^ x[3], 8);
			x[9] += x[14];
			x[4] = rotateLeft(x[4] ^ x[9], 7);
		}

		for (i = 0; i < stateSize; ++i)
		{
			// Feed-forward: each output word is the permuted word plus the original input word,
			// written little-endian into 64 bytes.
			writeLittleEndianInt(x[i] + input[i], output, i * 4);
		}
	}

	private static int readLittleEndianInt(byte[] buf, int off)
	{
		// Each shifted byte is masked to its own lane so sign extension of negative bytes cannot
		// spill into other bits; reads buf[off] to buf[off+3].
		int n = buf[off] & 0xff;
		n |= buf[++off] << 8 & 0xff00;
		n |= buf[++off] << 16 & 0xff0000;
		n |= buf[++off] << 24 & -16777216;
		return n;
	}

	/**
	 * Packs an int into a byte array
	 * 
	 * @param n   The int
	 * @param buf The byte array to pack into
	 * @param off The offset into the array to start
	 */
	public static void writeLittleEndianInt(int n, byte[] buf, int off)
	{
		buf[off++] = (byte) n;
		buf[off++] = (byte) (n >>> 8);
		buf[off++] = (byte) (n >>> 16);
		buf[off++] = (byte) (n >>> 24);
	}

	private static int rotateLeft(int x, int y)
	{
		// Java uses only the low five bits of a shift distance, so >>> -y equals >>> (32 - y);
		// e.g. y = 7 shifts right by 25.
		return (x << y) | (x >>> -y);
	}
	/*
	 * 
	 * before the operation begins:
	 * 
	 * 
	 * cccccccc cccccccc cccccccc cccccccc
	 * kkkkkkkk kkkkkkkk kkkkkkkk kkkkkkkk
	 * kkkkkkkk kkkkkkkk kkkkkkkk kkkkkkkk
	 * bbbbbbbb [nnnnnnnn nnnnnnnn] iiiiiiii
	 * 
	 */

	public static void setupState(int[] out, byte[] rawKey, byte[] iv, long counter, int ver)
	{
		int cryptoBytes = 32;
		System.arraycopy(sigma, 0, out, 0, 4);

		// Key bytes 0 to 31 become words 4 to 11, so rawKey must hold at least 32 bytes.
		out[4] = readLittleEndianInt(rawKey, 0);
		out[5] = readLittleEndianInt(rawKey, 4);
		out[6] = readLittleEndianInt(rawKey, 8);
		out[7] = readLittleEndianInt(rawKey, 12);
		out[8] = readLittleEndianInt(rawKey, 16);
		out[9] = readLittleEndianInt(rawKey, 20);
		out[10] = readLittleEndianInt(rawKey, 24);
		out[11] = readLittleEndianInt(rawKey, 28);
		// if CHACHA
		if (ver == 0)
		{
			// A 12-byte nonce takes one 32-bit counter word and three nonce words; a nonce of any
			// length other than 12 or 8 leaves words 12 to 15 as they already were in out.
			if (iv.length == 12)
			{
				out[12] = (int) counter;
				out[13] = readLittleEndianInt(iv, 0);
				out[14] = readLittleEndianInt(iv, 4);
				out[15] = readLittleEndianInt(iv, 8);
			}
			else if (iv.length == 8)
			{
				// An 8-byte nonce lets the counter fill words 12 and 13 as a 64-bit little-endian
				// value, with the nonce in words 14 and 15.
				out[12] = (int) counter;
				out[13] = (int) (counter >>> 32);
				out[14] = readLittleEndianInt(iv, 0);
				out[15] = readLittleEndianInt(iv, 4);
			}
		}
		else
		{
			// A nonzero ver puts the first 16 nonce bytes into words 12 to 15 for subkey
			// derivation; bytes 16 to 23 are read below, so iv needs 24 bytes.
			out[12] = readLittleEndianInt(iv, 0);
			out[13] = readLittleEndianInt(iv, 4);
			out[14] = readLittleEndianInt(iv, 8);
			out[15] = readLittleEndianInt(iv, 12);
		}

		if (ver != 0)
		{
			int[] x = new int[stateSize];
			byte[] output = new byte[stateSize * 4];

			// The subkey is taken from the permuted words left in x, not from output, so the
			// feed-forward addition is not part of it.
			chachaRounds(20, out, x, output);
			byte[] subKey = new byte[cryptoBytes];
			int i;
			// Order matters!
			for (i = 0; i < 4; ++i)
			{
				// Subkey bytes 0 to 15 come from permuted words 0 to 3.
				writeLittleEndianInt(x[i], subKey, i * 4);
			}
			for (i = 12; i < 16; ++i)
			{
				// Words 12 to 15 fill bytes 16 to 31: word 12 goes to 12*4-32 = 16 and word 15
				// goes to 28.
				writeLittleEndianInt(x[i], subKey, i * 4 - 32);
			}

			// HCHA
			out[4] = readLittleEndianInt(subKey, 0);
			out[5] = readLittleEndianInt(subKey, 4);
			out[6] = readLittleEndianInt(subKey, 8);
			out[7] = readLittleEndianInt(subKey, 12);
			out[8] = readLittleEndianInt(subKey, 16);
			out[9] = readLittleEndianInt(subKey, 20);
			out[10] = readLittleEndianInt(subKey, 24);
			out[11] = readLittleEndianInt(subKey, 28);

			// The final state uses the subkey as the key, a 32-bit counter, a zero word and nonce
			// bytes 16 to 23, as in the XChaCha20 layout.
			out[12] = (int) counter;
			out[13] = 0;
			out[14] = readLittleEndianInt(iv, 16);
			out[15] = readLittleEndianInt(iv, 20);
		}
	}

	/**
	 * 
	 * Encrypt or decrypt data
	 * 
	 * @param data binary data
	 * @throws ProtocolException invalid data
	 */
	static void xorKeyStream(byte[] data, int[] input, int[] state, byte[] keyStream, int position) throws ProtocolException
	{
		int offset;
		for (int i = 0; i < data.length; i++)
		{
			// Offset within the 64-byte block for this byte, carrying on from where the previous
			// call stopped.
			offset = (i + position) % 64;
			if (offset == 0)
			{
				// A new block is made only on reaching offset 0, so a call that starts mid-block
				// reads the bytes left in keyStream by the previous call.
				chachaRounds(20, input, state, keyStream);
				// The counter advances after each block; if word 12 wraps to 0 the method throws
				// before this byte is XORed, and earlier bytes of data have already been changed.
				if (++input[12] == 0)
				{
					throw new ProtocolException("The ChaCha counter overflow.");
				}
			}
			data[i] = (byte) (keyStream[offset] ^ data[i]);
		}
	}

}
