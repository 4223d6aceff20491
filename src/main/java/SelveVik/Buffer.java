/*
 * Decodes a DEFLATE stream in steps. setInput appends compressed bytes to a BitReader. inflate
 * drives decodeBlock, which moves between block states (0 block header, 1 to 3 stored data, 6
 * dynamic Huffman header, 8 compressed codes, 7 done) and writes decoded bytes into a 32768-byte
 * InflateWindow; inflate then copies them from the window into the caller's array. A decoding step
 * that runs short of input returns false and keeps its state, so a later call after more setInput
 * resumes at the same step. inflateAll wraps this for one-shot use, and read, available and
 * decompress forward to inflate, getAvailableOutput and inflateAll.
 */
package SelveVik;

/**
 * Decoder for DEFLATE compressed data.
 *
 * Compressed input is appended with setInput and the decoded
 * bytes are taken out with inflate.
 */
public class Buffer {

  //Used by a few decode methods

  protected static int[] LENGTH_BASE = new int[29];
  /**
   * Indexed by length symbol minus 257: LENGTH_BASE holds the smallest match length for that
   * symbol and LENGTH_EXTRA the number of bits added to it. For example, symbol 265 is index 8,
   * with base 11 and 1 extra bit, giving lengths 11 or 12.
   */
  protected static int[] LENGTH_EXTRA = new int[29];
  /**
   * Indexed by distance symbol: a base distance plus DIST_EXTRA bits. For example, symbol 29 gives
   * 24577 plus 13 bits, reaching at most 24577 + 8191 = 32768, which is the window size.
   */
  protected static int[] DIST_BASE = new int[32];
  protected static int[] DIST_EXTRA = new int[32];

