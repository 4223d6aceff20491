/*
 * Wraps an InputStream with a 64 KiB buffer. Every read method drains the buffer first and, once
 * it is empty, refills it with one read of the wrapped stream. hasMore uses the same refill to
 * tell whether any data remains.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;

class BufferedInput extends InputStream {
	private InputStream in = null;
	private byte[] buffer = new byte[65536];
	private int bufferLimit = 0;
	private int bufferPos = 0;

	public BufferedInput( final InputStream in) {
		this.in = in;
	}

	public boolean hasMore() throws IOException {
		if( bufferPos >= bufferLimit) {
			// At end of stream bufferLimit becomes -1 and stays below bufferPos, so every later
			// call asks the wrapped stream again.
			bufferLimit = in.read( buffer);
			bufferPos = 0;
		}
		return bufferPos < bufferLimit;
	}

	@Override
	public int available() throws IOException {
		// Reports only the wrapped stream's count, not bytes still held in the buffer.
		return in.available();
	}

	@Override
	public int read() throws IOException {
		if( bufferPos >= bufferLimit) {
			bufferLimit = in.read( buffer);
			bufferPos = 0;
		}
		// After a refill at end of stream, bufferLimit is -1 and is returned as is; otherwise the
		// byte is masked to 0..255.
		return (bufferLimit > 0) ? (buffer[bufferPos++] & 0xff) : bufferLimit;
	}

	@Override
	public int read( byte[] b) throws IOException {
		return read( b, 0, b.length);
	}

	@Override
	public int read( byte[] b, int off, int len) throws IOException {
		int count = 0;
		while( count < len) {
			if( bufferPos >= bufferLimit) {
				bufferLimit = in.read( buffer);
				bufferPos = 0;
			}
			if( bufferLimit > 0) {
				int count2 = Math.min( bufferLimit - bufferPos, len - count);
				System.arraycopy( buffer, bufferPos, b, off, count2);
				bufferPos += count2;
				off += count2;
				count += count2;
			}
			else {
				// End of stream after some bytes were copied returns that partial count; -1 comes
				// only when nothing was copied.
				return (count == 0) ? -1 : count;
			}
		}
		return count;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
