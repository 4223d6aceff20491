package SelveVik;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A byte stream which forwards all written bytes to a
 * SmimeInboundProcessor. The stream can be set to close the
 * underlying SmimeInboundProcessor when it itself is closed.
 */
class ChunkOutputStream extends OutputStream {
	private SmimeInboundProcessor sink = null;
	private boolean flushOnClose = false;

	/**
	 * Constructor
	 * 
	 * @param sink The SmimeInboundProcessor to send the bytes to
	 * @param flushOnClose Flag indicating whether the sink should be
	 * closed when this stream is closed
	 */
	public ChunkOutputStream(SmimeInboundProcessor sink, boolean flushOnClose) {
		this.sink = sink;
		this.flushOnClose = flushOnClose;
	}

    @Override
    public void write(int b) throws IOException {
        // A single byte goes through the array path, so the sink is only ever fed through
        // feedData.
        this.write(new byte[] {(byte) b}, 0, 1);
    }

	@Override
	public void write(byte[] b, int offset, int length) throws IOException {
		sink.feedData(b, offset, length, false);
	}
	
	@Override
	public void close() throws IOException {
		try {
			// Sends an empty final block so the sink can finish its output; any failure is
			// rethrown wrapped in a ProviderException.
			sink.feedData(CryptoConfigBase.EMPTY_BYTES, 0, 0, true);
		} catch (Exception ex) {
			throw new ProviderException(ex);
		} finally {
			// Runs even when the final block fails, so the sink is still closed when flushOnClose
			// was set.
			if (flushOnClose) sink.closeOutput();
		}
	}
}