  /**
   * Fills the static tables, which every instance shares. Each constructor call writes the same
   * values again. Entries 0 to 29 of the distance tables are written.
   */
  protected void initTables(){
    int i = 0;
    LENGTH_BASE[i++] = 3;
    LENGTH_BASE[i++] = 4;
    LENGTH_BASE[i++] = 5;
    LENGTH_BASE[i++] = 6;
    LENGTH_BASE[i++] = 7;
    LENGTH_BASE[i++] = 8;
    LENGTH_BASE[i++] = 9;
    LENGTH_BASE[i++] = 10;
    LENGTH_BASE[i++] = 11;
    LENGTH_BASE[i++] = 13;
    LENGTH_BASE[i++] = 15;
    LENGTH_BASE[i++] = 17;
    LENGTH_BASE[i++] = 19;
    LENGTH_BASE[i++] = 23;
    LENGTH_BASE[i++] = 27;
    LENGTH_BASE[i++] = 31;
    LENGTH_BASE[i++] = 35;
    LENGTH_BASE[i++] = 43;
    LENGTH_BASE[i++] = 51;
    LENGTH_BASE[i++] = 59;
    LENGTH_BASE[i++] = 67;
    LENGTH_BASE[i++] = 83;
    LENGTH_BASE[i++] = 99;
    LENGTH_BASE[i++] = 115;
    LENGTH_BASE[i++] = 131;
    LENGTH_BASE[i++] = 163;
    LENGTH_BASE[i++] = 195;
    LENGTH_BASE[i++] = 227;
    LENGTH_BASE[i++] = 258;
    int extraIndex = 0;
    LENGTH_EXTRA[extraIndex++] = 0;
    LENGTH_EXTRA[extraIndex++] = 0;
    LENGTH_EXTRA[extraIndex++] = 0;
    LENGTH_EXTRA[extraIndex++] = 0;
    LENGTH_EXTRA[extraIndex++] = 0;
    LENGTH_EXTRA[extraIndex++] = 0;
    LENGTH_EXTRA[extraIndex++] = 0;
    LENGTH_EXTRA[extraIndex++] = 0;
    LENGTH_EXTRA[extraIndex++] = 1;
    LENGTH_EXTRA[extraIndex++] = 1;
    LENGTH_EXTRA[extraIndex++] = 1;
    LENGTH_EXTRA[extraIndex++] = 1;
    LENGTH_EXTRA[extraIndex++] = 2;
    LENGTH_EXTRA[extraIndex++] = 2;
    LENGTH_EXTRA[extraIndex++] = 2;
    LENGTH_EXTRA[extraIndex++] = 2;
    LENGTH_EXTRA[extraIndex++] = 3;
    LENGTH_EXTRA[extraIndex++] = 3;
    LENGTH_EXTRA[extraIndex++] = 3;
    LENGTH_EXTRA[extraIndex++] = 3;
    LENGTH_EXTRA[extraIndex++] = 4;
    LENGTH_EXTRA[extraIndex++] = 4;
    LENGTH_EXTRA[extraIndex++] = 4;
    LENGTH_EXTRA[extraIndex++] = 4;
    LENGTH_EXTRA[extraIndex++] = 5;
    LENGTH_EXTRA[extraIndex++] = 5;
    LENGTH_EXTRA[extraIndex++] = 5;
    LENGTH_EXTRA[extraIndex++] = 5;
    LENGTH_EXTRA[extraIndex++] = 0;

    int distIndex = 0;
    DIST_BASE[distIndex++] = 1;
    DIST_BASE[distIndex++] = 2;
    DIST_BASE[distIndex++] = 3;
    DIST_BASE[distIndex++] = 4;
    DIST_BASE[distIndex++] = 5;
    DIST_BASE[distIndex++] = 7;
    DIST_BASE[distIndex++] = 9;
    DIST_BASE[distIndex++] = 13;
    DIST_BASE[distIndex++] = 17;
    DIST_BASE[distIndex++] = 25;
    DIST_BASE[distIndex++] = 33;
    DIST_BASE[distIndex++] = 49;
    DIST_BASE[distIndex++] = 65;
    DIST_BASE[distIndex++] = 97;
    DIST_BASE[distIndex++] = 129;
    DIST_BASE[distIndex++] = 193;
    DIST_BASE[distIndex++] = 257;
    DIST_BASE[distIndex++] = 385;
    DIST_BASE[distIndex++] = 513;
    DIST_BASE[distIndex++] = 769;
    DIST_BASE[distIndex++] = 1025;
    DIST_BASE[distIndex++] = 1537;
    DIST_BASE[distIndex++] = 2049;
    DIST_BASE[distIndex++] = 3073;
    DIST_BASE[distIndex++] = 4097;
    DIST_BASE[distIndex++] = 6145;
    DIST_BASE[distIndex++] = 8193;
    DIST_BASE[distIndex++] = 12289;
    DIST_BASE[distIndex++] = 16385;
    DIST_BASE[distIndex++] = 24577;

    int distExtraIndex = 0;
    DIST_EXTRA[distExtraIndex++] = 0;
    DIST_EXTRA[distExtraIndex++] = 0;
    DIST_EXTRA[distExtraIndex++] = 0;
    DIST_EXTRA[distExtraIndex++] = 0;
    DIST_EXTRA[distExtraIndex++] = 1;
    DIST_EXTRA[distExtraIndex++] = 1;
    DIST_EXTRA[distExtraIndex++] = 2;
    DIST_EXTRA[distExtraIndex++] = 2;
    DIST_EXTRA[distExtraIndex++] = 3;
    DIST_EXTRA[distExtraIndex++] = 3;
    DIST_EXTRA[distExtraIndex++] = 4;
    DIST_EXTRA[distExtraIndex++] = 4;
    DIST_EXTRA[distExtraIndex++] = 5;
    DIST_EXTRA[distExtraIndex++] = 5;
    DIST_EXTRA[distExtraIndex++] = 6;
    DIST_EXTRA[distExtraIndex++] = 6;
    DIST_EXTRA[distExtraIndex++] = 7;
    DIST_EXTRA[distExtraIndex++] = 7;
    DIST_EXTRA[distExtraIndex++] = 8;
    DIST_EXTRA[distExtraIndex++] = 8;
    DIST_EXTRA[distExtraIndex++] = 9;
    DIST_EXTRA[distExtraIndex++] = 9;
    DIST_EXTRA[distExtraIndex++] = 10;
    DIST_EXTRA[distExtraIndex++] = 10;
    DIST_EXTRA[distExtraIndex++] = 11;
    DIST_EXTRA[distExtraIndex++] = 11;
    DIST_EXTRA[distExtraIndex++] = 12;
    DIST_EXTRA[distExtraIndex++] = 12;
    DIST_EXTRA[distExtraIndex++] = 13;
    DIST_EXTRA[distExtraIndex++] = 13;
  }

  // END Used by a few decode methods

	public Buffer(){
		
		// decodeCompressed indexes these tables directly, so they must be filled before any
		// decoding.
		initTables();

		// no input or output read yet
		inputTotal = 0;
		outputTotal = 0;

		input = new BitReader();
		// 32768 bytes covers the farthest back-reference the distance tables can produce.
		window = new InflateWindow(32768);

		// in the first state, waiting for a block
		blockState = 0;
	}

