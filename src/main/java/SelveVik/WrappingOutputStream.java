/*
 * Adapts a TempFileBuffer to OutputStream by forwarding single bytes to writeByte and array slices
 * to write; flush and close keep OutputStream's defaults.
 */
package SelveVik;

import java.io.IOException;
import java.io.OutputStream;

class WrappingOutputStream extends OutputStream {

	private TempFileBuffer sink = null;

	WrappingOutputStream(TempFileBuffer sink) {
		this.sink = sink;
	}

	@Override
	public void write(int b) throws IOException {
		this.sink.writeByte(b);
	}

	@Override
	public void write(byte[] b, int off, int len) {
		this.sink.write(b, off, len);
	}
}
