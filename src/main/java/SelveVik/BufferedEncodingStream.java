/*
 * Collects written bytes in a buffer and, on overflow or flush, hands a copy of the buffered bytes
 * to a StreamTransformer that has this object registered as its listener. Output reaching append
 * goes to the wrapped stream. A write failure there is stored and rethrown from flushBuffer once
 * the transformer has returned, because the callback itself cannot throw.
 */
package SelveVik;

import java.io.IOException;
import java.io.OutputStream;

class BufferedEncodingStream extends OutputStream implements StreamTransformerListener {
	
	private OutputStream out = null;
	/**
	 * A 64 KiB buffer, so the transformer receives chunks of at most 65536 bytes.
	 */
	private byte[] buffer = new byte[65536];
	private StreamTransformer encoder = null;
	private int count = 0;
	private IOException writeError = null;
	
	public BufferedEncodingStream(OutputStream out, int runtime) {
		this.out = out;
		encoder = new StreamTransformer(this, new Object());
		encoder.initRuntime(runtime);
	}
	
	@Override
	public void write(int b) throws IOException {
		if (count >= buffer.length) {
			flushBuffer();
		}
		buffer[count++] = (byte) b;
	}
	
	@Override
	public void write(byte b[]) throws IOException {
		write(b, 0, b.length);
	}
	
	@Override
	public void write(byte b[], int off, int len) throws IOException {
		int written = 0;
		while (written < len) {
			if (count >= buffer.length) {
				flushBuffer();
			}
			
			// Copies as much as fits, then loops. For example, with 65000 bytes buffered, a
			// 1000-byte write copies 536 bytes, flushes, then copies the remaining 464.
			int size = Math.min(buffer.length - count, len - written);
			System.arraycopy(b, off, buffer, count, size);
			count += size;
			off += size;
			written += size;
		}
	}
	
	private void flushBuffer() throws IOException {
		encoder.isCrLfClean(StringUtil.copyRange(buffer, 0, count));
		encoder.processInput();
		// The count is cleared before any stored error is thrown, so the failed chunk is not
		// handed to the transformer again.
		count = 0;
		if (writeError != null) {
			IOException e = writeError;
			writeError = null;
			throw e;
		}
	}
	
	@Override
	public void flush() throws IOException {
		flushBuffer();
		out.flush();
	}
	
	@Override
	public void close() throws IOException {
		// Flush errors are swallowed here so that out.close always runs.
		try {
			flush();
		} catch (Exception e) {}
		out.close();
	}
	
	@Override
	public void onOutput(byte[] data) {}
	
	@Override
	public void append(byte[] data) {
		// Write errors on encoded output are kept and rethrown once the buffer flush completes.
		try {
			out.write(data, 0, data.length);
		} catch (Exception e) {
			// Only the first failure is kept; later ones in the same flush are dropped.
			if (writeError == null) {
				writeError = e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}
	}
	
	@Override
	public void put(int code, String request) {}
}
