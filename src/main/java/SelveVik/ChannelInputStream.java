package SelveVik;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the raw data of a streamed packet from the packet's source, for the decoder over it (the
 * input side of BufferOutputStream).
 */
class ChannelInputStream extends InputStream
{
    private StreamBase source;

    ChannelInputStream(StreamBase source)
    {
        super();
        this.source = source;
    }

    public int read() throws IOException
    {
        byte[] one = new byte[1];
        return (read(one, 0, 1) == 1) ? (one[0] & 0xFF) : -1;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if ((off < 0) || (len < 0) || (off + len > b.length))
            throw new IndexOutOfBoundsException();

        if (len == 0)
            return 0;

        byte[] chunk = (off == 0) ? b : new byte[len];
        int n = source.readInput(chunk, len);
        if (n <= 0)
            return -1;

        if (chunk != b)
            System.arraycopy(chunk, 0, b, off, n);
        return n;
    }
}
