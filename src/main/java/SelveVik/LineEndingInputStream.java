/*
 * Wraps a byte stream so that every line break comes out as "\r\n": a lone '\r', a lone '\n' and a
 * "\r\n" pair each become exactly one CR LF pair.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;

class LineEndingInputStream extends InputStream
{
    private InputStream source = null;
    /**
     * Holds the break character just read from the source after '\r' has been returned; the next
     * read returns '\n' in its place.
     */
    private int pendingChar = -1;
    private boolean lastWasCr = false;
    
    LineEndingInputStream(InputStream source) throws IOException
    {
        this.source = source;
    }

    @Override
    public int read() throws IOException
    {
        if (pendingChar != -1)
        {
            if (pendingChar == '\r')
            {
                // Only a source '\r' can be followed by a '\n' from the same pair, and the next
                // read drops that '\n'.
                lastWasCr = true;
            }
            pendingChar = -1;
            return '\n';
        }

        int ch = source.read();
        
        if (lastWasCr)
        {
            lastWasCr = false;
            
            if (ch == '\n')
            {
                // Drops the '\n' of a CR LF pair that has already been emitted and reads on.
                return read();
            }
        }

        if (ch == '\r' || ch == '\n')
        {
            pendingChar = ch;
            return '\r';
        }

        return ch;
    }

    @Override
    public int read(byte[] buf, int offset, int length) throws IOException
    {
        // result counts from offset, so the return value is the number of bytes stored. It returns
        // -1 at end of stream.
        int result = offset;
        
        for (int i = 0; i < length; i++, result++)
        {
            // Stops at the end of buf even if length asks for more.
            if (result >= buf.length)
            {
                break;
            }

            int ch = read();
            
            if (ch == -1)
            {
                if (result == offset)
                {
                    return -1;
                }
                break;
            }

            buf[result] = (byte)ch;
        }
        return result - offset;
    }
}
