package SelveVik;

/**
 * The deflate decoder, Buffer, under the name the decompressing streams and the other decoders
 * (Deflate64, PPMd, the block reader) use, with the input accessors those streams call.
 */
class InflaterEngine extends Buffer {
	// Bit state of the decoders that read their own bits; the deflate decoder keeps it in input.
	protected int bitBuffer;
	protected int bitCount;

	public InflaterEngine() {
		super();
	}

	/** The input ended: whatever was not decoded by now is cut short. */
	public void endOfInput() {
		throwEndsEarly();
	}

	/** Up to n input bytes not used by the decoder (a trailer after the compressed data). */
	public byte[] getRemaining(int n) {
		return getOutput(n);
	}

	public int getRemaining() {
		return getInputAvailable();
	}

	public int getRemainingInput() {
		return getInputAvailable();
	}
}
