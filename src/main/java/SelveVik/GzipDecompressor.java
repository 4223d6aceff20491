/*
 * Decompresses one GZIP member through an inflater, reading from a PushbackInputStream: one that
 * is passed in is reused, and any other stream is wrapped with a 4096-byte buffer. readHeader,
 * which setEncoding calls, checks the magic bytes and compression method, keeps the name, comment
 * and modification time, skips the other optional fields and starts a fresh CRC-32. finishStream
 * then compares the trailer's CRC with that checksum. readIsize works on the raw source, peeking
 * at its last four bytes for the uncompressed size and then rewinding.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class GzipDecompressor extends DecompressInputStream {
    private static int trailerSize = 8; // CRC32 + ISIZE
    private String comment = "";
    private String fileName = "";
    /**
     * Seconds since the epoch from the header; getModifiedMillis multiplies it by 1000.
     */
    private int modTime = 0;
    private long uncompressedSize = -1; // 原始文件大小，-1 表示未知
    private InputStream source = null;
    private long position = 0;

    String getComment() {
        return comment;
    }

    String getFileName() {
        return fileName;
    }

    long getModifiedMillis() {
        return ((long) this.modTime) * 1000;
    }

    private static PushbackInputStream toPushbackStream(InputStream stream, int size) {
        return (stream instanceof PushbackInputStream) ?
                (PushbackInputStream) stream :
                new PushbackInputStream(stream, size);
    }

    public GzipDecompressor(InputStream source) throws IOException {
        super(toPushbackStream(source, 4096), new InflaterEngine(), 4096);
        this.source = source;
        // Set so that close also closes the wrapped stream.
        setEof(true);
    }

    private String readZeroTerminated(String encoding) throws IOException {
        ByteArrayBuilder buf = new ByteArrayBuilder();
        int ch = -1;
        int bytesRead = 0;
        // 最大循环次数500，避免字符串过长。
        while ((ch = input.read()) > 0 && (bytesRead++ < 500)) {
            buf.appendByte((byte) (ch & 0xFF));
        }
        // 终止符（或流结束）也计入偏移
        length += bytesRead + (ch > 0 ? 0L : 1L);
        // A three-byte name that ends with its zero byte adds 4 to length. Reaching the end of the
        // stream before the zero byte fails as an unreadable name.
        if (ch == -1 || bytesRead == 500) {
            throw new ProviderException(102, "File name unreadable.");
        }
        // A blank encoding falls back to StringUtil's default decoding.
        return (StringUtil.isBlank(encoding)) ?
                StringUtil.decodeDefault(buf.toByteArray())
                : StringUtil.decode(buf.toByteArray(), encoding);
    }

    /**
     * Reads the member header, decoding the name and comment with the given encoding; after this
     * getFileName and getComment hold them (EdiComponent, FileDecompressor).
     */
    public void setEncoding(String encoding) throws IOException {
        readHeader(encoding);
    }

    public boolean hasAvailable() {
        try {
            return input.available() > 0;
        } catch (IOException ex) {
            // An I/O error during the check counts as nothing available.
            return false;
        }
    }

    long getUncompressedSize() {
        return this.uncompressedSize;
    }

    /**
     * Reads the source's last four bytes, the little-endian uncompressed size modulo 2^32 that
     * GZIP stores at the end, and puts the position back. It works only with mark support or a
     * FileInputStream; otherwise the size stays -1, as it does on any failure.
     */
    public void readIsize() {
        try {
            if (source.markSupported()) {
                source.mark(source.available() + 1);
            } else if (!(source instanceof java.io.FileInputStream)) {
                // Only a file stream can skip back; any other stream would stay consumed.
                return;
            }

            // With 100 bytes available, 96 are skipped and bytes 96 to 99 are read; a mark limit
            // of available plus one keeps reset valid after that.
            long remain = source.available() - 4;
            long read = source.skip(remain);
            if (Math.abs(read) == remain) {
                byte[] isizeBytes = new byte[4];
                source.read(isizeBytes,0, 4);
                this.uncompressedSize = readLittleEndian(isizeBytes, 0, 4) & 0xffffffffL;

                if (source.markSupported()) {
                    source.reset();
                } else {
                    // A FileInputStream accepts a negative skip, which moves back over both the
                    // skipped bytes and the four bytes read.
                    source.skip(-read - 4);
                }
            } else {
                if (source.markSupported()) {
                    source.reset();
                } else {
                    source.skip(-read);
                }
            }
        } catch (Exception ignored) {
            // 读取失败，保持默认值 -1（未知）
        }
    }

    public void readHeader(String encoding) throws IOException {
        int value = input.read();
        if (value != 0x1F) {
            throw new ProviderException(102, "The GZIP header is invalid.");
        }

        value = input.read();
        if (value != 0x8B) {
            throw new ProviderException(102, "The GZIP header is invalid.");
        }

        value = input.read();
        if (value != 0x08) {
            throw new ProviderException(102, "The GZIP header is invalid.");
        }

        value = input.read();
        // The fourth byte is the flag byte; its top three bits are reserved and must be zero, and
        // value keeps the flags for the checks below.
        if ((value & 0xE0) != 0) {
            throw new ProviderException(102, "The GZIP header is invalid.");
        }

        length += 4;
        // Next come the four-byte modification time and then the extra-flags and OS bytes, which
        // are skipped.
        this.modTime = readChecksum();
        readHeaderByte();
        readHeaderByte();
        // FEXTRA: a two-byte little-endian length, then that many bytes, which are skipped; bytes
        // 0x10 and 0x01 give 0x0110, so 272 bytes.
        if ((value & 0x04) != 0) {
            int size = input.read();
            length += 1;
            if (size == -1) {
                throw new ProviderException(102, "The GZIP header is invalid.");
            }

            byte b1 = (byte) (size & 0xFF);
            size = input.read();
            length += 1;
            if (size == -1) {
                throw new ProviderException(102, "The GZIP header is invalid.");
            }

            byte b2 = (byte) (size & 0xFF);
            size = (((b2 & 0xFF) << 8) + (b1 & 0xFF));
            byte[] extra = new byte[size];
            for (int x = 0; x < extra.length; ++x) {
                readHeaderByte();
            }
        }

        if ((value & 0x08) != 0) {
            this.fileName = readZeroTerminated(encoding);
        }

        if ((value & 0x10) != 0) {
            this.comment = readZeroTerminated(encoding);
        }

        // FHCRC: the two-byte header CRC is skipped, not checked.
        if ((value & 0x02) != 0) {
            readHeaderByte();
            readHeaderByte();
        }
        // A fresh checksum here keeps the header bytes out of the CRC that finishStream checks.
        this.checksum = new Crc32Calc();
    }

    /**
     * Pushes the inflater's buffered bytes back onto the stream and winds length back by
     * the same count, so the next read starts where inflation stopped. A new inflater replaces the
     * old one.
     */
    public void unreadInput() throws IOException {
        byte[] buf = this.engine.getAllOutput();
        ((PushbackInputStream) this.input).unread(buf, 0, buf.length);
        length -= buf.length;
        this.engine = new InflaterEngine();
    }

    @Override
    protected void finishStream() throws IOException {
        // The first four little-endian trailer bytes hold the CRC-32 that is compared with the
        // running checksum.
        byte[] footer = readFooter(trailerSize);
        // Get CRC Checksum.
        long crc32 = readLittleEndian(footer, 0, 4) & 0xFFFFFFFF;
        // Get total of all uncompressed bytes.
        long x2 = readLittleEndian(footer, 4, 4) & 0xffffffffL;
        if (crc32 != checksum.getValue()) {
            throw new ProviderException(127, "The CRC-32 checksum is incorrect.");
        }
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }

        // A nonzero expected checksum that differs from the running one fails the close before
        // anything is closed; a second close does nothing.
        if (expectedChecksum != 0 && checksum != null && expectedChecksum != checksum.getValue()) {
            throw new ProviderException(127, "The CRC checksum is incorrect.");
        }
        // The underlying stream is closed only when eof is set.
        if (eof) {
            input.close();
        }
        closed = true;
    }
}
