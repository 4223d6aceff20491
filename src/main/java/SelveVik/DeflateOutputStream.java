package SelveVik;

import java.io.IOException;

/**
 * Compresses data with a deflater and writes it to an OutputSink.
 */

class DeflateOutputStream {
    /** Checksum state applied to the output, if any. */
    protected ChecksumState checksum = null;

    /** Temporary buffer used in reading from the deflater. */
    private byte [] buffer = null;

    /** Object used to compress the data. */
    protected AbstractInflater deflater = null;

    /** The destination of the compressed output. */
    protected OutputSink sink = null;

    /**
     * Create an DeflateOutputStream with a new LzDeflater and 4096-byte buffer.
     * @param out The OutputSink which is the destination of the output.
     */
    public DeflateOutputStream( OutputSink out) {
        this( out, new LzDeflater());
    }

    /**
     * Create an DeflateOutputStream with the given deflater and 4096-byte buffer.
     * @param out The OutputSink which is the destination of the output.
     * @param deflater The object to use for compressing the data.
     */
    public DeflateOutputStream( OutputSink out, AbstractInflater deflater) {
        super();

        this.sink = out;
        this.buffer = new byte [4096];

        this.deflater = deflater;
    }


    /**
     * The level is only applied to an LzDeflater and is ignored for any other deflater.
     */
    public void setLevel(int level) {
        if (deflater instanceof LzDeflater)
            ((LzDeflater) deflater).setLevel(level);
    }

    /**
     * Reads data from the deflater and writes it out with writeOut.
     * @return The number of bytes read from the deflater.
     */
    private int deflateChunk() throws IOException {
        // Writes cnt bytes; writeOut skips the sink call when cnt is zero.
        int cnt = deflater.decodeInto( buffer, 0, buffer.length);

        writeOut( buffer, cnt);

        return cnt;
    }

    /**
     * If a checksum state is set, XORs each byte with its next byte in place and updates it with the original byte.
     * <p>
     *
     * The data is then sent to the contained OutputSink.
     * @param buffer The byte array containing the data to write out.
     * @param bytesToWrite The number of bytes to write out from the byte array.
     */
    public void writeOut( byte [] buffer, int bytesToWrite) throws IOException {
        if ( checksum != null ) {
            // Each output byte is the input XORed with the next keystream byte, and the checksum
            // is updated with the plain byte before it is overwritten.
            for ( int i = 0; i < bytesToWrite; i++ ) {
                byte next = ( byte ) ( buffer [ i ] ^ checksum.nextByte());

                checksum.update( buffer [ i ] );
                buffer [ i ] = next;
            }
        }

        if ( bytesToWrite > 0 ) sink.write( buffer, 0, bytesToWrite);
    }

    /**
     * Deflates the source data in chunks of at most 1000 bytes until it is entirely consumed.
     * @param src Byte buffer that will be deflated.
     * @param startPos Position in byte buffer at which to begin reading data.
     * @param length Number of bytes to deflate.
     */
    public void deflateAll(byte [] src, int startPos, int length) throws IOException {
        // Input is given in pieces of at most 1000 bytes; for example, 2500 bytes go as 1000, 1000
        // and 500.
        while ( length > 0 ) {
            int prepLen = (length < 1000) ? length : 1000;

            deflater.setInput(src, startPos, prepLen);

            while (!deflater.isFinished()) {
                // Getting no output before the deflater has finished means it is stuck, so this
                // throws instead of looping forever.
                if (deflateChunk() <= 0) {
                    if (!deflater.isFinished()) {
                        throw new IOException("Failed to deflate input.");
                    }
                }
            }

            length -= prepLen;
            startPos += prepLen;
        }
    }

    /**
     * Writes out the deflated data until the end of the stream is reached, then flushes the contained OutputSink.
     */
    public void finish() throws IOException {
        deflater.startHeader();

        while ( !deflater.isStreamEnd()) {
            deflateChunk();
        }

        sink.flush();
    }

    /**
     * Deflates all remaining input, writes the rest of the output and flushes the contained OutputSink.
     */
    public void finishStream() throws IOException {
        deflater.finishStream();

        // Loops until the deflater wants input again; getting no output before that point throws
        // error 199.
        while ( !deflater.needsInput()) {
            if (deflateChunk() <= 0) {
                if (!deflater.needsInput()) {
                    throw new ProviderException(199, "Unable to deflate all input.");
                }
            }
        }

        // Remaining buffered output is written directly, without going through the checksum
        // transform.
        int cnt = deflater.flushOutput( buffer, 0, buffer.length);

        if (cnt > 0) sink.write( buffer, 0, cnt);

        sink.flush();
    }

    /**
     * Writes a Java short out in Little-Endian format.
     */
    protected void writeShort( int data) throws IOException {
        // Low byte first; for example, 0x1234 is written as 0x34, 0x12.
        sink.writeByte((byte) data);
        sink.writeByte((byte) (data >> 8));
    }


		/**
		 * Writes a Java int out in Little-Endian format.
		 */
	protected void writeInt(int data) throws IOException {
		// The low 16 bits are written first and then the high 16 bits, which gives little-endian
		// order for all four bytes.
		writeShort(data);
		writeShort(data >> 16);
	}
}
