/*
 * Holds the adaptive probability tables, the four rep distances and the range-decoder state of an
 * LZMA-style model. The abstract inner classes add the tables for lengths and literals. Each reset
 * method restores every table through ShortArrays.fillDefault, and the outer reset also zeroes the
 * rep distances and resets the range decoder.
 */
package SelveVik;

abstract class LzmaModel {
	final int mask;
	final int[] reps = new int[4];
	final CompressionState rangeDecoder = new CompressionState();
	// models
	final short[][] isMatch = new short[12][16];
	final short[] isRep = new short[12];
	final short[] isRepG0 = new short[12];
	final short[] isRepG1 = new short[12];
	final short[] isRepG2 = new short[12];
	final short[][] isRep0Long = new short[12][16];
	final short[][] posSlot = new short[4][64];
	/**
	 * Ten tables whose sizes double every two entries, from 2 up to 32.
	 */
	final short[][] posDecoders = {
			new short[2], new short[2], new short[4], new short[4],
			new short[8], new short[8], new short[16], new short[16],
			new short[32], new short[32] };
	final short[] align = new short[16];

	/**
	 * Lengths 2 to 5 map to 0 to 3 and anything from 6 up maps to 3, giving a row of posSlot; len
	 * 4 gives 2 and len 9 gives 3.
	 */
	static final int getLenToPosState(int len) {
		len = len < 6 ? len - 2 : 3;
		return len;
	}

	LzmaModel(int dictSize) {
		// Low-bit mask of dictSize bits; dictSize 3 gives 7.
		mask = (1 << dictSize) - 1;
	}

	void reset() {
		reps[0] = 0;
		reps[1] = 0;
		reps[2] = 0;
		reps[3] = 0;
		rangeDecoder.reset();

		for (int i = 0; i < isMatch.length; i++) ShortArrays.fillDefault(isMatch[i]);
		ShortArrays.fillDefault(isRep);
		ShortArrays.fillDefault(isRepG0);
		ShortArrays.fillDefault(isRepG1);
		ShortArrays.fillDefault(isRepG2);
		for (int i = 0; i < isRep0Long.length; i++) ShortArrays.fillDefault(isRep0Long[i]);
		for (int i = 0; i < posSlot.length; i++) ShortArrays.fillDefault(posSlot[i]);
		for (int i = 0; i < posDecoders.length; i++) ShortArrays.fillDefault(posDecoders[i]);
		ShortArrays.fillDefault(align);
	}

	abstract class LenDecoder {
		final short[] choice = new short[2];
		final short[][] lowCoder = new short[16][8];
		final short[][] midCoder = new short[16][8];
		final short[] highCoder = new short[256];

		void reset() {
			ShortArrays.fillDefault(choice);
			for (int i = 0; i < lowCoder.length; i++) {
				ShortArrays.fillDefault(lowCoder[i]);
			}
			for (int i = 0; i < lowCoder.length; i++) {
				ShortArrays.fillDefault(midCoder[i]);
			}
			ShortArrays.fillDefault(highCoder);
		}
	}

	abstract class LiteralCoder {
		private final int lc;
		private final int lpMask;

		LiteralCoder(final int lc, final int lp) {
			this.lc = lc;
			lpMask = (1 << lp) - 1;
		}

		/**
		 * Takes the top lc bits of the previous byte and adds the low lp bits of the position
		 * shifted left by lc. With lc 3 and lp 2, prevByte 0xE0 gives 7, and pos 5 adds 1 << 3, so
		 * the index is 15.
		 */
		final int getIndex(final int prevByte, final int pos) {
			return (prevByte >> (8 - lc))
					+ ((pos & lpMask) << lc);
		}

		abstract class LiteralProbs {
			/**
			 * 768 probabilities for each literal context.
			 */
			final short[] probs = new short[0x300];

			void reset() {
				ShortArrays.fillDefault(probs);
			}
		}
	}
}
