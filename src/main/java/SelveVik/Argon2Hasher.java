/*
 * Computes an Argon2-style memory-hard tag. hash() first folds every parameter, the input and the
 * keys into a Blake2b seed and uses 64 bytes of it. It then fills each lane's first two 1024-byte
 * blocks from that seed and repeatedly mixes every other block with its predecessor and a
 * pseudo-randomly chosen earlier block through fillBlock. fillBlock runs permuteBlock over rows
 * and then columns, permuteBlock runs gBlake, and gBlake relies on mulHigh and mulLow for 64-bit
 * arithmetic on int pairs. The setters must run before hash: a parallelism of zero divides by
 * zero, and a null password is dereferenced.
 */
package SelveVik;

public class Argon2Hasher {
	private int version = 0;
	private int passes = 0;
	private int memoryCost = 0;
	private int parallelism = 0;
	/**
	 * The only field with a non-zero default, so hash yields an 80-byte tag unless setTagLength is
	 * called.
	 */
	private int tagLength = 80;
	private byte[] password = null;
	private byte[] secret = null;
	private byte[] associatedData = null;

	public void setVersion(int version) {
		this.version = version;
	}

	public void setPasses(int passes) {
		this.passes = passes;
	}

	public void setMemoryCost(int memoryCost) {
		this.memoryCost = memoryCost;
	}

	public void setParallelism(int parallelism) {
		this.parallelism = parallelism;
	}

	public void setTagLength(int tagLength) {
		this.tagLength = tagLength;
	}

	public void setPassword(byte[] password) {
		this.password = password;
	}

	public void setSecret(byte[] secret) {
		this.secret = secret;
	}

	public void setAssociatedData(byte[] associatedData) {
		this.associatedData = associatedData;
	}

