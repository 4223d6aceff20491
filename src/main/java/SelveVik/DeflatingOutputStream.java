package SelveVik;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes data which is then written to an underlying output stream.
 */
/*package*/ class DeflatingOutputStream extends OutputStream {
    protected DeflateOutputStream encoder = null;
    protected OutputSink sink = null;

    protected boolean headerWritten = false;
    /**
     * This default is overwritten to false by both constructors.
     */
    boolean closed = true;

    /**
     * Creates the writer without an underlying stream.
     */
    public DeflatingOutputStream() {
        // With no sink or encoder, write, close and flush throw NullPointerException, but
        // setAutoFlush does nothing.
        this.sink = null;
        this.encoder = null;

        this.closed = false;
    }

    /**
     * Creates the writer with the specified stream.
     */
    public DeflatingOutputStream(final OutputStream out) {
        this.sink = new BufferedOutput(out, null);
        this.encoder = new DeflateOutputStream(sink);
        this.headerWritten = false;

        this.closed = false;
    }


    /**
     * Set auto flush mode on the underlying stream.
     */
    void setAutoFlush(final boolean bool) {
        if (this.sink != null) {
            this.sink.onFlag(bool);
        }
    }


    /**
     * Set block size to use for writing data.
     */
    void setBlockSize(final int length) {
        // The block size is passed to the encoder as its level.
        this.encoder.setLevel(length);
    }

    /**
     * Writes the header bytes or a stream header to the underlying output stream. Called automatically on the first write.
     */
    protected void writeHeader() throws IOException {
       // Subclasses may override this.
    }

    /**
     * Writes the trailer bytes or a stream trailer to the underlying output stream. Called automatically on close operation.
     */
    protected void writeTrailer() throws IOException {
        // Subclasses may override this.
    }

    /**
     * Write a single byte to the stream.
     */
    @Override
    public void write(final int abyte) throws IOException {
        byte[] buf = new byte[1];
        buf[0] = (byte) abyte;
        // A single byte goes through the bounds-checked array write.
        this.write(buf, 0, 1);
    }

    /**
     * Write many bytes to the stream.
     */
    @Override
    public void write(final byte[] buf) throws IOException {
        this.write(buf, 0, buf.length);
    }

    /**
     * Writes specified bytes to the stream after processing them with the encoder.
     */
    @Override
    public void write(final byte[] buf, final int offset, final int length) throws IOException {
        if (this.closed) {
            throw new IOException("Output stream was already closed.");
        }

        // A negative length is not rejected here.
        if (offset < 0 || offset + length > buf.length) {
            throw new ArrayIndexOutOfBoundsException("Array index out of bounds.");
        }

        // The header is written only once, just before the first data.
        if (!this.headerWritten) {
            this.writeHeader();
            this.headerWritten = true;
        }

        this.encoder.deflateAll(buf, offset, length);
    }

    /**
     * Closes the stream. This finishes the encoder, writes the trailer, then closes the underlying stream.
     */
    @Override
    public void close() throws IOException {
        if (this.closed) {
            return;
        }

        // A stream closed before any write still gets a header, but headerWritten is not set here.
        if (!this.headerWritten) {
            this.writeHeader();
        }

        // Order matters: the encoder must finish before the trailer, so the trailer follows the
        // encoded data.
        this.encoder.finish();
        this.writeTrailer();
        this.sink.flush();
        this.sink.close();

        this.closed = true;
    }

    /**
     * Flush the encoder and the underlying stream.
     */
    @Override
    public void flush() throws IOException {
        if (this.closed) {
            throw new IOException("Output stream was already closed.");
        }

        // Pending encoded output is pushed to the sink without closing the stream.
        this.encoder.finishStream();
        this.sink.flush();
    }

    /**
     * Writes an integer through the encoder.
     */
    protected void writeMarker(final int value) throws IOException {
        this.encoder.writeInt(value);
    }
}
