/*
 * Produces pseudo-random ints from a 256-word internal memory and hands them out in batches of
 * 256. The constructor and seed call mix, which stirs eight accumulators, fills memory (folding in
 * seed words when asked), then calls generate to fill results. nextInt reads results from index
 * 255 down to 0 and calls generate again once the batch is used up. isaacA, isaacB and isaacC
 * carry over between batches, so seed clears them before mixing.
 */
package SelveVik;

// ISAAC pseudo-random number generator
public class IsaacRandom {
	/**
	 * Index of the next result; mix sets it to 256 so the first nextInt returns results[255].
	 */
	private int count;
	/**
	 * Holds the current batch of outputs; during seeding it first holds the seed words that mix
	 * reads.
	 */
	private int[] results;
	private int[] memory = new int[256];
	/**
	 * These three persist across generate calls; isaacC rises by one per batch and feeds isaacB.
	 */
	private int isaacA;
	private int isaacB;
	private int isaacC;

	public IsaacRandom() {
		this.results = new int[256];
		mix(false);
	}

	public int nextInt() {
		// The test uses the old value: with count at 1 this returns results[0], and the next call
		// finds 0, refills and returns results[255].
		if (count-- == 0) {
			generate();
			count = 255;
		}
		return results[count];
	}

	public void seed(int[] newSeed) {
		this.memory = new int[256];
		this.results = new int[256];
		this.isaacA = 0;
		this.isaacB = 0;
		this.isaacC = 0;
		// Copies at most 256 words: a shorter seed leaves the other words zero and extra words are
		// ignored.
		System.arraycopy(newSeed, 0, results, 0,
				results.length < newSeed.length ? results.length
						: newSeed.length);
		mix(true);
	}

	/**
	 * The four opening rounds stir the accumulators before any memory word is written.
	 */
	private void mix(boolean useSeed) {
		int a = -1640531527;
		int b = -1640531527;
		int c = -1640531527;
		int d = -1640531527;
		int e = -1640531527;
		int f = -1640531527;
		int g = -1640531527;
		int h = -1640531527;
		for (int i = 0; i < 4; ++i) {
			a ^= b << 11;
			d += a;
			b += c;
			b ^= c >>> 2;
			e += b;
			c += d;
			c ^= d << 8;
			f += c;
			d += e;
			d ^= e >>> 16;
			g += d;
			e += f;
			e ^= f << 10;
			h += e;
			f += g;
			f ^= g >>> 4;
			a += f;
			g += h;
			g ^= h << 8;
			b += g;
			h += a;
			h ^= a >>> 9;
			c += h;
			a += b;
		}
		// The first pass adds seed words into the accumulators per block of eight; the second pass
		// folds that memory back in, starting from accumulators that already depend on all seed
		// words.
		if (useSeed) {
			for (int i = 0; i < 256; i += 8) {
				a += results[i];
				b += results[i + 1];
				c += results[i + 2];
				d += results[i + 3];
				e += results[i + 4];
				f += results[i + 5];
				g += results[i + 6];
				h += results[i + 7];
				a ^= b << 11;
				d += a;
				b += c;
				b ^= c >>> 2;
				e += b;
				c += d;
				c ^= d << 8;
				f += c;
				d += e;
				d ^= e >>> 16;
				g += d;
				e += f;
				e ^= f << 10;
				h += e;
				f += g;
				f ^= g >>> 4;
				a += f;
				g += h;
				g ^= h << 8;
				b += g;
				h += a;
				h ^= a >>> 9;
				c += h;
				a += b;
				memory[i] = a;
				memory[i + 1] = b;
				memory[i + 2] = c;
				memory[i + 3] = d;
				memory[i + 4] = e;
				memory[i + 5] = f;
				memory[i + 6] = g;
				memory[i + 7] = h;
			}
			for (int i = 0; i < 256; i += 8) {
				a += memory[i];
				b += memory[i + 1];
				c += memory[i + 2];
				d += memory[i + 3];
				e += memory[i + 4];
				f += memory[i + 5];
				g += memory[i + 6];
				h += memory[i + 7];
				a ^= b << 11;
				d += a;
				b += c;
				b ^= c >>> 2;
				e += b;
				c += d;
				c ^= d << 8;
				f += c;
				d += e;
				d ^= e >>> 16;
				g += d;
				e += f;
				e ^= f << 10;
				h += e;
				f += g;
				f ^= g >>> 4;
				a += f;
				g += h;
				g ^= h << 8;
				b += g;
				h += a;
				h ^= a >>> 9;
				c += h;
				a += b;
				memory[i] = a;
				memory[i + 1] = b;
				memory[i + 2] = c;
				memory[i + 3] = d;
				memory[i + 4] = e;
				memory[i + 5] = f;
				memory[i + 6] = g;
				memory[i + 7] = h;
			}
		} else {
			// Without a seed only the fixed stirring fills memory, so every unseeded instance
			// gives the same sequence.
			for (int i = 0; i < 256; i += 8) {
				a ^= b << 11;
				d += a;
				b += c;
				b ^= c >>> 2;
				e += b;
				c += d;
				c ^= d << 8;
				f += c;
				d += e;
				d ^= e >>> 16;
				g += d;
				e += f;
				e ^= f << 10;
				h += e;
				f += g;
				f ^= g >>> 4;
				a += f;
				g += h;
				g ^= h << 8;
				b += g;
				h += a;
				h ^= a >>> 9;
				c += h;
				a += b;
				memory[i] = a;
				memory[i + 1] = b;
				memory[i + 2] = c;
				memory[i + 3] = d;
				memory[i + 4] = e;
				memory[i + 5] = f;
				memory[i + 6] = g;
				memory[i + 7] = h;
			}
		}
		generate();
		count = 256;
	}