	public byte[] hash(byte[] input, int offset, int length) throws ProtocolException {
		Blake2bDigest digest = new Blake2bDigest();
		// The seed is built from fixed-width little-endian values and lengths in exactly this
		// order; moving any update changes every tag.
		digest.update(this.toLittleEndian(parallelism), 0, 4, null, 0);
		digest.update(this.toLittleEndian(tagLength), 0, 4, null, 0);
		digest.update(this.toLittleEndian(memoryCost), 0, 4, null, 0);
		digest.update(this.toLittleEndian(passes), 0, 4, null, 0);
		digest.update(this.toLittleEndian(19), 0, 4, null, 0);
		digest.update(this.toLittleEndian(version), 0, 4, null, 0);
		digest.update(this.toLittleEndian(length), 0, 4, null, 0);
		digest.update(input, offset, length, null, 0);
		digest.update(this.toLittleEndian(password.length), 0, 4, null, 0);
		digest.update(password, 0, password.length, null, 0);
		// An absent or empty secret, like absent or empty associated data below, contributes only
		// a zero length, so null and an empty array hash the same.
		if (secret != null && secret.length != 0) {
			digest.update(this.toLittleEndian(secret.length), 0, 4, null, 0);
			digest.update(secret, 0, secret.length, null, 0);
		} else {
			digest.update(this.toLittleEndian(0), 0, 4, null, 0);
		}

		if (associatedData != null && associatedData.length != 0) {
			digest.update(this.toLittleEndian(associatedData.length), 0, 4, null, 0);
			digest.update(associatedData, 0, associatedData.length);
		} else {
			digest.update(this.toLittleEndian(0), 0, 4);
		}

		byte[] initialHash = RandomBytes.doFinal(digest);
		// Example: memoryCost 4096 and parallelism 4 give segmentLength 256, laneLength 1024 and
		// 4096 blocks; memoryCost 1000 with parallelism 3 truncates to 83, 332 and 996 blocks.
		int segmentLength = memoryCost / (4 * parallelism);
		int laneLength = 4 * segmentLength;
		int blockCount = laneLength * parallelism;
		byte[][] memory = new byte[blockCount][];

		// Blocks start zeroed, which matters because fillBlock XORs into its output, so on the
		// first pass that XOR acts as a plain store.
		for(int block = 0; block < blockCount; ++block) {
			memory[block] = new byte[1024];
		}

		// first two blocks of every lane
		for(int lane = 0; lane < parallelism; ++lane) {
			digest = this.initHash(digest, 1024);
			digest.update(initialHash, 0, 64, null, 0);
			// Counter 0 with the lane number seeds block 0 of the lane; the next loop uses counter
			// 1 for block 1.
			digest.update(this.toLittleEndian(0), 0, 4, null, 0);
			digest.update(this.toLittleEndian(lane), 0, 4);
			this.extractBytes(digest, 1024, memory[lane * laneLength], 0);
		}

		for(int lane = 0; lane < parallelism; ++lane) {
			digest = this.initHash(digest, 1024);
			digest.update(initialHash, 0, 64, null, 0);
			digest.update(this.toLittleEndian(1), 0, 4, null, 0);
			digest.update(this.toLittleEndian(lane), 0, 4);
			this.extractBytes(digest, 1024, memory[lane * laneLength + 1], 0);
		}

		// Blocks 0 and 1 of every lane already exist, so only the first slice of the first pass
		// starts at 2; the reset after that slice sets 0 for every later segment.
		int startIndex = 2;
		// Version 0 takes reference positions from the previous block for the whole run. Version 2
		// switches to that from the third slice of the first pass on and never back. Any other
		// value uses generated address blocks throughout.
		int dataDependent = version == 0 ? 1 : 0;
		byte[] addressBlock = new byte[1024];

		for(int pass = 0; pass < passes; ++pass) {
			for(int slice = 0; slice < 4; ++slice) {
				if (pass == 0 && slice == 2 && version == 2) {
					dataDependent = 1;
				}

				for(int lane = 0; lane < parallelism; ++lane) {
					for(int index = startIndex; index < segmentLength; ++index) {
						int currentIndex = slice * segmentLength + index;
						// The lane wraps: index 0 of a later pass uses the lane's last block as
						// its predecessor.
						int previousIndex = currentIndex == 0 ? laneLength - 1 : currentIndex - 1;
						int scratchLow = 0;
						int scratchHigh = 0;
						int j1;
						int j2;
						if (dataDependent != 0) {
							j1 = this.readIntLE(memory[lane * laneLength + previousIndex], 0);
							j2 = this.readIntLE(memory[lane * laneLength + previousIndex], 4);
						} else {
							// a new address block every 128 indexes
							if (index == startIndex || index % 128 == 0) {
								// The input block carries pass, lane, slice, total block count,
								// passes, version and a counter, which is 1 for indexes 0 to 127
								// and 2 from 128.
								byte[] inputBlock = new byte[1024];
								this.writeLongLE(inputBlock, 0, (long)pass);
								this.writeLongLE(inputBlock, 8, (long)lane);
								this.writeLongLE(inputBlock, 16, (long)slice);
								this.writeLongLE(inputBlock, 24, (long)blockCount);
								this.writeLongLE(inputBlock, 32, (long)passes);
								this.writeLongLE(inputBlock, 40, (long)version);
								this.writeLongLE(inputBlock, 48, (long)(index / 128 + 1));
								byte[] tempBlock = new byte[1024];
								// Two fillBlock rounds against zero blocks turn the input into the
								// address block; each call has a zero block as x, so R is just the
								// other operand.
								this.fillBlock(tempBlock, 0, tempBlock, 0, inputBlock, 0);
								addressBlock = new byte[1024];
								this.fillBlock(addressBlock, 0, addressBlock, 0, tempBlock, 0);
							}

							// Each address block yields 128 pairs of 32-bit words, 8 bytes per
							// index, covering all 1024 bytes.
							j1 = this.readIntLE(addressBlock, 8 * (index % 128));
							j2 = this.readIntLE(addressBlock, 8 * (index % 128) + 4);
						}

						// In the first slice of the first pass only the own lane is referenced;
						// otherwise j2 read unsigned picks the lane, e.g. j2 = -1 with 4 lanes
						// gives 4294967295 % 4 = 3.
						int refLane = pass == 0 && slice == 0 ? lane : (int)((j2 & 4294967295L) % (long)parallelism);
						// On later passes the window begins at the slice after the current one;
						// the modulos below keep it inside the lane.
						int refStart = pass == 0 ? 0 : (slice + 1) % laneLength * segmentLength;
						int refEnd;
						// The own lane may reference up to the block just before the current one;
						// another lane only up to the end of its completed slices, one block fewer
						// at segment index 0.
						if (refLane == lane) {
							refEnd = previousIndex;
						} else {
							refEnd = segmentLength * slice;
							if (index == 0) {
								refEnd = (refEnd + laneLength - 1) % laneLength;
							}
						}

						int refAreaSize = (refEnd + laneLength - refStart) % laneLength;
						// Squaring j1 unsigned and keeping the high 32 bits, then scaling by
						// refAreaSize and again keeping the high 32 bits, maps j1 into the window
						// with a bias toward recent blocks. Example: j1 = 2^31 gives 2^30, and
						// refAreaSize 100 gives 25, so refIndex = refStart + 74; j1 = 0 picks
						// refStart + 99, the newest.
						int refIndex = (refStart + (refAreaSize - 1 - (int)((refAreaSize & 4294967295L)
								* ((int)((j1 & 4294967295L) * (j1 & 4294967295L) >> 32) & 4294967295L) >> 32))) % laneLength;
						// On pass 0 the current block was zero, so it becomes the mix of
						// predecessor and reference; on later passes its old content stays folded
						// in.
						this.fillBlock(memory[lane * laneLength + currentIndex], 0, memory[lane * laneLength + previousIndex], 0, memory[refLane * laneLength + refIndex], 0);
					}
				}

				startIndex = 0;
			}
		}

		// The tag input is the XOR of the last block of every lane, starting from lane 0's copy.
		byte[] finalBlock = new byte[1024];
		System.arraycopy(memory[laneLength - 1], 0, finalBlock, 0, 1024);

		for(int lane = 1; lane < parallelism; ++lane) {
			this.xorBytes(finalBlock, 0, finalBlock, 0, memory[lane * laneLength + (laneLength - 1)], 0, 1024);
		}

		byte[] tag = new byte[tagLength];
		digest = this.initHash(digest, tagLength);
		digest.update(finalBlock, 0, 1024);
		this.extractBytes(digest, tagLength, tag, 0);
		return tag;
	}

