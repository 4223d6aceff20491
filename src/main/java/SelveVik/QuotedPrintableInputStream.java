package SelveVik;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads raw bytes from the wrapped stream and yields them encoded as quoted-printable text.
 */
public class QuotedPrintableInputStream extends InputStream {
    /**
     * Table used for converting binary bytes to the 16 hex digits.
     */
    private static final byte[] HEX_DIGITS = { (byte) '0', (byte) '1', (byte) '2',
            (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8',
            (byte) '9', (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E',
            (byte) 'F' };

    /**
     * Creates a stream that encodes the given input as quoted-printable.
     */
    public QuotedPrintableInputStream(InputStream theInputStream) {
        input = theInputStream;
    }

    /**
     * Overrides <code>InputStream.read()</code>
     *
     * @return the next byte of data, or <code>-1</code> if the end of the
     *         stream is reached.
     * @throws IOException if an I/O error occurs.
     * @see InputStream#read
     */
    @Override
    public int read() throws IOException {
        // Refills only when the buffer is empty; an empty refill means end of stream.
        if (avail == 0) {
            bufferPos = 0;
            fillBuffer();
            if (avail == 0)
                return -1;
        }
        avail--;
        return buffer[bufferPos++] & 255;
    }

    /**
     * Overrides <code>InputStream.read(byte[], int, int)</code>.
     *
     * @param b     the buffer into which the data is read.
     * @param off   The start offset of the data.
     * @param theLen The maximum number of bytes to read.
     * @return the total number of bytes read into the buffer, or
     *         <code>-1</code> if there is no more data because the end of the
     *         stream has been reached.
     * @throws IOException if an I/O error occurs.
     * @see InputStream#read(byte[], int, int)
     */
    @Override
    public int read(byte[] b, int off, int theLen) throws IOException {
        // Returns at most the bytes already buffered, so a read can be shorter than theLen even
        // before the end of the stream.
        int i;
        if (avail == 0) {
            bufferPos = 0;
            fillBuffer();
            if (avail == 0)
                return -1;
        }
        i = avail > theLen ? theLen : avail;
        System.arraycopy(buffer, bufferPos, b, off, i);
        bufferPos += i;
        avail -= i;
        return i;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public void close() throws IOException {
        input.close();
    }

    /**
     * Moves the pending encoded line into the output buffer, ending it with CRLF.
     * Lines that are too long are split with a soft line break.
     */
    private void flushLine() throws IOException {
        // A line longer than 76 characters is cut at 75, or earlier at an '=' found from position
        // 73 onward so that a =XX escape is not split. A trailing '=' marks the soft break, and
        // the rest is shifted to the front of eBuf.
        int maxLim;
        if (eLim > 76) {
            maxLim = 75;
            for (int i = 73; i < eLim - 2; ++i) {
                if (eBuf[i] == '=') {
                    maxLim = i;
                    break;
                }
            }
            System.arraycopy(eBuf, 0, buffer, avail, maxLim);
            avail += maxLim;
            eLim -= maxLim;
            buffer[avail++] = '=';
            System.arraycopy(eBuf, maxLim, eBuf, 0, eLim);
        } else if (eLim > 0) {
            System.arraycopy(eBuf, 0, buffer, avail, eLim);
            avail += eLim;
            eLim = 0;
            // A space or tab at the end of a line is escaped, for example a space becomes =20, so
            // it survives transport.
            byte lastchar = buffer[avail - 1];
            if (lastchar == ' ' || lastchar == '\t') {
                buffer[avail - 1] = '=';
                buffer[avail++] = HEX_DIGITS[lastchar >> 4 & 15];
                buffer[avail++] = HEX_DIGITS[lastchar & 15];
            }
        }
        buffer[avail++] = '\r';
        buffer[avail++] = '\n';
    }

    /**
     * Reads the input stream and encode up to 16284 bytes into <code>buffer</code>.
     *
     * @throws IOException if an I/O error occurs.
     */
    private void fillBuffer() throws IOException {
        // A CRLF pair ends a line. A lone CR is escaped and the byte read after it is processed
        // next through nb.
        int b = -1;
        int nb = -1;
        if (push == -1) {
            b = input.read();
        } else {
            b = push;
            push = -1;
        }
        while (b != -1) {
            if (b == '\r' && (nb = input.read()) == '\n') {
                flushLine();
                nb = -1;
                b = input.read();
                // Once more than 16284 bytes are buffered, the next input byte is saved in push,
                // so the 16384-byte buffer keeps room for a flushed line plus its CRLF.
                if (avail <= 16284)
                    continue;
                push = b;
                break;
            }
            // Control bytes, '=' (61) and bytes above 126 are escaped as =XX; tab (9) passes
            // through unchanged.
            if (b < 32 || b > 60 && b < 62 || b > 126) {
                if (b == 9) {
                    eBuf[eLim++] = (byte) b;
                } else {
                    eBuf[eLim++] = (byte) '=';
                    eBuf[eLim++] = HEX_DIGITS[b >> 4 & 15];
                    eBuf[eLim++] = HEX_DIGITS[b & 15];
                }
            } else {
                eBuf[eLim++] = (byte) b;
            }
            if (eLim > 76)
                flushLine();
            if (nb == -1) {
                b = input.read();
            } else {
                b = nb;
                nb = -1;
            }
            if (avail <= 16284)
                continue;
            push = b;
            break;
        }
        // The final partial line is emitted without a CRLF, and only at the end of input.
        if (push == -1 && eLim > 0) {
            // Flush remnants in eBuf
            System.arraycopy(eBuf, 0, buffer, avail, eLim);
            avail += eLim;
            eLim = 0;
        }
    }

    // Encoded output buffer
    private byte[] buffer = new byte[16384];

    // Position of next encoded character
    private int bufferPos = 0;

    // # of available encoded characters
    private int avail = 0;

    // Last pushed-back byte (0..255), or -1 if none
    private int push = -1;

    // Buffer for encoding a line
    private byte[] eBuf = new byte[128];

    // Number of bytes in eBuf
    private int eLim = 0;

    // Input stream to be encoded
    private InputStream input = null;
}
