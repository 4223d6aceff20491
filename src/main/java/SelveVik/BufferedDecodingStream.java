/*
 * Turns a source stream into a decoded byte stream by pushing source chunks through a
 * StreamTransformer and serving the output from an internal buffer. fillBuffer reads up to 64 KiB
 * at a time and hands each chunk to the transformer, which returns output through onOutput into b
 * and raises availBytes; the read methods then copy from pos toward availBytes. At source end, one
 * null input with finishOutput(true) flushes the transformer and sets srcEOF, so later fills add
 * nothing and read returns -1.
 */
package SelveVik;

import java.io.InputStream;

class BufferedDecodingStream extends InputStream implements StreamTransformerListener {
	private java.io.InputStream src= null;
	private byte[] b= new byte[327680];
	private StreamTransformer m= null;
	private int availBytes= 0;
	private int pos= 0;
	private byte[] _b= new byte[1];
	private boolean srcEOF= false;

	public BufferedDecodingStream(java.io.InputStream istr, int encoding) {
		super();
		src= istr;
		m= new StreamTransformer(this, new Object());
		m.initRuntime(encoding);
	}

	@Override
	public int read(byte[] b, int off, int len) throws java.io.IOException {
		if (bufferedCount() == 0) {
			fillBuffer();
			if (bufferedCount() == 0)
				return -1; // EOF
		}

		// A request larger than what is buffered gets only the buffered bytes, with no refill,
		// which InputStream permits.
		if (len <= bufferedCount()) {
			System.arraycopy(this.b, pos, b, off, len);
			pos+= len;
			return len;
		} else {
			int n= bufferedCount();
			System.arraycopy(this.b, pos, b, off, n);
			pos+= n;
			return n;
		}
	}

	@Override
	public int read(byte[] b) throws java.io.IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read() throws java.io.IOException {
		int n= read(_b, 0, 1);
		if (n < 0) // EOF
			return n;

		// Masks a negative byte into 0..255, e.g. 0xFF read as -1 becomes 255, so -1 stays
		// reserved for end of stream.
		if (_b[0] < 0)
			return _b[0] & 0xFF;
		else
			return _b[0];
	}

	private int bufferedCount() {
		return availBytes - pos;
	}

	@Override
	public void close() throws java.io.IOException {
		src.close();
	}

	private void fillBuffer() throws java.io.IOException {
		byte buffer[]= new byte[65536];
		pos= 0;
		availBytes= 0;
		while (bufferedCount() == 0) {
			int read= src.read(buffer);
			if (read > 0) {
				m.isCrLfClean(StringUtil.copyRange(buffer, 0, read));
				m.finishOutput(false);
			} else if (srcEOF)
				return;
			else {
				m.isCrLfClean((byte[]) null);
				m.finishOutput(true);
				srcEOF= true;
				break;
			}
		}
	}

	@Override
	public void onOutput(byte b[]) {
		// Appends at pos, which is 0 during a fill, so successive callbacks overwrite earlier
		// ones. This is correct only if a single fill yields at most one onOutput call.
		System.arraycopy(b, 0, this.b, pos, b.length);
		availBytes+= b.length;
	}

	@Override
	public void append(byte[] b) {
	}

	@Override
	public void put(int errorCode, String errorMessage) {
	}

}
