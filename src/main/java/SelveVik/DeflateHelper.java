package SelveVik;

/**
 * Compresses data and handles the four-byte trailer of the
 * deflate stream.
 */
class DeflateHelper {
	/**
	 * The four bytes that may end a flushed deflate stream.
	 */
	private static final byte[] TRAILER = {0x00, 0x00, (byte)0xff, (byte)0xff};
	
	/**
	 * The resettable buffer receiving the compressed data.
	 */
	private ResettableByteStream buffer = null;
	
	/**
	 * The compressing stream writing into the buffer.
	 */
	private DeflatingOutputStream compressor = null;


	/**
	 * Creates a new instance.<br>
	 */
	public DeflateHelper() {
		buffer = new ResettableByteStream();
		compressor = new DeflatingOutputStream(buffer);
	}

	// ========================================================================
	// PUBLIC APPLICATION LEVEL
	// ========================================================================

	/**
	 * Compresses the given bytes.
	 *
	 * @param bytes  the bytes to compress.
	 * @param offset  the initial offset in the array <var>bytes</var>.
	 * @param length  the number of bytes to compress.
	 * @param complete  tells whether to complete the data stream.
	 * @return  the compressed bytes.
	 * @throws ProtocolException  the bytes could not be compressed.
	 */
	public byte[] compress(final byte[] bytes, final int offset, final int length, final boolean complete) {
		try {
			compressor.write(bytes, offset, length);
			// Closing completes the stream, flushing keeps it open.
			if(complete) {
				compressor.close();
			} else {
				compressor.flush();
			}
			// Takes the bytes produced so far from the buffer.
			return buffer.drainBytes();
		} catch(Exception e) {
			// Any failure, including writing after close, is rethrown as ProtocolException with
			// code 0.
			throw new ProtocolException(0, "Failed to compress the data: " + ProtocolException.describe(e));
		}
	}

	/**
	 * Strips the four trailing bytes if present resp. appends a
	 * zero byte if not.
	 *
	 * @param bytes  the bytes to process.
	 * @return the processed bytes.
	 */
	public static byte[] stripTrailer(final byte[] bytes) {
		byte[] output = bytes;
		// Null and empty input are returned unchanged.
		if(output != null && output.length != 0) {
			if(ByteBuilder.endsWith(output, TRAILER)) {
				// For example, a 10-byte input ending in the trailer becomes 6 bytes.
				output = StringUtil.subarray(output, 0, output.length - 4);
			} else {
				// The new last byte stays zero.
				output = new byte[output.length + 1];
				System.arraycopy(bytes, 0, output, 0, bytes.length);
			}
		}
		return output;
	}

	/**
	 * Appends the four trailing bytes if not present already.
	 *
	 * @param bytes  the bytes to process.
	 * @return the processed bytes.
	 */
	public static byte[] appendTrailer(final byte[] bytes) {
		byte[] output = bytes;
		// Null input is returned unchanged. Empty input gets the four trailer bytes.
		if(output != null && !ByteBuilder.endsWith(output, TRAILER)) {
			output = new byte[output.length + TRAILER.length];
			System.arraycopy(bytes, 0, output, 0, bytes.length);
			System.arraycopy(TRAILER, 0, output, bytes.length, TRAILER.length);
		}
		return output;
	}
}
