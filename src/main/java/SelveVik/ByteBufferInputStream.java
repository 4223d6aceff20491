/*
 * Serves bytes appended to a growable ByteBuilder as an InputStream. The position field holds the
 * index of the last byte returned. Reading past the end empties the buffer. discardConsumed trims
 * bytes already read, so a reader that keeps up does not make the buffer grow without bound.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;

class ByteBufferInputStream extends InputStream
{
    private ByteBuilder buffer;
    /**
     * Holds -1 before any read; read() increments first, so the first call returns index 0.
     */
    private int position = -1;

    public ByteBufferInputStream()
    {
        this.buffer = new ByteBuilder();
    }

    public void append(byte[] bytes)
    {
        buffer.append(bytes);
    }

    public void append(byte[] bytes, int offset, int length)
    {
        buffer.append(bytes, offset, length);
    }
    
    public void discardConsumed()
    {
        if (position < 0 || buffer.length() <= 0)
        {
            return;
        }
        // Drops the bytes up to and including the current position, so the next read returns the
        // first unread byte once position resets to -1.
        buffer.removeRange(0, position + 1);
        position = -1;
    }

    @Override
    public int read() throws IOException
    {
        position ++;
        // The byte is masked with 0xFF so values 128 to 255 come back positive, and -1 stays
        // reserved for end of data.
        if (position >= 0 && position < buffer.length())
        {
            return (buffer.byteAt(position) & 0xFF);
        }
        // At end of data the whole buffer is cleared and position reset, so bytes appended
        // afterwards are read from their first byte.
        position = -1;
        buffer.reset();
        return -1;
    }

    @Override
    public int available()
            throws IOException
    {
        if (position < 0)
        {
            return buffer.length();
        }
        // For example, 5 buffered bytes with position 1 (two already read) gives 5 - 1 - 1 = 3
        // unread bytes.
        return buffer.length() - position - 1;
    }

    @Override
    public void close()
            throws IOException
    {
        buffer.reset();
        position = -1;
    }
}
