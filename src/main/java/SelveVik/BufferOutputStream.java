/*
 * Collects written bytes in a 131072-byte array and passes the filled part to the CompressedBuffer
 * sink whenever the array is full, and on flush or close. Array writes are bounds-checked and then
 * fed one byte at a time through write(int), so all writes share the single count.
 */
package SelveVik;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffers written bytes and hands them to a CompressedBuffer in blocks.
 */
class BufferOutputStream extends OutputStream
{
    private CompressedBuffer sink;
    protected int count;
    protected byte[] buffer = new byte[131072];

    /**
     * Constructor for the BufferOutputStream object
     * 
     * @param sink
     */
    BufferOutputStream(CompressedBuffer sink)
    {
        super();
        this.sink = sink;
    }

    public void write(int b) throws IOException
    {
        // The flush happens before a byte is stored, not after it, so count never goes past 131072
        // and a full buffer waits until the next byte, flush or close.
        if (count >= 131072)
            flushBuffer();

        buffer[count++] = (byte) (b & 0xFF);
    }

    public void write(byte[] b) throws IOException
    {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        if (b == null)
            throw new NullPointerException();

        if ((off < 0) || (off > b.length) || (len < 0) ||
            ((off + len) > b.length) || ((off + len) < 0))
            throw new IndexOutOfBoundsException();

        if (len == 0)
            return;

        for (int c = 0; c < len; c++)
            write(b[off + c]);
    }

    public void flush() throws IOException
    {
        flushBuffer();
    }

    public void close() throws IOException
    {
        flushBuffer();
    }

    protected void flushBuffer() throws ProviderException
    {
        if (sink == null)
            throw new ProviderException(106, PgpUtils.getErrorMessage(106));

        // Only the first count bytes are handed over, and this runs even when count is zero.
        sink.writeOutput(buffer, count);
        count = 0;
    }
}
