package SelveVik;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * a helper class for compressing/decompressing content.
 */
class ContentCodec {
    private boolean streaming = true;
    private InflaterEngine altDecoder = null;
    private ZipInflater streamDecoder = null;
    private ByteBuilder gzipInflater = null;
    private ByteBuilder outputBuffer = null;
    /**
     * The 64 KB scratch area is allocated once and reused for each inflate pass.
     */
    private byte[] chunk = null;
    private String encoding = null;
    private InputStream stream = null;
    private boolean complete = false;
    private ByteBuilder deflateBuffer = null;

    public void reset() {
        altDecoder = null;
        streamDecoder = null;
        gzipInflater = null;
        if (outputBuffer != null)
            outputBuffer.reset();
        encoding = null;
        stream = null;
        deflateBuffer = null;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void setStreaming(boolean value) {
        streaming = value;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String value) {
        // Any other encoding name is ignored and leaves the previous state unchanged.
        if (value.equals("gzip") || value.equals("deflate")) {
            gzipInflater = value.equals("gzip") ? new ByteBuilder() : null;
            deflateBuffer = value.equals("deflate") ? new ByteBuilder() : null;
            if (chunk == null)
                chunk = new byte[65536];
            if (outputBuffer == null)
                outputBuffer = new ByteBuilder(65536);
            else
                outputBuffer.reset();
            // The streaming flag must be set before this call, because it picks which decoder is
            // created.
            if (streaming)
                streamDecoder = new ZipInflater();
            else
                altDecoder = new InflaterEngine();
            encoding = value;
        }
    }

    /**
     * Returns false while too few bytes have arrived to parse the header. Input is buffered until
     * enough has arrived, and later calls resume from the start of that buffer.
     */
    public boolean decode(byte[] buf, int offset, int count) {
        if (gzipInflater != null) {
            gzipInflater.append(buf, offset, count);
            int pos = 0;
            byte[] temp = gzipInflater.toBytes();

            // 1. read the header

            // 1.1 first three bytes must be the magic number and the deflate method
            if (pos + 3 > temp.length)
                return false;

            // Bytes 31 and -117 are the gzip magic number, and 8 is the deflate compression
            // method.
            if ((temp[pos++] != 31) || (temp[pos++] != -117) || (temp[pos++] != 8))
                throw new ProtocolException(102, "The GZIP header is invalid.");

            // 1.2 read the FLG field
            if (pos + 7 > temp.length)
                return false;

            byte flg = temp[pos++];

            if ((flg & 208) != 0)
                throw new ProtocolException(102, "The GZIP header is invalid.");

            // The fixed header holds 10 bytes in all, which is why the check above needs 7 more
            // after the first 3.
            pos+=4; // skip MTIME
            pos++; // skip XFL
            pos++; // skip OS

            // 1.3 FEXTRA
            if ((flg & 4) != 0) {
                if (pos + 2 > temp.length)
                    return false;

                // read XLEN
                byte ch = temp[pos++];
                if (ch == -1)
                    throw new ProtocolException(102, "The GZIP header is invalid.");

                int xlen = (byte) (ch & 255);

                ch = temp[pos++];
                if (ch == -1)
                    throw new ProtocolException(102, "The GZIP header is invalid.");

                xlen += ((byte) (ch & 255) << 8);

                // skip XLEN
                if (pos + xlen > temp.length)
                    return false;

                for (int i = 0; i < xlen; i++)
                    pos++;
            }

            // 1.4 FNAME
            if ((flg & 8) != 0) {
                // FNAME is terminated by a zero byte. If no terminator has arrived yet, the header
                // is incomplete.
                while ((pos < temp.length) && (temp[pos++] != 0)) {
                }
                if (pos >= temp.length)
                    return false;
            }

            // 1.5 FCOMMENT
            if ((flg & 16) != 0) {
                // FCOMMENT is also zero-terminated.
                while ((pos < temp.length) && (temp[pos++] != 0)) {
                }
                if (pos >= temp.length)
                    return false;
            }

            // 1.6 FHCRC
            if ((flg & 2) != 0) {
                if (pos + 2 > temp.length)
                    return false;

                pos++; // skip CRC
                pos++;
            }

            // 2. data
            buf = StringUtil.copyBytes(temp, pos, temp.length - pos);
            offset = 0;
            count = buf.length;
            // Once the header is parsed, these buffers are cleared so that later calls pass raw
            // deflate data straight to the decoder.
            gzipInflater = null;
            deflateBuffer = null;
        }

        if (deflateBuffer != null) {
            deflateBuffer.append(buf, offset, count);
            if (deflateBuffer.length() < 2)
              return false;
            // A leading 0x78 followed by a known second byte is a zlib wrapper header. Its two
            // bytes are dropped so that only the deflate stream is inflated.
            int b1 = deflateBuffer.byteAt(0) & 0xFF;
            int b2 = deflateBuffer.byteAt(1) & 0xFF;
            if (b1 == 0x78 && (b2 == 0x01 || b2 == 0x5E || b2 == 0x9C || b2 == 0xDA)) {
              buf = deflateBuffer.copyFrom(2);
            } else {
              buf = deflateBuffer.toBytes();
            }
            offset = 0;
            count = buf.length;
            // Only the first call inspects the zlib header. Later chunks go directly to the
            // decoder.
            deflateBuffer = null;
        }

        // The output holds only this call's decompressed data, not data accumulated across calls.
        outputBuffer.clearLength();
        if (streaming) {
            // decompress in chunks using ZipInflater class.

            // - first provide input using setInput()
            streamDecoder.setInput(buf, offset, count);

            // - call inflate(byte[], int, int) while input remains
            do {
                // The loop repeats until the decoder has taken all input, so output larger than
                // one 64 KB chunk is gathered in several passes.
                int written = streamDecoder.inflate(chunk, 0, chunk.length);
                outputBuffer.append(chunk, 0, written);
            } while (streamDecoder.getRemainingInput() > 0);
        } else {
            // decompress in chunks using InflaterEngine class.

            // - provide input buffer using setInput()
            altDecoder.setInput(buf, offset, count);

            /* - call inflate(byte[], int, int) to copy decompressed data to the output buffer
                so long as input remains */
            do {
                int before = altDecoder.getRemainingInput();
                int written = altDecoder.inflate(chunk, 0, chunk.length);
                outputBuffer.append(chunk, 0, written);
                // A finished decoder takes no more input (a gzip trailer stays), so stop then.
                if (written == 0 && altDecoder.getRemainingInput() == before)
                    break;
            } while (altDecoder.getRemainingInput() > 0);
        }

        return true;
    }

    /**
     * returns decompressed data. At this point the buffer might extend the actual length meaning that you would also need the length as returned by getDecodedLength().
     */
    public byte[] getDecodedBytes() {
        // The backing array may be longer than the data, so pair it with getDecodedLength.
        return outputBuffer.getBuffer();
    }

    /**
     * returns length of decompressed data stored in the buffer
     */
    public int getDecodedLength() {
        return outputBuffer.length();
    }

    /**
     * returns decompressed data trimmed to its exact length
     */
    public byte[] getRawBytes() {
        return outputBuffer.toBytes();
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean value) {
        complete = value;
    }

    /**
     * returns a stream to be used for data transfer, or <code>null</code> if not applicable, or not yet created.
     */
    public InputStream getStream() {
        return stream;
    }

    /**
     * With streamParam set, compression happens lazily through a stream. Otherwise all input is
     * compressed into memory at once.
     */
    public InputStream encode(byte[] src, InputStream srcStream, boolean streamParam) throws IOException {
        stream = null;
        if (streamParam) {
            stream = new CompressingInputStream(encoding, src, srcStream);
            return stream;
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DeflaterOutputStream z = null;
        // Deflate is used only when it is named. Any other encoding, including none, produces
        // gzip.
        if (encoding != null && encoding.equalsIgnoreCase("deflate"))
            z = new DeflaterOutputStream(buf);
        else
            z = new GZIPOutputStream(buf);
        if (src != null && src.length > 0)
          z.write(src, 0, src.length);
        if (srcStream != null) {
            int read = 0;
            byte[] eventBuf = new byte[4096];
            while ((read = srcStream.read(eventBuf, 0, eventBuf.length)) > 0)
              z.write(eventBuf, 0, read);
        }
        // finish writes the trailer before the bytes are read back. Without it the output would be
        // truncated.
        z.finish();
        z.flush();
        z.close();
        stream = new ByteArrayInputStream(buf.toByteArray());
        return stream;
    }
}
