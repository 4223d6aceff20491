package SelveVik;

import java.io.IOException;
import java.io.InputStream;

/**
 * A filter stream that buffers reads from an input stream, lets data be
 * pushed back with unread(), and can optionally convert bare LF line
 * endings to CRLF.
 */
class CrLfInputStream extends InputStream {
	/**
	 * Unread bytes are buffer[position..limit); limit 0 after a fill means the source is
	 * exhausted.
	 */
	private byte[] buffer = new byte[4096];
	private int position = 0;
	private int limit = 0;
	private InputStream source = null;
	private boolean convertCrlf = false;

	public CrLfInputStream(InputStream in) {
		source = in;
	}

	public CrLfInputStream(InputStream in, boolean convertCrlf) {
		this(in);
		this.convertCrlf = convertCrlf;
	}

	@Override
	public int available() throws IOException {
		// A negative sum is reported as 0.
		int bytes = limit - position + source.available();
		if (bytes > 0) return bytes;
		return 0;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
	  int bytesRead = 0;
	  // Fills repeatedly until length bytes are copied or the source ends. Returns -1 only when
	  // nothing was copied.
	  while (bytesRead < length) {
		  if (position >= limit) {
			  fill();
			  if (limit == 0) {
				  // If that's the case then we tried to fill but we couldn't,
				  // so the method should return now to indicate that there
				  // are no more characters.
				  return (bytesRead == 0) ? -1 : bytesRead;
			  }
		  }

		  int bytesWanted = length - bytesRead;
		  if ((limit - position) < bytesWanted) bytesWanted = limit - position;

		  System.arraycopy(this.buffer, position, buffer, offset, bytesWanted);
		  position += bytesWanted;
		  offset += bytesWanted;
		  bytesRead += bytesWanted;
	  }
		return bytesRead;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	@Override
	public int read() throws IOException {
		if (position >= limit) {
			fill();
			if (limit == 0) {
				// At end of data this returns -1.
				return -1;
			}
		}
		return buffer[position++] & 0xff;
	}

	@Override
	public void close() throws IOException {
		source.close();
	}

	/**
	 * Takes the unread bytes in this stream, prepends the specified bytes,
	 * and sets the stream's data to the new value. Any later reads will
	 * read all the data in the new block before starting on the older data.
	 */
	public void unread(byte[] priorData) {
		// The buffer grows past 4096 only when the combined data needs it.
		int bufferSize = priorData.length + limit - position;

		byte[] newBuffer = new byte[bufferSize > 4096 ? bufferSize : 4096];
		System.arraycopy(priorData, 0, newBuffer, 0, priorData.length);
		System.arraycopy(buffer, position, newBuffer, priorData.length, limit - position);
		buffer = newBuffer;
		position = 0;
		limit = bufferSize;
	}

	private void fill() throws IOException {
		if (convertCrlf) {
			limit = 0;
			position = 0;
			// Reads 4095 bytes to leave room for the one-byte CR lookahead.
			limit = source.read(buffer, position, 4095);
			if (limit < 0) limit = 0;

			// If the last byte read is a CR, read one more byte so that
			// a CRLF pair is not split across two fills.
			if (limit > 0) {
				if ((buffer[limit - 1] == 13) && (source.read(buffer, limit, 1) == 1)) {
					limit++;
				}

				ByteBuilder bb = new ByteBuilder(limit);
				int start = 0;
				for (int i = 0; i < limit; i++) {
					// Only a bare LF gets a CR inserted. An LF at index 0 is treated as bare,
					// because the previous fill's last byte is not checked.
					if ((buffer[i] == '\n') &&
						((i == 0) || ((i > 0) && (buffer[i - 1] != '\r')))) {
						bb.append(buffer, start, i);
						bb.append("\r\n");
						start = i + 1;
					}
				}
				if (start < limit) {
					bb.append(buffer, start, limit);
				}

				// Converted data is copied back when it fits in 4096 bytes; otherwise the larger
				// array replaces the buffer.
				if (bb.length() <= 4096) {
					System.arraycopy(bb.toBytes(), 0, buffer, 0, bb.length());
				} else {
					buffer = bb.toBytes();
				}

				limit = bb.length();
			}
		} else {
			limit = 0;
			position = 0;
			limit = source.read(buffer, position, 4096);
			if (limit < 0) limit = 0;
		}
	}
}
