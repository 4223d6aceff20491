/*
 * Turns the inherited code-length table into a token stream. fixEmptyTable compresses runs,
 * updateFrequencies feeds the token counts to a second encoder, and writeTo emits the tokens
 * through that encoder with their extra bits. Both later methods read the tokens and the count
 * that fixEmptyTable leaves.
 */
package SelveVik;

/***************************************************************************
 * Run-length encodes a table of Huffman code lengths
 **************************************************************************/
class HuffmanRunEncoder extends HuffmanEncoder {
	// Encoding commands
	byte[] tokens;
	int[] distances;
	int[] lengths;
	int count = 0;

	public HuffmanRunEncoder(int offset, int max) {
		super(offset, max);
		count = 0;
	}

	/**
	 * Counts the entries from pos onward that equal b, stopping at the table end or after max
	 * matches.
	 */
	private int countRun(int b, int pos, int max) {
		int result = 0;
		while (pos < codeLengths.length && result < max && codeLengths[pos++] == b)
			result++;
		return result;
	}

	public void fixEmptyTable() {
		int pos = 0;
		tokens = new byte[codeLengths.length];
		distances = new int[codeLengths.length];
		lengths = new int[codeLengths.length];
		while (pos < codeLengths.length) {
			if (codeLengths[pos] == 0) {
				int count0 = 1 + countRun(0, pos + 1, 138 - 1);
				if (pos + count0 == codeLengths.length) {
					// Only zeroes remain; trailing zeroes are not written,
					// but an otherwise empty table still gets one code.
					if (count == 0)
						tokens[count++] = 0;
					return;
				}
				// Zero runs of 11 to 138 use token 18 with seven extra bits, and runs of 3 to 10
				// use token 17 with three. A run of 20 zeros becomes token 18 with extra value 9.
				if (count0 >= 11) {
					lengths[count] = 7;
					distances[count] = count0 - 11;
					tokens[count++] = 18;
					pos += count0;
				} else if (count0 >= 3) {
					lengths[count] = 3;
					distances[count] = count0 - 3;
					tokens[count++] = 17;
					pos += count0;
				} else {
					tokens[count++] = 0;
					pos++;
				}
			} else {
				int count0 = 1 + countRun(codeLengths[pos], pos + 1, 7 - 1);
				tokens[count++] = codeLengths[pos];
				pos++;
				// A repeated non-zero length is written once, then token 16 covers the next three
				// to six copies. Five 8s give token 8, then token 16 with extra value 1 in two
				// bits.
				if (count0 >= 4) {
					distances[count] = (byte) (count0 - 4);
					lengths[count] = 2;
					tokens[count++] = 16;
					pos += count0 - 1;
				}
			}
		}
	}

	// Writes the cached tokens to another output.
	public void writeTo(InputBuffer output, HuffmanEncoder next) {
		next.setOutput(output);
		for (int i = 0; i < count; i++) {
			next.writeSymbol(tokens[i]);
			if (tokens[i] > 15)
				output.writeBits(distances[i], lengths[i]);
		}
	}

	public void updateFrequencies(HuffmanEncoder next) {
		for (int i = 0; i < count; i++)
			next.frequencies[tokens[i]]++;
	}
}
