/*
 * Binary range decoder over an InputStream: setInput must come before readInitialCode, which loads
 * five bytes into code and sets range to all ones. decodeBit reads bits modelled by adaptive
 * 11-bit probabilities, decodeDirectBits reads even-odds bits, and both shift in a byte whenever
 * the top byte of range reaches zero.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;

public class RangeDecoder {

	
    int range,code;

    InputStream input;

    public final void setInput(InputStream input) { this.input = input; }

    public final void release() { input = null; }

    public final void readInitialCode() throws IOException {
        code = 0;
        range = -1;
        for (int i = 0; i < 5; i++) code = (code << 8) | input.read();
    }

    public final int decodeDirectBits(int count) throws IOException {
        int res = 0;
        for (int i = count; i != 0; i--) {
            range >>>= 1;
            int t = (code - range) >>> 31;
            code -= range & (t - 1);
            res = (res << 1) | (1 - t);

            if ((range & 0xff000000) == 0) {
                code = (code << 8) | input.read();
                range <<= 8;
            }
        }
        return res;
    }
    
    public int decodeBit(short[] probs, int index) throws IOException {
        int prob = probs[index];
        int bound = (range >>> 11) * prob;

        // XOR with 0x80000000 turns the signed compare into an unsigned one; each outcome moves
        // prob a thirty-second of the way toward it, e.g. 1024 becomes 1056 after a 0.
        if ((code ^ 0x80000000) < (bound ^ 0x80000000)) {
            range = bound;
            probs[index] = (short) (prob + ((0x800 - prob) >>> 5));
            if ((range & 0xff000000) == 0) {
                code = (code << 8) | input.read();
                range <<= 8;
            }
            return 0;

        } else {
            range -= bound;
            code -= bound;
            probs[index] = (short) (prob - (prob >>> 5));
            if ((range & 0xff000000) == 0) {
                code = (code << 8) | input.read();
                range <<= 8;
            }
            return 1;
        }
    }

    /**
     * 1024 is half the 2048 scale, so every bit starts at even odds.
     */
    public static void initProbs(short[] probs) {
        for (int i = 0; i < probs.length; i++)
            probs[i] = (short) 1024;
    }
}