	/**
	 * Two halves each update 128 words: k runs 0 to 127 while j reads memory 128 to 255, then k
	 * runs 128 to 255 while j reads 0 to 127.
	 */
	private void generate() {
		int b;
		int x;
		int j = 128;
		// As a mask this keeps bits 2 to 9, and the shift by 2 gives an index 0 to 255: x = 0x1234
		// gives 0x234, then 141.
		int fi = 1020;
		isaacC++;
		isaacB += isaacC;
		int k;
		// Each pass handles four words, moving k three times inside the body and once in the
		// header, with isaacA shifted by 13, 6, 2 and 16 in turn.
		for (k = 0; k < 128; ++k) {
			x = memory[k];
			isaacA ^= isaacA << 13;
			isaacA += memory[j++];
			memory[k] = b = memory[((x & fi) >>> 2)] + isaacA + isaacB;
			// Bits 10 to 17 of b pick the word: b >>> 8 masked with fi, then shifted right by 2.
			isaacB = memory[((b >>> 8 & fi) >>> 2)] + x;
			this.results[k] = isaacB;

			x = memory[++k];
			isaacA ^= isaacA >>> 6;
			isaacA += memory[j++];
			memory[k] = b = memory[((x & fi) >>> 2)] + isaacA + isaacB;
			isaacB = memory[((b >>> 8 & fi) >>> 2)] + x;
			this.results[k] = isaacB;

			x = memory[++k];
			isaacA ^= isaacA << 2;
			isaacA += memory[j++];
			memory[k] = b = memory[((x & fi) >>> 2)] + isaacA + isaacB;
			isaacB = memory[((b >>> 8 & fi) >>> 2)] + x;
			this.results[k] = isaacB;

			x = memory[++k];
			isaacA ^= isaacA >>> 16;
			isaacA += memory[j++];
			memory[k] = b = memory[((x & fi) >>> 2)] + isaacA + isaacB;
			isaacB = memory[((b >>> 8 & fi) >>> 2)] + x;
			this.results[k] = isaacB;
		}
		// k carries on from 128, and the final ++k is needed because this header has no update
		// step.
		for (j = 0; j < 128;) {
			x = memory[k];
			isaacA ^= isaacA << 13;
			isaacA += memory[j++];
			memory[k] = b = memory[((x & fi) >>> 2)] + isaacA + isaacB;
			isaacB = memory[((b >>> 8 & fi) >>> 2)] + x;
			this.results[k] = isaacB;

			x = memory[++k];
			isaacA ^= isaacA >>> 6;
			isaacA += memory[j++];
			memory[k] = b = memory[((x & fi) >>> 2)] + isaacA + isaacB;
			isaacB = memory[((b >>> 8 & fi) >>> 2)] + x;
			this.results[k] = isaacB;

			x = memory[++k];
			isaacA ^= isaacA << 2;
			isaacA += memory[j++];
			memory[k] = b = memory[((x & fi) >>> 2)] + isaacA + isaacB;
			isaacB = memory[((b >>> 8 & fi) >>> 2)] + x;
			this.results[k] = isaacB;

			x = memory[++k];
			isaacA ^= isaacA >>> 16;
			isaacA += memory[j++];
			memory[k] = b = memory[((x & fi) >>> 2)] + isaacA + isaacB;
			isaacB = memory[((b >>> 8 & fi) >>> 2)] + x;
			this.results[k] = isaacB;
			++k;
		}
	}
	
}
