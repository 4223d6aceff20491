package SelveVik;

import java.io.IOException;

/**
 * An instream that reads from a byte array.
 */
public class ByteArrayStream extends PacketInput {

	/** The empty data to put in the buffer if none is passed. */
	private static byte[] EMPTY = new byte[0];
	/** The buffer where all instream data is located. */
	private byte[] data;
	/** The position of the last byte read. */
	private int position;
	/** The actual length of the buffer. */
	private int length;
	/** Mark position, -1 when unset. */
	private int mark = -1;


	/**
	 * Creates a buffer from a given buffer of bytes to use for the instream.
	 *
	 * @param paramData
	 *            The bytes to use as the instream.
	 */
	public ByteArrayStream(final byte[] paramData) {
		// position is the index of the last byte read, so -1 means nothing has been read yet and
		// the next read returns data[0].
		this.position = -1;
		if (paramData != null) {
			this.data = paramData;
			this.length = paramData.length;
		} else {
			// A null input gets the shared empty array, so length is 0 and hasRemaining() starts
			// false.
			this.data = EMPTY;
			this.length = 0;
		}
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public int available() throws IOException {
		// For example, with length 5 after two reads (position 1), 5 - 2 = 3 bytes remain.
		return (this.length - (this.position + 1));
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public boolean isAvailable() throws IOException {
		return (this.position + 1) < this.length;
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public int read() throws IOException {
		// The pre-increment moves to the next byte, and the mask returns it as 0..255. Reading
		// past the end throws ArrayIndexOutOfBoundsException instead of returning -1.
		return this.data[++this.position] & 0xFF;
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public int readInto(byte[] buffer, int offset, int numBytes)
			throws IOException {
		// Exactly numBytes are copied with no clamping to what is available. Asking for more than
		// available() throws from arraycopy.
		System.arraycopy(this.data, this.position + 1, buffer, offset, numBytes);
		position += numBytes;
		return numBytes;
	}
}
