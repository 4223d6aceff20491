package SelveVik;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes raw LZMA2 data (the chunk format of the .xz file format): LZMA chunks of at most 2 MiB of
 * input and 64 KiB of coded data, or an uncompressed chunk where coding would not make the data
 * smaller, and a 0x00 byte at the end.
 */
class EncoderStream extends OutputStream {
    private static final int COMPRESSED_SIZE_MAX = 64 << 10;

    private final OutputStream out;
    private final DataOutputStream outData;
    private final EncoderSettings settings;
    private final BufferedRangeEncoder rc = new BufferedRangeEncoder(COMPRESSED_SIZE_MAX);
    private final LzmaEncoder lzma;
    private final LzEncoder lz;
    private final int props;

    private boolean dictResetNeeded = true;
    private boolean stateResetNeeded = true;
    private boolean propsNeeded = true;

    /** Input given to the match finder and not yet written out in a chunk. */
    private int pendingSize = 0;
    private boolean finished = false;

    EncoderStream(OutputStream out, EncoderSettings settings) {
        this.out = out;
        this.outData = new DataOutputStream(out);
        this.settings = settings;
        int dictSize = settings.getDictionarySize();
        // An uncompressed chunk is copied out of the window, so it keeps up to 64 KiB more.
        int extraSizeBefore = COMPRESSED_SIZE_MAX > dictSize ? COMPRESSED_SIZE_MAX - dictSize : 0;
        lzma = new OptimalEncoder(rc, settings.pb, settings.lp, settings.lc, dictSize, extraSizeBefore,
                settings.niceLen, settings.matchFinder, settings.depthLimit);
        lz = lzma.matchFinder;
        props = settings.getPropsByte();
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws IOException {
        if (off < 0 || len < 0 || off + len > buf.length) {
            throw new IndexOutOfBoundsException();
        }
        if (finished) {
            throw new StreamClosedException("Stream finished");
        }

        while (len > 0) {
            int used = lz.feed(buf, off, len);
            off += used;
            len -= used;
            pendingSize += used;
            settings.inputSize += used;

            if (lzma.encodeChunk()) {
                writeChunk();
            }
        }
    }

    private void writeChunk() throws IOException {
        int compressedSize = rc.flush();
        int uncompressedSize = lzma.getUncompressedSize();

        // An LZMA chunk header is 2 bytes longer than an uncompressed one.
        if (compressedSize + 2 < uncompressedSize) {
            writeLzma(uncompressedSize, compressedSize);
        } else {
            // The coder state went on past what is written out plainly, so it starts afresh.
            lzma.reset();
            writeUncompressed(uncompressedSize);
        }

        pendingSize -= uncompressedSize;
        lzma.resetUncompressedSize();
        rc.reset();
    }

    private void writeLzma(int uncompressedSize, int compressedSize) throws IOException {
        int control;
        if (propsNeeded) {
            control = dictResetNeeded ? 0x80 + (3 << 5) : 0x80 + (2 << 5);
        } else {
            control = stateResetNeeded ? 0x80 + (1 << 5) : 0x80;
        }
        control |= (uncompressedSize - 1) >>> 16;

        outData.writeByte(control);
        outData.writeShort(uncompressedSize - 1);
        outData.writeShort(compressedSize - 1);
        if (propsNeeded) {
            outData.writeByte(props);
        }
        rc.writeTo(out);

        propsNeeded = false;
        stateResetNeeded = false;
        dictResetNeeded = false;
    }

    private void writeUncompressed(int uncompressedSize) throws IOException {
        while (uncompressedSize > 0) {
            int chunkSize = Math.min(uncompressedSize, COMPRESSED_SIZE_MAX);
            outData.writeByte(dictResetNeeded ? 0x01 : 0x02);
            outData.writeShort(chunkSize - 1);
            lz.writeRange(out, uncompressedSize, chunkSize);
            uncompressedSize -= chunkSize;
            dictResetNeeded = false;
        }
        stateResetNeeded = true;
    }

    /**
     * Codes what is pending and writes the end marker; the underlying stream stays open.
     */
    void finish() throws IOException {
        if (finished) {
            return;
        }
        lz.markFinished();
        while (pendingSize > 0) {
            lzma.encodeChunk();
            writeChunk();
        }
        out.write(0x00);
        out.flush();
        finished = true;
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        finish();
        out.close();
    }
}
