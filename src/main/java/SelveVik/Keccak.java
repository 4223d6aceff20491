/*
 * Computes a Keccak sponge hash. update buffers input into rate-sized blocks, and absorb XORs each
 * block into a 5x5 array of 64-bit lanes and runs the 24-round permutation. finish pads the last
 * partial block and reads the digest from the lanes. update keeps bufferPos below rate, so pad
 * always receives less than one block. The default setup uses 72-byte blocks and returns count / 8
 * = 64 bytes; reset clears the lanes and buffer for a new message.
 */
package SelveVik;

public class Keccak extends DigestCodec {
	public static final long[] ROUND_CONSTANTS = new long[] { 1L, 32898L, -9223372036854742902L, -9223372034707259392L, 32907L,
			2147483649L, -9223372034707259263L, -9223372036854743031L, 138L, 136L, 2147516425L, 2147483658L,
			2147516555L, -9223372036854775669L, -9223372036854742903L, -9223372036854743037L, -9223372036854743038L,
			-9223372036854775680L, 32778L, -9223372034707292150L, -9223372034707259263L, -9223372036854742912L,
			2147483649L, -9223372034707259384L };
	public static final long[][] OFFSETS = new long[][] { new long[] { 0L, 36L, 3L, 41L, 18L },
			new long[] { 1L, 44L, 10L, 45L, 2L }, new long[] { 62L, 6L, 43L, 15L, 61L },
			new long[] { 28L, 55L, 25L, 21L, 56L }, new long[] { 27L, 20L, 39L, 8L, 14L } };
	protected long[][] state = (long[][]) null;
	protected byte[] buffer = null;
	protected int bufferPos = 0;
	protected int rate;
	protected boolean legacyPadding;
	/** Domain separation bits before the pad: 0x06 for SHA-3, 0x1F for SHAKE (FIPS 202). */
	protected int domain = 0x06;

	public Keccak() {
		this.count = 512;
		this.rate = 72;
		this.legacyPadding = false;
		this.reset();
	}

	public void setLegacyPadding(boolean z) {
		this.legacyPadding = z;
	}

	public void setKeccakPadding(boolean z) {
		setLegacyPadding(z);
	}

	/**
	 * codec's buffer must be at least as long as this one; reset gives both 168 bytes.
	 */
	protected void copyInto(Keccak codec) {
		int x;
		int y;

		for (x = 0; x < 5; ++x) {
			for (y = 0; y < 5; ++y) {
				codec.state[x][y] = this.state[x][y];
			}
		}

		System.arraycopy(this.buffer, 0, codec.buffer, 0, this.buffer.length);
		codec.bufferPos = this.bufferPos;
		codec.rate = this.rate;
		codec.count = this.count;
		codec.legacyPadding = this.legacyPadding;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		Keccak keccak = new Keccak();
		this.copyInto(keccak);
		return keccak;
	}

	@Override
	protected byte[] finish() {
		byte[] message = this.pad(this.buffer, this.bufferPos);
		this.absorb(message, this.rate);
		this.output = new byte[this.count / 8];
		int destPos = 0;

		// Squeezing happens once with no further permutation, so only the first rate / 8 lanes can
		// feed the output. Lanes are read x first within each y, and each gives its bytes low byte
		// first until count / 8 bytes are written.
		for (int y = 0; y < 5; ++y) {
			for (int rateWord = 0; rateWord < 5; ++rateWord) {
				if (rateWord + 5 * y < this.rate / 8) {
					long lane = this.state[rateWord][y];

					for (int byteIndex = 0; byteIndex < 8 && destPos < this.count / 8; ++byteIndex) {
						this.output[destPos++] = (byte) ((int) lane);
						lane >>= 8;
					}
				}
			}
		}

		return this.output;
	}

	@Override
	protected void update(byte[] data, int offset, int length) {
		if (data == null) {
			throw new NullParameterException("data");
		} else {
			int consumed;

			// The strict less-than sends input that exactly fills the buffer to the other branch,
			// where it is absorbed at once and bufferPos stays below rate.
			if (length < this.rate - this.bufferPos) {
				System.arraycopy(data, offset, this.buffer, this.bufferPos, length);
				this.bufferPos += length;
			} else {
				consumed = 0;
				// Example with rate 72, bufferPos 50 and length 100: 22 bytes complete the buffer,
				// which is absorbed. Of the 78 bytes left, 72 are absorbed directly and the last 6
				// become the new buffer.
				if (this.bufferPos > 0) {
					consumed = this.rate - this.bufferPos;
					System.arraycopy(data, offset, this.buffer, this.bufferPos, consumed);
					this.absorb(this.buffer, this.rate);
				}

				if (length - consumed >= this.rate) {
					int processedBytes = length - consumed - (length - consumed) % this.rate;
					byte[] bufferCopy = new byte[processedBytes];
					System.arraycopy(data, offset + consumed, bufferCopy, 0, bufferCopy.length);
					this.absorb(bufferCopy, bufferCopy.length);
				}

				this.bufferPos = (length - consumed) % this.rate;
				if (this.bufferPos > 0) {
					System.arraycopy(data, offset + length - this.bufferPos, this.buffer, 0, this.bufferPos);
				}
			}

		}
	}