	/* Returns whether the last block has been decoded
	 * and all of its output has been taken
	 */
	public boolean isFinished() {
		// Output still waiting in the window counts as unfinished, so a caller looping on
		// isFinished keeps calling inflate until the window is drained.
		return ((blockState == 7) && window.getFilled() == 0);
	}

	// number of decoded bytes waiting in the window
	public int getAvailableOutput(){
		return window.getFilled();
	}

	// do we need input?  return true when we need input
	public boolean needsInput() {
		return input.isEmpty();
	}

	protected BitReader input;
	protected InflateWindow window;

	/**
	 * Block-level state for decodeBlock: 0 header, 1 and 2 stored lengths, 3 stored data, 6
	 * dynamic header, 8 compressed codes, 7 done.
	 */
	protected int blockState;

	/**
	 * Sub-state inside a compressed block: 10 literal or length symbol, 11 length extra bits, 12
	 * distance symbol, 13 distance extra bits and copy.
	 */
	int  codeState;
	/**
	 * Shared by the length and distance steps. State 12 overwrites it with the distance count, so
	 * state 13 reads distance bits.
	 */
	int  extraBitCount = 0;                 /* number of extra bits needed */

	int  copyLength = 0;
	int  copyDistance = 0;

	int  storedLength = 0;                  /* this many bytes left to copy */

	/**
	 * Sum of len over all setInput calls, whether or not those bytes have been decoded yet.
	 */
	protected int inputTotal;     /* total bytes read so far */
	/**
	 * Sum of the bytes inflate has copied out to callers.
	 */
	protected int outputTotal;    /* total bytes written to output */

	private DynamicHuffmanDecoder dynamicDecoder;

	/**
	 * Replaced for each block: fixed trees for block type 1, and trees from dynamicDecoder for
	 * type 2.
	 */
	private HuffmanTree literalTree;
	private HuffmanTree distanceTree;

	/**
         * Whether the current block is marked as the last block
	 * of the stream.
         */
	private boolean lastBlock = false;

	/**
	 * Decodes symbols into the window while at least 258 bytes are free, the longest possible
	 * match, so a literal or a copy always fits. Returns true when it should be called again
	 * (window nearly full, or block ended with blockState back at 0). Returns false when input
	 * runs out. codeState, copyLength, copyDistance and extraBitCount persist, so the next call
	 * resumes at the step that stopped.
	 */
	private boolean decodeCompressed() {
		int freeSpace;

		freeSpace = window.getFreeSpace();
		while (freeSpace >= 258) {

			switch (codeState) {
			case 10: //STATE_INIT_CODE_STATE
				{
					int symbol;
					// Symbols 0 to 255 have no bits above the low eight; these are literals and go
					// straight into the window. The loop exits on -1 (not enough input), 256, or a
					// length symbol of 257 or above.
					while (((symbol = literalTree.decodeSymbol(input)) & ~0xff) == 0) {
						window.putByte(symbol);
						// Stops once fewer than 258 bytes are free, so the next match is sure to
						// have room.
						if (--freeSpace < 258)
							return true;
					}
					if (symbol == -1) {
						return false;
					}

					// End-of-block symbol: the next decodeBlock call reads a new block header.
					if (symbol == 256) {
						blockState = 0;
						return true;
					}

					// For example, symbol 257 gives copyLength 3 with no extra bits; symbol 284
					// gives 227 plus 5 bits.
					copyLength = LENGTH_BASE[symbol - 257];
					extraBitCount = LENGTH_EXTRA[symbol - 257];
					codeState = 11; // STATE_READ_HUFFMAN_LEN_EXTRA;
				}
			// Reached by falling through from state 10, or directly when an earlier call ran out
			// of bits here.
			case 11: //STATE_READ_HUFFMAN_LEN_EXTRA
				if (extraBitCount > 0) {
					// peekBits comes before skipBits, so a short read consumes nothing and this
					// step can be retried unchanged.
					int more = input.peekBits(extraBitCount);
					if (more < 0) {
						return false;
					}
					copyLength += more;
					input.skipBits(extraBitCount);
				}

				codeState = 12;//STATE_INIT_HUFFMAN_STATE;
			case 12: //STATE_INIT_HUFFMAN_STATE
				{
					int symbol = distanceTree.decodeSymbol(input);
					if (symbol == -1) {
						return false;
					}
					copyDistance = DIST_BASE[symbol];
					extraBitCount = DIST_EXTRA[symbol];

					codeState = 13;//STATE_INIT_HUFLEN_STATE;
					break;
				}
			// Resuming here means the length and distance symbols are already decoded; only the
			// distance extra bits and the copy remain.
			case 13: //STATE_INIT_HUFLEN_STATE
				break;
			default:
				continue;
			}

			// Holds the match back with state 13 until enough of the window has been drained.
			if (copyLength > freeSpace) {
				return true;
			}

			// Distance extra bits are read only after the room check, so a held-back match has not
			// yet consumed them.
			if (extraBitCount > 0) {
				int more = input.peekBits(extraBitCount);
				if (more < 0) {
					return false;
				}
				copyDistance += more;
				input.skipBits(extraBitCount);
			}

			window.copyMatch(copyLength, copyDistance);
			freeSpace -= copyLength;

			// Back to reading a literal or length symbol for the next loop pass.
			codeState = 10;//STATE_INIT_CODE_STATE;
		}
		return true;
	}


