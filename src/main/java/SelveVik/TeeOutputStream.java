package SelveVik;

import java.io.IOException;
import java.io.OutputStream;

/**
 *  This class is to tap an output stream which write(...) method will also write to.
 *
 */
class TeeOutputStream extends OutputStream {

	private LogSink  sink  = null;
	private String   sid = null;
	/**
	 * Reused for single-byte writes, so this class is not safe for concurrent writers.
	 */
	private byte[]   oneByte     = new byte[1];
	private OutputStream out   = null;
	
	/**
	 *  Constructor. The target may be null.
	 *
	 *  @param target
	 *  @param sink
	 *  @param sid The id of the stream.
	 */
	public TeeOutputStream(OutputStream target, LogSink sink, String sid) {
		this.sink = sink;
		this.sid = sid;
		this.out = target;
	}
	
	@Override
	public void write(int b) throws IOException {
		if (out != null) {
			out.write(b);
		}
		
		if (sink != null) {
			oneByte[0] = (byte) (b & 0xFF);
			
			sink.appendBytes(sid, oneByte, 0, 1);
		}
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}
	
	@Override
	public void write(byte[] b, int offset, int length) throws IOException {
		if (out != null) {
			out.write(b, offset, length);
		}

		if (sink != null) {
			sink.appendBytes(sid, b, offset, length);
		}
	}
	
	@Override
	public void flush() throws IOException {
		if (out != null) {
			out.flush();
		}
	}
	
	@Override
	public void close() throws IOException {
		if (out != null) {
			out.close();
		}
	}
	
}
