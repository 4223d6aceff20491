/*
 * Wraps a ByteArrayInputStream and lets at most limit bytes be read or skipped from it, tracking
 * consumption in count. Its own inherited buffer is empty, so every read, skip and available call
 * goes to the wrapped source.
 */
package SelveVik;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class LimitedInputStream extends ByteArrayInputStream {
	private int limit;
	private int count;
	private ByteArrayInputStream source;

	public LimitedInputStream(ByteArrayInputStream in, int limit) {
		super(new byte[0]);
		this.limit = limit;
		count = 0;
		this.source = in;
	}

	public synchronized int read() {
		int value = -1;
		if (count < limit) {
			value = source.read();
			if (value != -1) {
				count++;
			}
		}
		return value;
	}

	public int read(byte[] buf) throws IOException {
		return read(buf, 0, buf.length);
	}

	public synchronized int read(byte[] b, int off, int len) {
		int value = -1;
		// A request past the limit is cut to what remains, e.g. limit 10, count 8, len 5 reads at
		// most 2; once count reaches the limit, reads return -1.
		if (count + len <= limit) {
			value = source.read(b, off, len);
			if (value != 0 && value != -1) {
				count += len;
			}
		} else if (count < limit) {
			value = source.read(b, off, limit - count);
			if (value != 0 && value != -1) {
				count = limit;
			}
		}
		return value;
	}

	public long skip(long n) {
		if (count + n <= limit) {
			long skipped = source.skip(n);
			count += (int) skipped;
			return skipped;
		} else {
			long sk = limit - count;
			long skipped = source.skip(sk);
			count += (int) skipped;
			return skipped;
		}
	}

	public synchronized int available() {
		// The smaller of the bytes left under the limit and the bytes the source still holds.
		return Math.min(limit - count, source.available());
	}
}