	/**
	 * Decode more data into the window.
	 * @return false when more input is needed or decoding is done,
	 *   otherwise true
	 */
	protected boolean decodeBlock() throws ProtocolException {
		// Any exception raised below is caught at the end and replaced by one with code 101 and a
		// generic message. This includes the ProtocolExceptions for a bad block type or length.
		try{
			switch (blockState) {
			case 0:
				// The block flagged last has already been decoded, so no further header bits are
				// read.
				if (lastBlock) {
					/* We've seen last block. */
					/* Don't read further */
					blockState = 7;//STATE_DONE;
					return false;
				}
				/* read block type */
				int i = input.readBits(3);
				// -1 means the three header bits are not available yet; state stays 0 so they are
				// requested again later.
				if (i == -1) {
					return false;
				}

				// Bit 0 is the last-block flag and the next two bits are the block type. For
				// example, i = 5 (binary 101) marks the last block, with type 2 (dynamic).
				lastBlock = ((i & 1) == 1); /* bfinal - last block flag */

				i = (i >> 1);
				switch (i) {
				case 0:
					/* stored block */
					input.alignToByte();
					blockState = 1;//STATE_READ_STORED_LENGTH;
					return true;
				case 1:
					/* fixed block */
					literalTree = HuffmanTree.fixedLiteralTree();
					distanceTree = HuffmanTree.fixedDistanceTree();
					codeState = 10;//STATE_INIT_CODE_STATE;
					blockState = 8;//STATE_DECODE_COMPRESSED;
					return true;
				case 2:
					/* dynamic codes block */
					blockState = 6;//STATE_READ_DYNAMIC_CODE_HEADER;
					dynamicDecoder = new DynamicHuffmanDecoder();
					return true;
				default:
					/* illegal block type */
					throw new ProtocolException(101, "Unknown block type.");
				}
			case 1:
				/* read length */
				storedLength = input.readBits(16);
				if (storedLength == -1) {
					return false;
				}
				blockState = 2;//STATE_READ_STORED_COMP_LENGTH;
			case 2:
				/* read one's complement length */
				i = input.readBits(16);
				if (i == -1) {
					return false;
				}
				// The second 16-bit field must be the one's complement of the first. For example,
				// a length of 5 (0x0005) requires 0xFFFA.
				if ((i ^ 0xffff) != storedLength) {
					throw new ProtocolException(101, "Bad length.");
				}

				blockState = 3;//STATE_DATA_IN_STORED;

			case 3:
				// read input and write into output
				int copied = window.readFrom(input, storedLength);
				storedLength -= copied;

				if (storedLength == 0) {
					/* end of stored block to process */
					blockState = 0;//STATE_BLOCK0;
					return true;
				}

				// Returning false when input is exhausted ends inflate's decode loop; true lets it
				// drain the window and come back.
				if (input.isEmpty())
					return false;

				return true;

			case 6:
				// readHeader returns false while the dynamic header is incomplete; the same
				// dynamicDecoder is asked again on the next call.
				if (!dynamicDecoder.readHeader(input)) {
					return false;
				}
				this.literalTree = dynamicDecoder.getLiteralTree();
				distanceTree = dynamicDecoder.getDistanceTree();
				blockState = 8;//STATE_DECODE_COMPRESSED;
				// Falls through into state 8 so decoding starts in the same call.
				codeState = 10;//STATE_INIT_CODE_STATE;

			case 8:
				return decodeCompressed();

			case 7:
				return false;

			default:
				throw new ProtocolException(199, "End of case statement.");
			}
		} catch(Exception ex){
			throw new ProtocolException(101, "Error decoding compressed data.");
		}
	}

	

