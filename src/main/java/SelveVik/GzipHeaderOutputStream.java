/*
 * Writes the gzip container around deflated data: a header with magic bytes, deflate method,
 * flags, modification time in seconds and an optional zero-terminated file name and comment, then
 * a trailer with the CRC-32 and length of the uncompressed input. Each write forwards to the
 * deflating base class and updates the checksum and byte count that writeTrailer emits.
 */
package SelveVik;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

class GzipHeaderOutputStream extends DeflatingOutputStream {
    private static byte[] GZIP_MAGIC = {31, -117};
    long bytesWritten;
    long modificationTime = 0;
    private String comment = "";
    private String fileName = "";
    private String encoding = "";
    private Crc32Calc checksum = new Crc32Calc();

    /**
     * Takes milliseconds and stores seconds, the header's unit; 12,345 becomes 12.
     */
    void setModificationTime(long value) {
        this.modificationTime = value / 1000L;
    }

    public void setFileName(String value) {
        this.fileName = value;
    }

    GzipHeaderOutputStream(OutputStream baseStream, String charsetName, ByteWriter ntlm) {
        this.sink = new BufferedOutput(baseStream, ntlm);
        this.encoder = new DeflateOutputStream(this.sink);
        this.headerWritten = false;
        this.bytesWritten = 0L;
        this.encoding = charsetName;
    }

    public GzipHeaderOutputStream(OutputStream baseStream) {
        this(baseStream, "", (ByteWriter) null);
    }

    @Override
    protected void writeHeader() throws IOException {
        this.sink.write(GZIP_MAGIC, 0, 2);
        // compression method: deflate
        this.sink.writeByte(8);
        int flags = 0;
        if (this.comment.length() > 0) {
            flags |= 0x10;
        }
        if (this.fileName.length() > 0) {
            flags |= 8;
        }
        this.sink.writeByte(flags);
        // Zero means not set, so the current time is used instead; a time of exactly zero can't be
        // recorded.
        if (this.modificationTime == 0L) {
            Date d = new Date();
            setModificationTime(d.getTime());
        }
        writeMarker((int) this.modificationTime);
        // Extra flags 0, then OS byte 255, which gzip defines as unknown.
        this.sink.writeByte(0);
        this.sink.writeByte(255);
        if (this.fileName.length() > 0) {
            // Name comes before comment, as gzip requires, each ending in a zero byte.
            byte[] filenameEnc = StringUtil.isUtf8(this.encoding) ? StringUtil.encodeString(this.fileName) : StringUtil.encode(this.fileName, this.encoding);
            this.sink.write(filenameEnc, 0, filenameEnc.length);
            this.sink.writeByte(0);
        }
        if (this.comment.length() > 0) {
            byte[] commentEnc = StringUtil.isUtf8(this.encoding) ? StringUtil.encodeString(this.comment) : StringUtil.encode(this.comment, this.encoding);
            this.sink.write(commentEnc, 0, commentEnc.length);
            this.sink.writeByte(0);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        super.write(b, off, len);
        this.checksum.update(b, off, len);
        this.bytesWritten += len;
    }

    @Override
    protected void writeTrailer() throws IOException {
        writeMarker((int) this.checksum.getValue());
        // The cast keeps only the low 32 bits, as gzip's size field expects; 5,000,000,000 bytes
        // is recorded as 705,032,704.
        writeMarker((int) this.bytesWritten);
    }
}
