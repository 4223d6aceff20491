/*
 * Adapts a TempFileBuffer to InputStream, sending single-byte and bulk reads straight to it, so
 * the values returned and the end-of-stream signal are whatever the buffer reports.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;

class ByteSourceInputStream extends InputStream {
	private TempFileBuffer source = null;

	ByteSourceInputStream(TempFileBuffer source) {
		this.source = source;
	}

	/**
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() throws IOException {
		return source.readByte();
	}

	@Override
	public int read(byte[] buffer, int readOffset, int desiredCount) {
		return source.read(buffer, readOffset, desiredCount);
	}
}