	@Override
	public void reset() {
		this.bufferPos = 0;
		this.state = new long[5][];

		for (int i = 0; i < this.state.length; ++i) {
			this.state[i] = new long[5];
		}

		// 168 bytes covers the largest rate (SHAKE128), so the buffer is never smaller than a block.
		this.buffer = new byte[168];
	}

	private byte[] pad(byte[] data, int size) {
		// size is below rate here, so paddedLength is always one block: rate 72 and size 10 give
		// 72.
		int paddedLength = size + this.rate - size % this.rate;
		byte[] padded = new byte[paddedLength];
		System.arraycopy(data, 0, padded, 0, size);

		// True only when size % rate is rate - 1, which leaves one free byte. With rate 72 and
		// size 71, the default domain makes byte 71 equal 0x86.
		if (size % this.rate > this.rate - 2) {
			// domain byte and final bit share the last byte of the block
			padded[size] = (byte) (this.legacyPadding ? -127 : (this.domain | 0x80));
		} else {
			if (this.legacyPadding) {
				padded[size] = 1;
			} else {
				padded[size] = (byte) this.domain;
			}

			// -128 is 0x80, the closing pad bit, placed in the block's last byte.
			padded[paddedLength - 1] = -128;
		}

		return padded;
	}

	/**
	 * len must be a whole number of blocks. In each block, lane (x, y) with x + 5y below rate / 8
	 * takes the 8 bytes at offset 8 * (x + 5y), so lanes fill row by row.
	 */
	protected void absorb(byte[] data, int len) {
		if (len % this.rate != 0) {
			throw new ProviderException("The message size must be an integral multiple of the block size.");
		} else {
			int rateWords = this.rate / 8;

			for (int block = 0; block < len / this.rate; ++block) {
				for (int y = 0; y < 5; ++y) {
					for (int x = 0; x < 5; ++x) {
						if (x + 5 * y < rateWords) {
							this.state[x][y] ^= load64(data, 8 * (x + block * rateWords + 5 * y));
						}
					}
				}

				keccakF(this.state);
			}

		}
	}

	/**
	 * Little-endian: data[offset] becomes the lowest byte of the lane.
	 */
	private static long load64(byte[] data, int offset) {
		long value = (long) (data[offset + 7] & 255) << 56;
		value |= (long) (data[offset + 6] & 255) << 48;
		value |= (long) (data[offset + 5] & 255) << 40;
		value |= (long) (data[offset + 4] & 255) << 32;
		value |= (long) (data[offset + 3] & 255) << 24;
		value |= (long) (data[offset + 2] & 255) << 16;
		value |= (long) (data[offset + 1] & 255) << 8;
		value |= (long) (data[offset] & 255);
		return value;
	}

	private static void keccakF(long[][] state) {
		for (int round = 0; round < 24; ++round) {
			keccakRound(state, ROUND_CONSTANTS[round]);
		}

	}

	/**
	 * One round of four steps. Theta mixes column parities into the lanes. The rotation step turns
	 * each lane by OFFSETS[x][y] and moves it to (y, 2x + 3y mod 5). Chi combines each lane with
	 * the next two in its row. Finally the round constant is XORed into lane (0, 0).
	 */
	private static void keccakRound(long[][] state, long roundConstant) {
		long[] columnParity = new long[5];
		long[] thetaEffect = new long[5];
		long[][] rotated = new long[5][];

		int x;
		for (x = 0; x < 5; ++x) {
			rotated[x] = new long[5];
		}

		for (x = 0; x < 5; ++x) {
			columnParity[x] = state[x][0] ^ state[x][1] ^ state[x][2] ^ state[x][3] ^ state[x][4];
		}

		for (x = 0; x < 5; ++x) {
			// (x + 4) % 5 means x - 1 without going negative; the parity of column x + 1 is
			// rotated left by one bit.
			thetaEffect[x] = columnParity[(x + 4) % 5]
					^ (columnParity[(x + 1) % 5] << 1 | columnParity[(x + 1) % 5] >>> 64 - 1);
		}

		for (x = 0; x < 5; ++x) {
			for (int y = 0; y < 5; ++y) {
				state[x][y] ^= thetaEffect[x];
			}
		}

		for (x = 0; x < 5; ++x) {
			for (int y = 0; y < 5; ++y) {
				// For an offset of 0 the right shift is by 64, which Java masks to 0, so the OR
				// returns the lane unchanged.
				rotated[y][mod(2 * x + 3 * y, 5)] = state[x][y]
						<< (int) OFFSETS[x][y]
						| state[x][y] >>> 64 - (int) OFFSETS[x][y];
			}
		}

		for (x = 0; x < 5; ++x) {
			for (int y = 0; y < 5; ++y) {
				// Reads only from rotated, so writing state in place does not disturb lanes still
				// to be computed.
				state[x][y] = rotated[x][y]
						^ ~rotated[mod(x + 1, 5)][y] & rotated[mod(x + 2, 5)][y];
			}
		}

		state[0][0] ^= roundConstant;
	}

	/**
	 * Keeps the result in 0..n-1 for a negative a too, e.g. mod(-1, 5) is 4.
	 */
	private static int mod(int a, int n) {
		if (n < 0) {
			return mod(-a, -n);
		} else {
			int result = a % n;
			if (result < 0) {
				result += n;
			}

			return result;
		}
	}
}
