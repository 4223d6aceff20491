package SelveVik;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the input a DataHandler hands out through encode (the input side of BufferedSinkStream):
 * each call may give a block; an empty block after the handler's last one ends the stream.
 */
class ProgressSourceStream extends InputStream {
	private PacketBuffer buffer = new PacketBuffer();
	private int position;
	private DataHandler handler = null;
	private boolean ended;

	ProgressSourceStream(DataHandler handler) {
		this.handler = handler;
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		return (read(one, 0, 1) == 1) ? (one[0] & 0xff) : -1;
	}

	@Override
	public int read(byte[] buf, int offset, int length) throws IOException {
		if (length == 0) {
			return 0;
		}
		while (position >= buffer.length()) {
			if (ended) {
				return -1;
			}
			buffer.clear();
			position = 0;
			handler.encode(buffer);
			if (buffer.length() == 0) {
				ended = true;
			}
		}
		int n = Math.min(length, buffer.length() - position);
		System.arraycopy(buffer.getBytes(), position, buf, offset, n);
		position += n;
		return n;
	}
}
