/*
 * Encodes strings into bytes with a charset and streams them to a ByteSink. Text is staged in a
 * 2048-char buffer, and the encoder fills a byte buffer that is written out whenever an encode
 * pass returns. Call write any number of times, then finish to flush the encoder's end state.
 * finish also clears both buffers and the encoder for the next run.
 */
package SelveVik;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Writes data to another ByteSink, performing character-to-byte encoding using
 * the given character set.
 */
public class CharsetEncodingWriter
{
    private ByteSink output;
    private CharsetEncoder encoder;
    private ByteBuffer byteBuffer;
    private CharBuffer charBuffer;
    private CharBuffer emptyCharBuffer;

    public CharsetEncodingWriter(String charsetName, ByteSink output)
    {
        this(4096, charsetName, output);
    }

    public CharsetEncodingWriter(int bufferSize, String charsetName,
            ByteSink output)
    {
        this(bufferSize, Charset.forName(charsetName), output);
    }

    public CharsetEncodingWriter(int bufferSize, Charset cs, ByteSink output)
    {
        this.byteBuffer = ByteBuffer.allocate(bufferSize);
        this.encoder = cs.newEncoder();

        // With REPLACE set, malformed or unmappable characters are swapped for the charset's
        // replacement bytes instead of raising an error.
        this.encoder.onMalformedInput(CodingErrorAction.REPLACE);
        this.encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        this.encoder.reset();

        this.charBuffer = CharBuffer.allocate(2048);
        this.emptyCharBuffer = CharBuffer.allocate(0);
        this.output = output;
    }
    
    public void write(String data) throws Exception
    {
        int offset = 0;

        // The string is copied in chunks no larger than the free char space. For example, 5000
        // chars go in as 2048, 2048 and 904, if the encoder consumes each chunk fully.
        while (offset < data.length())
        {
            final int remaining = data.length() - offset;
            final int available = this.charBuffer.remaining();
            final int available2 = Math.min(remaining, available);

            this.charBuffer.put(data, offset, offset + available2);
            offset += available2;
            this.charBuffer.flip();

            encodeLoop(this.charBuffer, false);
            // compact keeps any chars the encoder left unread, such as a lone high surrogate at
            // the chunk end, ahead of the next chunk.
            this.charBuffer.compact();
        }
    }

    public void finish() throws Exception
    {
        this.byteBuffer.clear();

        // An empty input with endOfInput true lets the encoder emit any pending end-of-input bytes
        // before flush.
        encodeLoop(this.emptyCharBuffer, true);
        final CoderResult res2 = this.encoder.flush(this.byteBuffer);

        if (res2.isError())
        {
            res2.throwException();
        }

        drainBytes();
        reset();
    }

    public void reset()
    {
        this.encoder.reset();
        this.charBuffer.clear();
        this.byteBuffer.clear();
    }

    public void flushAndReset() throws Exception
    {
        finish();
        // finish already resets the encoder, so it is ready for new write calls on return.
        this.encoder.reset();
    }

    private void encodeLoop(CharBuffer in, boolean finished) throws Exception
    {
        CoderResult res;

        // An overflow result means the byte buffer filled up. Its bytes are drained and encoding
        // repeats until the encoder reports underflow, meaning it needs more input.
        do
        {
            this.byteBuffer.clear();
            res = this.encoder.encode(in, this.byteBuffer, finished);

            if (res.isError())
            {
                res.throwException();
            }

            drainBytes();
        }
        while (!res.isUnderflow());
    }

    private void drainBytes() throws Exception
    {
        this.byteBuffer.flip();

        // With a null output the encoded bytes are discarded, but the buffer is still cleared.
        if (this.output != null)
        {
            if (this.byteBuffer.remaining() > 0)
            {
                // The buffer was cleared before encoding, so after flip its data starts at
                // position 0 of the backing array.
                this.output.write(this.byteBuffer.array(),
                        this.byteBuffer.arrayOffset(),
                        this.byteBuffer.remaining());
            }
        }

        this.byteBuffer.clear();
    }
}
