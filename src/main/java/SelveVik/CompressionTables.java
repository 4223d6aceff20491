/*
 * Builds a decompressor that fills four lookup tables and then starts from empty state: no
 * buffered bits, a new bit reader, a window sized 65536 and block state zero. Each length or
 * distance code maps to a base value plus a number of extra bits, so it covers base to base +
 * 2^extra − 1.
 */
package SelveVik;

public class CompressionTables extends InflaterEngine {
	public CompressionTables() {
		initTables();
		bitBuffer = 0;
		bitCount = 0;
		input = new BitReader();
		window = new InflateWindow(65536);
		blockState = 0;
	}

	/**
	 * Build the tables for decompression
	 */
	@Override
	protected void initTables() {
		// The index is reset to zero before each array, so every table starts at its first slot:
		// 29 length entries and 32 distance entries.
		int index = 0;
		// Each length base pairs with LENGTH_EXTRA at the same index. For example, index 8 has
		// base 11 and 1 extra bit, covering 11–12 before base 13. Index 27 reaches 227 + 31 = 258.
		LENGTH_BASE[index++] = 3;
		LENGTH_BASE[index++] = 4;
		LENGTH_BASE[index++] = 5;
		LENGTH_BASE[index++] = 6;
		LENGTH_BASE[index++] = 7;
		LENGTH_BASE[index++] = 8;
		LENGTH_BASE[index++] = 9;
		LENGTH_BASE[index++] = 10;
		LENGTH_BASE[index++] = 11;
		LENGTH_BASE[index++] = 13;
		LENGTH_BASE[index++] = 15;
		LENGTH_BASE[index++] = 17;
		LENGTH_BASE[index++] = 19;
		LENGTH_BASE[index++] = 23;
		LENGTH_BASE[index++] = 27;
		LENGTH_BASE[index++] = 31;
		LENGTH_BASE[index++] = 35;
		LENGTH_BASE[index++] = 43;
		LENGTH_BASE[index++] = 51;
		LENGTH_BASE[index++] = 59;
		LENGTH_BASE[index++] = 67;
		LENGTH_BASE[index++] = 83;
		LENGTH_BASE[index++] = 99;
		LENGTH_BASE[index++] = 115;
		LENGTH_BASE[index++] = 131;
		LENGTH_BASE[index++] = 163;
		LENGTH_BASE[index++] = 195;
		LENGTH_BASE[index++] = 227;
		// The final length entry breaks the ascending pattern: base 3 with 16 extra bits covers 3
		// to 3 + 65535 = 65538.
		LENGTH_BASE[index++] = 3;
		index = 0;
		LENGTH_EXTRA[index++] = 0;
		LENGTH_EXTRA[index++] = 0;
		LENGTH_EXTRA[index++] = 0;
		LENGTH_EXTRA[index++] = 0;
		LENGTH_EXTRA[index++] = 0;
		LENGTH_EXTRA[index++] = 0;
		LENGTH_EXTRA[index++] = 0;
		LENGTH_EXTRA[index++] = 0;
		LENGTH_EXTRA[index++] = 1;
		LENGTH_EXTRA[index++] = 1;
		LENGTH_EXTRA[index++] = 1;
		LENGTH_EXTRA[index++] = 1;
		LENGTH_EXTRA[index++] = 2;
		LENGTH_EXTRA[index++] = 2;
		LENGTH_EXTRA[index++] = 2;
		LENGTH_EXTRA[index++] = 2;
		LENGTH_EXTRA[index++] = 3;
		LENGTH_EXTRA[index++] = 3;
		LENGTH_EXTRA[index++] = 3;
		LENGTH_EXTRA[index++] = 3;
		LENGTH_EXTRA[index++] = 4;
		LENGTH_EXTRA[index++] = 4;
		LENGTH_EXTRA[index++] = 4;
		LENGTH_EXTRA[index++] = 4;
		LENGTH_EXTRA[index++] = 5;
		LENGTH_EXTRA[index++] = 5;
		LENGTH_EXTRA[index++] = 5;
		LENGTH_EXTRA[index++] = 5;
		LENGTH_EXTRA[index++] = 16;
		index = 0;
		// Each distance base pairs with DIST_EXTRA at the same index; for example, index 4 has
		// base 5 and 1 extra bit, covering 5–6 before base 7.
		DIST_BASE[index++] = 1;
		DIST_BASE[index++] = 2;
		DIST_BASE[index++] = 3;
		DIST_BASE[index++] = 4;
		DIST_BASE[index++] = 5;
		DIST_BASE[index++] = 7;
		DIST_BASE[index++] = 9;
		DIST_BASE[index++] = 13;
		DIST_BASE[index++] = 17;
		DIST_BASE[index++] = 25;
		DIST_BASE[index++] = 33;
		DIST_BASE[index++] = 49;
		DIST_BASE[index++] = 65;
		DIST_BASE[index++] = 97;
		DIST_BASE[index++] = 129;
		DIST_BASE[index++] = 193;
		DIST_BASE[index++] = 257;
		DIST_BASE[index++] = 385;
		DIST_BASE[index++] = 513;
		DIST_BASE[index++] = 769;
		DIST_BASE[index++] = 1025;
		DIST_BASE[index++] = 1537;
		DIST_BASE[index++] = 2049;
		DIST_BASE[index++] = 3073;
		DIST_BASE[index++] = 4097;
		DIST_BASE[index++] = 6145;
		DIST_BASE[index++] = 8193;
		DIST_BASE[index++] = 12289;
		DIST_BASE[index++] = 16385;
		DIST_BASE[index++] = 24577;
		DIST_BASE[index++] = 32769;
		// The last entry, base 49153 with 14 extra bits, reaches 49153 + 16383 = 65536, the window
		// size given in the constructor.
		DIST_BASE[index++] = 49153;
		index = 0;
		DIST_EXTRA[index++] = 0;
		DIST_EXTRA[index++] = 0;
		DIST_EXTRA[index++] = 0;
		DIST_EXTRA[index++] = 0;
		DIST_EXTRA[index++] = 1;
		DIST_EXTRA[index++] = 1;
		DIST_EXTRA[index++] = 2;
		DIST_EXTRA[index++] = 2;
		DIST_EXTRA[index++] = 3;
		DIST_EXTRA[index++] = 3;
		DIST_EXTRA[index++] = 4;
		DIST_EXTRA[index++] = 4;
		DIST_EXTRA[index++] = 5;
		DIST_EXTRA[index++] = 5;
		DIST_EXTRA[index++] = 6;
		DIST_EXTRA[index++] = 6;
		DIST_EXTRA[index++] = 7;
		DIST_EXTRA[index++] = 7;
		DIST_EXTRA[index++] = 8;
		DIST_EXTRA[index++] = 8;
		DIST_EXTRA[index++] = 9;
		DIST_EXTRA[index++] = 9;
		DIST_EXTRA[index++] = 10;
		DIST_EXTRA[index++] = 10;
		DIST_EXTRA[index++] = 11;
		DIST_EXTRA[index++] = 11;
		DIST_EXTRA[index++] = 12;
		DIST_EXTRA[index++] = 12;
		DIST_EXTRA[index++] = 13;
		DIST_EXTRA[index++] = 13;
		DIST_EXTRA[index++] = 14;
		DIST_EXTRA[index++] = 14;
	}

}
