/*
 * Collects written bytes in a PacketBuffer and hands them to a DataHandler once the buffer holds
 * 128 KiB or more, and also on flush or close.
 */
package SelveVik;

import java.io.IOException;
import java.io.OutputStream;

class BufferedSinkStream extends OutputStream {
	private PacketBuffer buffer = new PacketBuffer();
	private DataHandler handler = null;

	BufferedSinkStream( DataHandler handler) {
		this.handler = handler;
	}

	/* Buffered data is handed on once 128 KiB have been collected. */
	@Override
	public void write( int b) throws IOException {
		buffer.appendByte( (byte) b);
		if( buffer.length() >= 131072) {
			flush();
		}
	}

	@Override
	public void write( byte[] buf, int offset, int length) throws IOException {
		buffer.append( StringUtil.copyRange( buf, offset, length), length);
		if( buffer.length() >= 131072) {
			flush();
		}
	}

	@Override
	public void flush() throws IOException {
		if( buffer.length() > 0) {
			// The buffer is cleared only after decode returns, so if decode throws, the data stays
			// buffered.
			handler.decode( buffer);
			buffer.clear();
		}
	}

	@Override
	public void close() throws IOException {
		flush();
		buffer.clear();

		// After the final flush, close hands the handler one more call with the now empty buffer.
		handler.decode( buffer);
	}
}
