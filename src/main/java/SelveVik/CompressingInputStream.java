/*
 * Turns an uncompressed source stream into a readable stream of compressed bytes. The constructor
 * uses deflate when the type equals "deflate" ignoring case and gzip otherwise, and it feeds an
 * optional leading data block to the compressor. Each read pulls 256 KB blocks from the source
 * through the compressor into buffer, exposes each flushed batch as chunk, and copies from chunk
 * at chunkOffset. When the source is drained, the compressor is finished so that its final bytes
 * come last.
 */
package SelveVik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

class CompressingInputStream
        extends InputStream {
    private InputStream source = null;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * chunk holds the current batch of compressed bytes. chunkLength and chunkOffset mark how much
     * of it has been handed out, and remaining() is their difference.
     */
    private byte[] chunk = CryptoConfigBase.EMPTY_BYTES;
    private byte[] singleByte = new byte[1];
    private int chunkLength = 0;
    private int chunkOffset = 0;

    DeflaterOutputStream compressor = null;

    public CompressingInputStream(String compressionType, byte[] data, InputStream source) {
        this.source = source;
        try {
            if ((compressionType != null) && (compressionType.equalsIgnoreCase("deflate"))) {
                this.compressor = new DeflaterOutputStream(buffer);
            } else {
                this.compressor = new GZIPOutputStream(buffer);
            }
            if ((data != null) && (data.length > 0)) {
                this.compressor.write(data, 0, data.length);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public int read()
            throws IOException {
        // read(byte[]) returns -1 at the end of stream.
        if (read(singleByte) == -1) {
            return -1;
        }
        // Masking gives 0..255, so a byte 0xFF returns 255 rather than -1, which would look like
        // end of stream.
        return singleByte[0] & 0xFF;
    }

    @Override
    public int read(byte[] b)
            throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len)
            throws IOException {
        int bytesReaded = 0;

        // Loops until len bytes are copied or no compressed output remains; returns -1 once
        // exhausted.
        while (bytesReaded < len) {
            if (remaining() == 0) {
                fillChunk();
            }

            if (remaining() == 0) {
                break;
            }
            int remaining2copy = len - bytesReaded;

            remaining2copy = Math.min(remaining2copy, remaining());
            System.arraycopy(chunk, chunkOffset, b, off + bytesReaded, remaining2copy);
            bytesReaded += remaining2copy;
            chunkOffset += remaining2copy;
        }
        // Returns -1 only when nothing was copied for a non-empty request; a len of 0 returns 0.
        return (bytesReaded == 0 && len > 0) ? -1 : bytesReaded;
    }

    @Override
    public int available()
            throws IOException {
        // Adds the compressed bytes not yet handed out to the uncompressed byte count the source
        // reports, so the total mixes two units.
        int av = remaining() + source.available();

        return av > 0 ? av : 0;
    }

    @Override
    public void close()
            throws IOException {
        source.close();
        source = null;
    }

    private void fillChunk()
            throws IOException {
        chunkLength = 0;
        chunkOffset = 0;

        // compressor is null once the stream has been finished, so later calls leave remaining()
        // at zero and read reports end of stream.
        if (compressor == null) {
            return;
        }
        while (remaining() == 0) {
            byte[] buffer = new byte[256 * 1024];
            int bytesRead = source.read(buffer, 0, buffer.length);

            if (bytesRead > 0) {
                compressor.write(buffer, 0, bytesRead);
                // Flushing pushes the compressor's pending output into buffer. When a block yields
                // nothing, chunk stays empty and the loop reads another block.
                compressor.flush();
                if (this.buffer.size() > 0) {
                    chunk = this.buffer.toByteArray();
                    chunkLength = chunk.length;
                    this.buffer.reset();
                }
                continue;
            }
            // A read of zero or fewer bytes while the source still reports bytes available tries
            // again rather than ending the stream.
            if (source.available() != 0) {
                continue;
            }
            compressor.flush();
            // finish writes the remaining compressed data; it must run before toByteArray so that
            // the tail is captured.
            compressor.finish();
            compressor.close();
            compressor = null;

            byte[] tail = this.buffer.toByteArray();

            if (tail.length > 0) {
                chunk = tail;
                chunkLength = tail.length;
            }
            break;
        }

    }

    private int remaining() {
        return chunkLength - chunkOffset;
    }
}