	/**
	 * Only buffers the bytes; nothing is decoded until inflate runs.
	 */
	public void setInput(byte[] inputBuffer, int offset, int len)
	throws ProtocolException {
		input.appendBytes(inputBuffer, offset, len);
		inputTotal += len;
	}

	
	/**
	 * Writes up to len decoded bytes into outputBuffer from offset and returns how many it wrote,
	 * which may be 0. It drains bytes already in the window, then calls decodeBlock until the
	 * request is met, or until decoding stops and the window is empty. Once the request is met, it
	 * keeps decoding until the window holds output again, so getAvailableOutput shows whether
	 * another call would yield more. For example, with len 4096 and 1000 bytes ready, it copies
	 * 1000, decodes, and copies again.
	 */
	public int inflate(byte[] outputBuffer, int offset, int len)
	throws ProtocolException {
		// A zero or negative length throws code 199 instead of returning 0.
		if (len <= 0) {
			throw new ProtocolException(199, "Can't inflate <= 0 bytes of input.");
		}

		int more;
        int outputOffset = 0;
		do {
			more = window.copyOut(outputBuffer, offset, len);
			offset += more;
			outputOffset+=more;
			outputTotal += more;
			len -= more;
			if (len == 0) {
				/* Output buffer is full; decode until output is available */
				while (window.getFilled() <= 0 && decodeBlock())
					; // repeat until no more output generated
				return outputOffset;
			}
		} while (decodeBlock() || window.getFilled() > 0);

		return outputOffset;

	}

	
	/**
	 * Appends the given bytes, then decodes all that the buffered input allows in 4096-byte
	 * rounds. Each round allocates a new array, with earlier output placed before the new chunk so
	 * the stream order is kept. The loop ends when inflate leaves the window empty, so a stream
	 * that stops partway returns the bytes decoded so far.
	 */
	public byte[] inflateAll(byte[] buffer, int offset, int numBytes) throws ProtocolException {
		// Only the numBytes bytes starting at offset are appended.
		setInput(buffer, offset, numBytes);

        int outputOffset = 0;

        byte[] output = new byte[0];
        final byte[] outputBuffer = new byte[(1024 * 4)];

        do {
            outputOffset = 0;

            outputOffset = inflate(outputBuffer, 0, outputBuffer.length);

            if (outputOffset > 0) {
                byte[] outputTemp = new byte[output.length + outputOffset];

                System.arraycopy(outputBuffer, 0, outputTemp, output.length,
                    outputOffset);

                if (output.length > 0) {
                    System.arraycopy(output, 0, outputTemp, 0, output.length);
                }

                output = outputTemp;
            }
        } while (getAvailableOutput() > 0);

        return output;
	}

	
	public int getInputAvailable() {
		return input.getAvailableBytes();
	}

	/**
	 * Returns compressed-input bytes still held by the bit reader, not decoded output. The reader
	 * is aligned to a byte boundary before reading.
	 */
	public byte[] getAllOutput(){
		byte[] b = new byte[input.getAvailableBytes()];
		
		input.alignToByte();
		input.readBytes(b, 0, b.length);
		
		return b;
	}

	/**
	 * Same as getAllOutput but limited to n bytes; an n larger than the buffered input is capped
	 * at the buffered count.
	 */
	public byte[] getOutput(int n){
		
		if(n > getInputAvailable()){
			n = getInputAvailable();
		}
		byte[] b = new byte[n];
		
		input.alignToByte();
		input.readBytes(b, 0, b.length);
		
		return b;
	}
	
	// The names the AS2 and WebSocket callers use.
	public int read(byte[] outputBuffer, int offset, int len) throws ProtocolException {
		return inflate(outputBuffer, offset, len);
	}

	public int available() {
		return getAvailableOutput();
	}

	public byte[] decompress(byte[] buffer, int offset, int numBytes) throws ProtocolException {
		return inflateAll(buffer, offset, numBytes);
	}

    /**
     * Always throws, with code 150.
     */
    public void throwEndsEarly(){
		throw new ProtocolException(150, "Deflated stream ends early.");
	}
}