	private byte[] toLittleEndian(int value) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte)(value & 255);
		bytes[1] = (byte)(value >> 8 & 255);
		bytes[2] = (byte)(value >> 16 & 255);
		bytes[3] = (byte)(value >> 24 & 255);
		return bytes;
	}

	private void xorBytes(byte[] dst, int dstOffset, byte[] left, int leftOffset, byte[] right, int rightOffset, int length) {
		// Acts only when length is a multiple of 16; other lengths leave dst untouched, while the
		// 1024-byte calls in hash qualify.
		if ((length & 15) == 0) {
			while(length >= 16) {
				length -= 16;

				for(int k = 0; k < 16; ++k) {
					dst[dstOffset++] = (byte)(left[leftOffset++] ^ right[rightOffset++]);
				}
			}
		}

	}

	/**
	 * Each byte is masked to 0..255 before shifting so sign extension cannot spread into higher
	 * bits.
	 */
	private int readIntLE(byte[] bytes, int offset) {
		return bytes[offset + 0] & 255 | (bytes[offset + 1] & 255) << 8 | (bytes[offset + 2] & 255) << 16 | (bytes[offset + 3] & 255) << 24;
	}

	private void writeIntLE(byte[] bytes, int offset, int value) {
		bytes[offset + 0] = (byte)value;
		bytes[offset + 1] = (byte)(value >> 8);
		bytes[offset + 2] = (byte)(value >> 16);
		bytes[offset + 3] = (byte)(value >> 24);
	}

	private void writeLongLE(byte[] bytes, int offset, long value) {
		bytes[offset + 0] = (byte)((int)value);
		bytes[offset + 1] = (byte)((int)(value >> 8));
		bytes[offset + 2] = (byte)((int)(value >> 16));
		bytes[offset + 3] = (byte)((int)(value >> 24));
		bytes[offset + 4] = (byte)((int)(value >> 32));
		bytes[offset + 5] = (byte)((int)(value >> 40));
		bytes[offset + 6] = (byte)((int)(value >> 48));
		bytes[offset + 7] = (byte)((int)(value >> 56));
	}

	/**
	 * Blake2b output is capped at 64 bytes, while the full requested length is hashed as a 4-byte
	 * prefix, so different lengths give unrelated outputs.
	 */
	private Blake2bDigest initHash(Blake2bDigest digest, int outputLength) throws ProtocolException {
		digest.reset();
		digest.init(outputLength > 64 ? 64 : outputLength);
		digest.update(this.toLittleEndian(outputLength), 0, 4, null, 0);
		return digest;
	}

	/**
	 * For outputs over 64 bytes, each 64-byte digest contributes its first 32 bytes and is
	 * rehashed whole as the next input; the final digest, sized to the remainder, is copied in
	 * full. Example: 80 gives 32 bytes, then a 48-byte digest; 1024 gives 30 chunks of 32 plus a
	 * final 64.
	 */
	private Blake2bDigest extractBytes(Blake2bDigest digest, int outputLength, byte[] out, int outOffset) throws ProtocolException {
		int position = outOffset;
		Object unused = null;

		while(outputLength > 64) {
			byte[] block = RandomBytes.doFinal(digest);
			System.arraycopy(block, 0, out, position, 32);
			position += 32;
			outputLength -= 32;
			digest.reset();
			digest.init(outputLength > 64 ? 64 : outputLength);
			digest.update(block, 0, 64);
		}

		System.arraycopy(RandomBytes.doFinal(digest), 0, out, position, outputLength);
		return digest;
	}

	// high 32 bits of the unsigned 32x32 product, built from 16-bit halves
	private int mulHigh(int x, int y) {
		int xHigh = x >> 16 & '\uffff';
		int xLow = x & '\uffff';
		int yHigh = y >> 16 & '\uffff';
		int yLow = y & '\uffff';
		return ((int)((long)xHigh * (long)yLow + (long)xLow * (long)yHigh >> 16) & 1048575) + xHigh * yHigh + ((xHigh * yLow + xLow * yHigh & '\uffff') + (xLow * yLow >> 16 & '\uffff') >> 16);
	}

	// low 32 bits of the 32x32 product
	private int mulLow(int x, int y) {
		int xHigh = x >> 16 & '\uffff';
		int xLow = x & '\uffff';
		int yHigh = y >> 16 & '\uffff';
		int yLow = y & '\uffff';
		return ((xHigh * yLow + xLow * yHigh & '\uffff') << 16) + xLow * yLow;
	}

	// BlaMka G function on 64-bit words stored as (high, low) int pairs
	private void gBlake(int[] v, int a, int b, int c, int d) {
		int t0 = 0;
		int t1 = 0;
		long sum = 0L;
		long lowA = 0L;
		long lowB = 0L;
		int high = this.mulHigh(v[a + 1], v[b + 1]);
		int low = this.mulLow(v[a + 1], v[b + 1]);
		// carryHigh is the high word of twice the low-word product: the product's high word
		// shifted left once plus the top bit of its low word.
		int carryHigh = (high << 1) + ((low >> 24 & 255) >> 7);
		lowA = (long)v[a + 1] & 4294967295L;
		lowB = (long)v[b + 1] & 4294967295L;
		// Summing both low words and the doubled low product in a long exposes the carry into the
		// high word through sum >> 32.
		sum = lowA + lowB + ((long)low << 1 & 4294967295L);
		v[a] += v[b] + carryHigh + (int)(sum >> 32);
		v[a + 1] = (int)(sum & -1L);
		// Swapping the halves after the XOR rotates the 64-bit word by 32; the later steps rotate
		// right by 24, 16 and 63 in the same pair form.
		t0 = v[d] ^ v[a];
		v[d] = v[d + 1] ^ v[a + 1];
		v[d + 1] = t0;
		high = this.mulHigh(v[c + 1], v[d + 1]);
		low = this.mulLow(v[c + 1], v[d + 1]);
		carryHigh = (high << 1) + ((low >> 24 & 255) >> 7);
		lowA = (long)v[c + 1] & 4294967295L;
		lowB = (long)v[d + 1] & 4294967295L;
		sum = lowA + lowB + ((long)low << 1 & 4294967295L);
		v[c] += v[d] + carryHigh + (int)(sum >> 32);
		v[c + 1] = (int)(sum & -1L);
		t0 = v[b] ^ v[c];
		t1 = v[b + 1] ^ v[c + 1];
		v[b] = t1 << 8 | t0 >> 24 & 255;
		v[b + 1] = t0 << 8 | t1 >> 24 & 255;
		high = this.mulHigh(v[a + 1], v[b + 1]);
		low = this.mulLow(v[a + 1], v[b + 1]);
		carryHigh = (high << 1) + ((low >> 24 & 255) >> 7);
		lowA = (long)v[a + 1] & 4294967295L;
		lowB = (long)v[b + 1] & 4294967295L;
		sum = lowA + lowB + ((long)low << 1 & 4294967295L);
		v[a] += v[b] + carryHigh + (int)(sum >> 32);
		v[a + 1] = (int)(sum & -1L);
		t0 = v[d] ^ v[a];
		t1 = v[d + 1] ^ v[a + 1];
		v[d] = t1 << 16 ^ t0 >> 16 & '\uffff';
		v[d + 1] = t0 << 16 ^ t1 >> 16 & '\uffff';
		high = this.mulHigh(v[c + 1], v[d + 1]);
		low = this.mulLow(v[c + 1], v[d + 1]);
		carryHigh = (high << 1) + ((low >> 24 & 255) >> 7);
		lowA = (long)v[c + 1] & 4294967295L;
		lowB = (long)v[d + 1] & 4294967295L;
		sum = lowA + lowB + ((long)low << 1 & 4294967295L);
		v[c] += v[d] + carryHigh + (int)(sum >> 32);
		v[c + 1] = (int)(sum & -1L);
		t0 = v[b] ^ v[c];
		t1 = v[b + 1] ^ v[c + 1];
		v[b] = t0 << 1 ^ (t1 >> 24 & 255) >> 7;
		v[b + 1] = t1 << 1 ^ (t0 >> 24 & 255) >> 7;
	}

	/**
	 * Copies 16 words of 64 bits, two ints each, from src at the given stride into dst. It then
	 * applies gBlake to four columns and then four diagonals of that 4x4 word arrangement.
	 */
	private void permuteBlock(int[] dst, int dstStart, int dstStride, int[] src, int srcStart, int srcStride) {
		for(int k = 0; k < 8; ++k) {
			dst[(dstStart + k * dstStride) * 2] = src[(srcStart + k * srcStride) * 2];
			dst[(dstStart + k * dstStride) * 2 + 1] = src[(srcStart + k * srcStride) * 2 + 1];
			dst[(dstStart + k * dstStride) * 2 + 2] = src[(srcStart + k * srcStride) * 2 + 2];
			dst[(dstStart + k * dstStride) * 2 + 3] = src[(srcStart + k * srcStride) * 2 + 3];
		}

		this.gBlake(dst, ((dstStart + 0 * dstStride + 0) * 2), ((dstStart + 2 * dstStride + 0) * 2), ((dstStart + 4 * dstStride + 0) * 2), ((dstStart + 6 * dstStride + 0) * 2));
		this.gBlake(dst, ((dstStart + 0 * dstStride + 1) * 2), ((dstStart + 2 * dstStride + 1) * 2), ((dstStart + 4 * dstStride + 1) * 2), ((dstStart + 6 * dstStride + 1) * 2));
		this.gBlake(dst, ((dstStart + 1 * dstStride + 0) * 2), ((dstStart + 3 * dstStride + 0) * 2), ((dstStart + 5 * dstStride + 0) * 2), ((dstStart + 7 * dstStride + 0) * 2));
		this.gBlake(dst, ((dstStart + 1 * dstStride + 1) * 2), ((dstStart + 3 * dstStride + 1) * 2), ((dstStart + 5 * dstStride + 1) * 2), ((dstStart + 7 * dstStride + 1) * 2));
		this.gBlake(dst, ((dstStart + 0 * dstStride + 0) * 2), ((dstStart + 2 * dstStride + 1) * 2), ((dstStart + 5 * dstStride + 0) * 2), ((dstStart + 7 * dstStride + 1) * 2));
		this.gBlake(dst, ((dstStart + 0 * dstStride + 1) * 2), ((dstStart + 3 * dstStride + 0) * 2), ((dstStart + 5 * dstStride + 1) * 2), ((dstStart + 6 * dstStride + 0) * 2));
		this.gBlake(dst, ((dstStart + 1 * dstStride + 0) * 2), ((dstStart + 3 * dstStride + 1) * 2), ((dstStart + 4 * dstStride + 0) * 2), ((dstStart + 6 * dstStride + 1) * 2));
		this.gBlake(dst, ((dstStart + 1 * dstStride + 1) * 2), ((dstStart + 2 * dstStride + 0) * 2), ((dstStart + 4 * dstStride + 1) * 2), ((dstStart + 7 * dstStride + 0) * 2));
	}

	// out ^= R ^ P(R), where R = x ^ y
	private void fillBlock(byte[] out, int outOffset, byte[] x, int xOffset, byte[] y, int yOffset) {
		// r holds 128 words of 64 bits as (high, low) int pairs. All of x and y are read before
		// out is written, which lets out share an array with x as the address-block calls do.
		int[] r = new int[256];
		int[] rowPass = new int[256];
		int[] columnPass = new int[256];

		int k;
		for(k = 0; k < 256; k += 2) {
			r[k + 1] = this.readIntLE(x, xOffset + 4 * k) ^ this.readIntLE(y, yOffset + 4 * k);
			r[k] = this.readIntLE(x, xOffset + 4 * k + 4) ^ this.readIntLE(y, yOffset + 4 * k + 4);
		}

		// The first loop permutes each run of 16 consecutive words; the second takes words 2k and
		// 2k+1 from every such row, so rows and then columns are mixed.
		for(k = 0; k < 8; ++k) {
			this.permuteBlock(rowPass, 16 * k, 2, r, 16 * k, 2);
		}

		for(k = 0; k < 8; ++k) {
			this.permuteBlock(columnPass, 2 * k, 16, rowPass, 2 * k, 16);
		}

		for(k = 0; k < 256; k += 2) {
			// out is XORed with R and the permuted block, not overwritten.
			this.writeIntLE(out, outOffset + 4 * k, this.readIntLE(out, outOffset + 4 * k) ^ r[k + 1] ^ columnPass[k + 1]);
			this.writeIntLE(out, outOffset + 4 * k + 4, this.readIntLE(out, outOffset + 4 * k + 4) ^ r[k] ^ columnPass[k]);
		}

	}
}
