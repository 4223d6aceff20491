package SelveVik;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Input whose read position can be moved: a file, a byte array, or a stream once cacheStream
 * has read it into memory (archives are read from their end first).
 */
class SeekableInput {
    private RandomAccessFile file;
    private InputStream stream;
    private byte[] data;
    private long position;

    public SeekableInput(File file, String mode) throws IOException {
        this.file = new RandomAccessFile(file, mode);
    }

    public SeekableInput(String path, String mode) throws IOException {
        this(new File(path), mode);
    }

    public SeekableInput(byte[] data) {
        this.data = data;
    }

    public SeekableInput(InputStream stream) {
        this.stream = stream;
        this.data = new byte[0];
    }

    /** Reads the whole stream given at creation, so that it can be read at any position. */
    public void cacheStream() throws IOException {
        if (stream == null) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = stream.read(buf, 0, buf.length)) > 0) {
            out.write(buf, 0, n);
        }
        data = out.toByteArray();
        position = 0;
    }

    /** True when the input is a file on disk. */
    public boolean hasFile() {
        return file != null;
    }

    public long getLength() throws IOException {
        return (file != null) ? file.length() : data.length;
    }

    public long getPosition() throws IOException {
        return (file != null) ? file.getFilePointer() : position;
    }

    public void seek(long pos) throws IOException {
        if (pos < 0) {
            throw new IOException("Negative seek offset.");
        }
        if (file != null) {
            file.seek(pos);
        } else {
            position = pos;
        }
    }

    public byte readByte() throws IOException {
        if (file != null) {
            return file.readByte();
        }
        if (position >= data.length) {
            throw new EOFException();
        }
        return data[(int) position++];
    }

    /** The next byte as 0 to 255, -1 at the end. */
    public int read() throws IOException {
        if (file != null) {
            return file.read();
        }
        return (position < data.length) ? (data[(int) position++] & 0xff) : -1;
    }

    /** Reads up to length bytes; returns how many, -1 at the end. */
    public int readBytes(byte[] buf, int offset, int length) throws IOException {
        if (file != null) {
            return file.read(buf, offset, length);
        }
        if (position >= data.length) {
            return (length == 0) ? 0 : -1;
        }
        int n = (int) Math.min(length, data.length - position);
        System.arraycopy(data, (int) position, buf, offset, n);
        position += n;
        return n;
    }

    public void close() throws IOException {
        if (file != null) {
            file.close();
        }
        if (stream != null) {
            stream.close();
        }
    }
}
