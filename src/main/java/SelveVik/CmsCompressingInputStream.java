/*
 * Produces a wrapped stream on read: a fixed header, then the optional label and the source data
 * run through one DeflateStream with each compressed chunk framed as an octet string, then a fixed
 * trailer. fillBuffer is a state machine (0 header, 1 label, 2 data, 3 trailer, 4 end) that
 * refills buffer each time the read methods drain it. The header and trailer are computed once in
 * the constructor by splitting an encoded template.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;

/**
 * Compresses data from a wrapped InputStream according to the "compressed data"
 * type as defined by CMS.
 */
public class CmsCompressingInputStream extends InputStream {
    private InputStream source = null;
    private byte[] buffer = new byte[0];
    private int bufferPos = 0;
    /**
     * Starts at 0 like bufferPos, so the first read calls fillBuffer; it is set to -1 only in
     * state 4, which the read methods treat as end of stream.
     */
    private int bufferLength;
    private byte[] header = null;
    private byte[] trailer = null;
    private int state = 0;
    private String label = "";
    private DeflateStream compressor = null;
    private LogSink logger = null;

    CmsCompressingInputStream(InputStream source, String label, LogSink logger) {
        this.source = source;
        this.label = label;
        this.logger = logger;

        // Fills in the identifier fields of the inner structure with no algorithm parameters, then
        // nests it inside an outer wrapper with its own identifier.
        SequencePacketCodec compressedDataBuilder = new SequencePacketCodec();
        compressedDataBuilder.bodyCodec.algorithm.oid = "1.2.840.113549.1.9.16.3.8";
        compressedDataBuilder.bodyCodec.paramsDecoder.setPresent(false);
        compressedDataBuilder.trailerCodec.contentSequence.delegate = new Asn1StreamDecoder();
        compressedDataBuilder.trailerCodec.header.oid = "1.2.840.113549.1.7.1";

        ContentInfoParser wrapper = new ContentInfoParser();
        wrapper.contentSequence.delegate = compressedDataBuilder;
        wrapper.header.oid = "1.2.840.113549.1.9.16.1.9";

        // The encoding is split at header.offset: bytes before it become the header and bytes from
        // it onward the trailer, and the compressed octet strings are emitted between the two.
        ByteChunk header = wrapper.getAsn1Object();
        this.header = StringUtil.copyRange(header.data, 0, header.offset);
        this.trailer = StringUtil.copyRange(header.data, header.offset, header.data.length
                - header.offset);
        this.compressor = new DeflateStream();

    }

    @Override
    public int read() throws IOException {
        // Loops because a refill can yield zero bytes when the compressor returns nothing, so it
        // keeps refilling until a byte or end of stream is available.
        while (this.bufferPos >= this.bufferLength) {
            fillBuffer();
            if (this.bufferLength < 0)
                return -1; // At end of stream
        }

        return this.buffer[this.bufferPos++] & 0xFF;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int pos = 0;
        // Keeps refilling until len bytes are copied or the stream ends, so fewer than len come
        // back only at end of stream; -1 is returned only when nothing was copied and len is
        // positive, and a len of 0 returns 0.
        while (pos < len) {
            if (this.bufferPos >= this.bufferLength)
                fillBuffer();
            if (this.bufferLength < 0)
                break;
            int toCopy = Math.min(len - pos, this.bufferLength - this.bufferPos);
            System.arraycopy(this.buffer, this.bufferPos, b, off + pos, toCopy);
            pos += toCopy;
            this.bufferPos += toCopy;
        }
        return pos == 0 && len > 0 ? -1 : pos;
    }

    @Override
    public int available() throws IOException {
        // Adds buffered compressed bytes to the source's uncompressed count, so this is only an
        // estimate; the sum is clamped at zero because bufferLength is -1 at end of stream.
        int bytes = this.bufferLength - this.bufferPos + this.source.available();
        return bytes > 0 ? bytes : 0;
    }

    @Override
    public void close() throws IOException {
        this.source.close();
    }

    private void fillBuffer() throws IOException {
        this.bufferPos = 0;
        this.bufferLength = 0;

        switch (this.state) {
        // The label state is skipped when the label is empty.
        case 0:
            this.buffer = StringUtil.copy(this.header);
            this.bufferLength = this.buffer.length;
            if (this.label.length() > 0) {
                this.state = 1;
            } else {
                this.state = 2;
            }
            break;

        case 1: {
            this.state = 2;
            // The label goes through the same compressor as the data, so the label and the source
            // bytes form one deflate stream with the label first.
            byte[] d = this.compressor.deflate(StringUtil.encodeString(this.label));
            if (d.length > 0) {
                this.buffer = new byte[d.length + 6]; // Allows header of up to 4 length bytes
                int pos = writeHeader(this.buffer, d.length);
                System.arraycopy(d, 0, this.buffer, pos, d.length);
                this.bufferLength = d.length + pos;
            }
            break;
        }

        case 2: {
            byte[] dataBuffer = new byte[65536];
            int dataLength = this.source.read(dataBuffer);
            byte[] dataDeflated = null;
            // A non-positive read count calls finish() to flush the compressor and moves on to the
            // trailer; the flushed bytes are framed like any other chunk.
            if (dataLength > 0) {
                dataDeflated = this.compressor.deflate(dataBuffer, 0, dataLength);
            } else {
                dataDeflated = this.compressor.finish();
                this.state = 3;
            }
            // An empty compressor result leaves bufferLength at 0, which the read loops treat as a
            // cue to refill.
            if (dataDeflated.length > 0) {
                this.buffer = new byte[dataDeflated.length + 6]; // Allows header of up to 4 length bytes
                int pos = writeHeader(this.buffer, dataDeflated.length);
                System.arraycopy(dataDeflated, 0, this.buffer, pos, dataDeflated.length);
                this.bufferLength = dataDeflated.length + pos;
            }
            break;
        }

        case 3:
            this.buffer = StringUtil.copy(this.trailer);
            this.bufferLength = this.buffer.length;
            this.state = 4;
            break;

        case 4:
            this.buffer = new byte[0];
            this.bufferLength = -1;
            log(this.logger, 1, "Compression complete", "INFO");
            break;
        }
    }

    /**
     * Writes tag 0x04 and the length and returns the header size. For len 100 this writes 04 64
     * and returns 2; for len 300 (0x12C) the loop finds 2 extra bytes and writes 04 82 01 2C,
     * returning 4.
     */
    private static int writeHeader(byte[] b, int len) {
        int pos = 0;
        b[pos++] = (byte) 0x04; // Octet string tag
        // Write length (up to 4 octets allowed)
        if (len < 128) { // One length byte (short-form encoding)
            b[pos++] = (byte) len;
        } else {
            int extraBytes = 0;
            for (int i = 0; i < 4; i++) { // Find smallest number of extra
                // bytes
                if (len >>> (8 * i) != 0)
                    extraBytes = i + 1;
            }
            b[pos++] = (byte) (0x80 | extraBytes);
            for (int i = extraBytes; i > 0; i--)
                b[pos++] = (byte) ((len >>> (8 * (i - 1))) & 0xFF);
        }
        return pos;
    }

    /**
     * Writes only when a logger is set, its level is at least the requested level, and it reports
     * being enabled.
     */
    private static void log(LogSink logger, int level, String threadId,
            String key) {
        if (logger != null && logger.getLevel() >= level && logger.isEnabled())
            logger.log(level, threadId, key);
    }

}
