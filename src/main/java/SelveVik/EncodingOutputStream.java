package SelveVik;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Streams data through a DeflateOutputStream with no header or trailer of its own.
 */
class EncodingOutputStream extends DeflatingOutputStream implements ByteWriter {

    public EncodingOutputStream(OutputStream out, int type, ByteWriter dp) throws IOException {
        sink = new BufferedOutput(out, dp);
        BufferedEncoder chunk = new BufferedEncoder(type);
        chunk.setSink(this);
        encoder = new DeflateOutputStream(sink, chunk);
        // Marks the header as written so the base class never emits one.
        headerWritten = true;
    }

    @Override
    protected void writeHeader() throws IOException {
        // skip
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // All writes go through the encoder rather than straight to the sink.
        encoder.deflateAll(b, off, len);
    }

    /**
     * Ends the coded data and flushes it, leaving the underlying stream open.
     */
    public void finish() throws IOException {
        if (closed) {
            return;
        }
        encoder.finish();
        sink.flush();
        closed = true;
    }

    @Override
    protected void writeTrailer() throws IOException {
        // skip
    }

    @Override
    public void writeSlice(byte[] b, int off, int len) {
        try {
            // Failures while writing raw bytes are dropped, because this method cannot throw
            // IOException; the slice starting at the offset is copied out before writing.
            encoder.writeOut(Arrays.copyOfRange(b, off, off + len), len);
        } catch (IOException ioe) {
        }
    }
}
