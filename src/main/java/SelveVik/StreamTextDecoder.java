package SelveVik;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Decodes UTF-8 bytes fed in chunks and passes the characters on to a CharWriter. A character
 * whose bytes are split between two chunks is completed with the next chunk.
 */
public class StreamTextDecoder {
    private final CharsetDecoder decoder;
    private final CharWriter target;
    private final char[] chars;
    private ByteBuffer pending;

    public StreamTextDecoder(int bufferSize, CharWriter target) {
        this.target = target;
        this.chars = new char[Math.max(bufferSize, 2)];
        this.decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    /**
     * Decodes len bytes from offset. The characters reach the target in pieces written from
     * offset 0 of a char array.
     */
    public void decode(byte[] data, int offset, int len) throws Exception {
        ByteBuffer in;
        if (pending != null && pending.hasRemaining()) {
            in = ByteBuffer.allocate(pending.remaining() + len);
            in.put(pending).put(data, offset, len).flip();
        } else {
            in = ByteBuffer.wrap(data, offset, len);
        }
        CharBuffer out = CharBuffer.wrap(chars);
        while (true) {
            CoderResult result = decoder.decode(in, out, false);
            if (out.position() > 0) {
                target.write(chars, 0, out.position());
                out.clear();
            }
            if (result.isUnderflow()) {
                break;
            }
        }
        // Keeps the bytes of an incomplete character for the next call.
        pending = in.hasRemaining() ? ByteBuffer.allocate(in.remaining()).put(in).flip() : null;
    }
}
