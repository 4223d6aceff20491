/*
 * Wraps a compressor in a zlib-style stream: a two-byte header written once, then compressed data,
 * then the Adler-32 checksum of every input byte. deflate feeds input to the deflater in chunks of
 * at most 1000 bytes and drains its output through one shared 4096-byte buffer, and each call
 * returns only the bytes produced by that call. finish calls flushPending, asks the deflater for
 * its stream end and drains until the stream ends, then appends the checksum. So all deflate calls
 * must come before finish, and the checksum covers the uncompressed bytes, not the output.
 */
package SelveVik;

import java.io.IOException;

class DeflateStream {
    // zlib header: deflate method, default compression
    private static byte[] ZLIB_HEADER = new byte[]{ 120, -100 };
    /**
     * Scratch space shared by drain and flushPending, so a single drain call never yields more
     * than 4096 bytes.
     */
    private byte[] buffer = null;
    private AbstractInflater deflater = null;
    /**
     * Only deflate sets this flag, so the header is emitted once across a series of deflate calls.
     */
    private boolean headerWritten = false;
    /**
     * Updated with raw input in deflate and written out in finish, so it sums the uncompressed
     * data.
     */
    private Adler32Checksum checksum = new Adler32Checksum();

    public DeflateStream() {
        this.buffer = new byte[ 4096 ];
        this.deflater = new LzDeflater();
    }

    /**
     * Asks the deflater to fill the buffer and appends what it produced; the returned count lets
     * callers stop looping once a call yields 0 bytes.
     */
    private int drain( ByteBuilder output ) throws IOException {
        int count = this.deflater.decodeInto( this.buffer, 0, this.buffer.length );
        if( count > 0 ) {
            output.append( this.buffer, 0, count );
        }

        return count;
    }

    public byte[] deflate( byte[] data ) throws IOException {
        return this.deflate( data, 0, data.length );
    }

    public byte[] deflate( byte[] data, int offset, int length ) throws IOException {
        ByteBuilder output = new ByteBuilder();
        if( !this.headerWritten ) {
            this.writeHeader( output );
            this.headerWritten = true;
        }

        // The checksum takes the whole range at once, before any chunking, so the chunk size below
        // does not affect it.
        this.checksum.update( data, offset, length );

        // A zero length skips the loop, so the call returns just the header on the first call and
        // an empty array after that.
        while( length > 0 ) {
            // The input is split into pieces of at most 1000 bytes; a length of 2500 gives chunks
            // of 1000, 1000 and 500.
            int chunk = length < 1000 ? length : 1000;
            this.deflater.setInput( data, offset, chunk );

            // Drains until the deflater reports the chunk finished or a drain produces nothing;
            // the empty body is intended.
            while( !this.deflater.isFinished() && this.drain( output ) > 0 ) {
            }

            // Reaching this with the deflater unfinished means a drain returned 0 bytes first, so
            // the chunk could not be consumed.
            if( !this.deflater.isFinished() ) {
                throw new IOException( "Failed to deflate input." );
            }

            offset += chunk;
            length -= chunk;
        }

        return output.toBytes();
    }

    public byte[] finish() throws IOException {
        ByteBuilder output = new ByteBuilder();
        if( !this.headerWritten ) {
            this.writeHeader( output );
        }

        // Pending compressed data is placed before the end-of-stream output so the stream stays in
        // order.
        output.append( this.flushPending() );
        this.deflater.startHeader();

        // This loop does not check the drain count and relies on isStreamEnd eventually turning
        // true.
        while( !this.deflater.isStreamEnd() ) {
            this.drain( output );
        }

        // The checksum goes last, after all compressed output.
        this.writeChecksum( output );
        return output.toBytes();
    }

    /**
     * Tells the deflater to finish, drains until it needs input again and then adds its flushed
     * output; a drain of 0 bytes while it still holds input raises ProtocolException 199.
     */
    public byte[] flushPending() throws IOException {
        ByteBuilder output = new ByteBuilder();
        this.deflater.finishStream();

        while( !this.deflater.needsInput() ) {
            if( this.drain( output ) <= 0 && !this.deflater.needsInput() ) {
                throw new ProtocolException( 199, "Unable to deflate all input." );
            }
        }

        int count = this.deflater.flushOutput( this.buffer, 0, this.buffer.length );
        output.append( this.buffer, 0, count );
        return output.toBytes();
    }

    private void writeHeader( ByteBuilder output ) {
        output.append( ZLIB_HEADER, 0, ZLIB_HEADER.length );
    }

    private void writeChecksum( ByteBuilder output ) {
        byte[] sum = this.checksum.toBytes();
        output.append( sum, 0, sum.length );
    }
}
