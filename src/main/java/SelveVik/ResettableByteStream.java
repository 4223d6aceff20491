/*
 * In-memory output stream that collects written bytes in a ByteBuilder. drainBytes returns the
 * bytes and empties the buffer, so writing can go on afterwards. After close every write throws
 * IOException, but drainBytes still works.
 */
package SelveVik;

import java.io.IOException;
import java.io.OutputStream;

class ResettableByteStream extends OutputStream {
	private ByteBuilder buffer;
	private boolean closed;

	public ResettableByteStream() {
		buffer = new ByteBuilder();
		closed = false;
	}

	@Override
	public void write(final int b) throws IOException {
		if (closed) {
			throw new IOException("Output stream was already closed.");
		}

		buffer.appendByte((byte) (b & 0xff));
	}

	@Override
	public void write(final byte[] b, int off, int len) throws IOException {
		if (closed) {
			throw new IOException("Output stream was already closed.");
		}

		buffer.append(b, off, len);
	}

	@Override
	public void close() throws IOException {
		closed = true;
	}

	public byte[] drainBytes() {
		byte[] data;

		data = buffer.toBytes();
		buffer.reset();
		return data;
	}
}
