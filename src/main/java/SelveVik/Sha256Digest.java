package SelveVik;

/**
 * <p>Produces a 32-byte output for a given message, using the algorithm
 * SHA-256.</p>
 */
public class Sha256Digest
        extends DigestCodec
{


    /**
     * The SHA-256 round constants
     */
    public static final int[] ROUND_CONSTANTS =
            new int[] {
                    1116352408,
                    1899447441,
                    -1245643825,
                    -373957723,
                    961987163,
                    1508970993,
                    -1841331548,
                    -1424204075,
                    -670586216,
                    310598401,
                    607225278,
                    1426881987,
                    1925078388,
                    -2132889090,
                    -1680079193,
                    -1046744716,
                    -459576895,
                    -272742522,
                    264347078,
                    604807628,
                    770255983,
                    1249150122,
                    1555081692,
                    1996064986,
                    -1740746414,
                    -1473132947,
                    -1341970488,
                    -1084653625,
                    -958395405,
                    -710438585,
                    113926993,
                    338241895,
                    666307205,
                    773529912,
                    1294757372,
                    1396182291,
                    1695183700,
                    1986661051,
                    -2117940946,
                    -1838011259,
                    -1564481375,
                    -1474664885,
                    -1035236496,
                    -949202525,
                    -778901479,
                    -694614492,
                    -200395387,
                    275423344,
                    430227734,
                    506948616,
                    659060556,
                    883997877,
                    958139571,
                    1322822218,
                    1537002063,
                    1747873779,
                    1955562222,
                    2024104815,
                    -2067236844,
                    -1933114872,
                    -1866530822,
                    -1538233109,
                    -1090935817,
                    -965641998
            };
    /**
     * 8 32-bit words comprising the current state
     */
    protected int[] state = new int[8];
    /**
     * 0-63 bytes buffered for processing
     */
    private int bufferPos = 0;
    /**
     * One 64-byte (512-bit) block; bufferPos stays below 64 between calls because processBlock
     * resets it when the buffer fills.
     */
    private byte[] buffer = new byte[64];
    /**
     * 64-bit message bit count
     */
    private int countHigh = 0;
    /**
     * The bit count is held as two ints with carry, so countLow wraps after 2^29 bytes and then
     * carries into countHigh.
     */
    private int countLow = 0;
    /**
     * "finished" is set once finish() has run. "overflow" is set
     * when the 64-bit message bit count wraps around; further
     * input is then ignored.
     */
    private boolean finished = false;
    private boolean overflow = false;

    /**
     * Instantiates a new SHA-256 message digest.
     */
    public Sha256Digest() {
        // The output length is given in bits; finish() returns count / 8 = 32 bytes.
        count = 256;
        reset();
    }

    /**
     * Copies the current state
     */
    protected void copyState(Sha256Digest target)
    {
        for (int i = 0; i < state.length; i++)
            target.state[i] = state[i];

        target.bufferPos = bufferPos;

        for (int i = 0; i < buffer.length; i++)
            target.buffer[i] = buffer[i];

        target.countHigh = countHigh;
        target.countLow = countLow;

        target.finished = finished;
        target.overflow = overflow;
    }

    /**
     * Creates a copy of the current underlying state.
     *
     * @return SHA-256 message digest object with the same internal state
     * as this object.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // A fresh instance is filled by copyState, so the copy shares no arrays with this one.
        Sha256Digest copy = new Sha256Digest();

        copyState(copy);
        return copy;
    }

    /**
     * Resets the state to the SHA-256 initial state.
     */
    @Override
    public void reset() {
        countLow = 0;
        countHigh = 0;
        bufferPos = 0;
        state[0] = 0x6a09e667;
        state[1] = 0xbb67ae85;
        state[2] = 0x3c6ef372;
        state[3] = 0xa54ff53a;
        state[4] = 0x510e527f;
        state[5] = 0x9b05688c;
        state[6] = 0x1f83d9ab;
        state[7] = 0x5be0cd19;
        finished = false;
        overflow = false;
    }

    private int rotateRight(int x, int n) {
        // For n from 1 to 31 this is a 32-bit rotation; the shift distance 32 - n relies on Java
        // masking shift counts to 5 bits.
        return (x >>> n) | (x << (32 - n));
    }

    /**
     * Returns the padded 256-bit hash.  This method first uses
     * the padMessage method to pad the current buffer state
     * prior to retrieving the output state as a byte array.
     *
     * @return Hash of the message data computed thus far.
     */
    @Override
    protected byte[] finish()
    {
        // The padding is applied only once; later calls return the same state again without any
        // further padding.
        if (!finished) {
            padMessage();

            // Erase all traces of message contents
            for (int i = 0; i < buffer.length; i++)
                buffer[i] = 0;
            // The counters are cleared after padding, but the state is kept so the digest can be
            // read again.
            countLow = 0;
            countHigh = 0;

            finished = true;
        }

        output = new byte[this.count / 8];
        for (int i = 0; i < output.length; i++)
            output[i] = (byte) (state[(i >>> 2)] >>> ((3 - (i & 3)) << 3));

        return output;
    }

    /**
     * Adds the contents of a byte array to the current buffer state.
     *
     * @param data Data to add to the hash.
     */
    @Override
    protected void update(byte[] data, int offset, int length)
    {
        if (data == null)
            throw new NullParameterException("data");

        // Once the bit count has overflowed, all remaining input is dropped without an error.
        while (length > 0 && !overflow) {
            length--;
            buffer[bufferPos++] = data[offset++];
            // Counts bits, not bytes: every byte adds 8 to countLow, and when countLow wraps to 0
            // the carry goes into countHigh.
            countLow += 8;
            if (countLow == 0) {
                countHigh++;
                if (countHigh == 0) {
                    // Message longer than 2^(8*8) bits.
                    overflow = true;
                }
            }
            // Hashes each full block as soon as it fills; processBlock sets bufferPos back to 0.
            if (bufferPos == 64)
                processBlock();
        }
    }

    /**
     * Processes the 64-byte buffer as one block.
     */
    private void processBlock()
    {
        int i;
        int t;
        int[] w = new int[64];

        for (t = 0; t < 16; t++) {
            // Java bytes are signed, so each shifted byte is masked to its own 8-bit lane so that
            // sign extension cannot set the higher bits.
            w[t] = (buffer[t * 4] << 24) & ~((1 << 24) - 1);
            w[t] |= (buffer[t * 4 + 1] << 16) & ((1 << 24) - 1) & ~((1 << 16) - 1);
            w[t] |= (buffer[t * 4 + 2] << 8) & ((1 << 16) - 1) & ~((1 << 8) - 1);
            w[t] |= buffer[t * 4 + 3] & ((1 << 8) - 1);
        }
        // Expands the 16 input words into 64 words of the message schedule.
        for (t = 16; t < 64; t++) {
            int s0 = rotateRight(w[t - 15], 7) ^ rotateRight(w[t - 15], 18) ^
                    (w[t - 15] >>> 3);
            int s1 = rotateRight(w[t - 2], 17) ^ rotateRight(w[t - 2], 19) ^
                    (w[t - 2] >>> 10);
            w[t] = w[t - 16] + s0 + w[t - 7] + s1;
        }

        int a = state[0];
        int b = state[1];
        int c = state[2];
        int d = state[3];
        int e = state[4];
        int f = state[5];
        int g = state[6];
        int h = state[7];

        // Sixty-four compression rounds; all additions wrap modulo 2^32 through int overflow.
        for (i = 0; i < 64; i++) {
            int s0 = (rotateRight(a, 2) ^ rotateRight(a, 13) ^ rotateRight(a, 22)) +
                    (((a & b) ^ (a & c)) ^ (b & c));
            int s1 = h + (rotateRight(e, 6) ^ rotateRight(e, 11) ^ rotateRight(e, 25)) +
                    ((e & f) ^ (~e & g)) + ROUND_CONSTANTS[i] + w[i];
            h = g;
            g = f;
            f = e;
            e = d + s1;
            d = c;
            c = b;
            b = a;
            a = s1 + s0;
        }

        // Adds this block's result to the running state (Davies-Meyer feed-forward).
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
        state[4] += e;
        state[5] += f;
        state[6] += g;
        state[7] += h;

        bufferPos = 0;
    }

    /**
     * Pads the input message by adding a "1" bit followed with
     * 0 bits up to byte 55 of the last 512-bit block.
     * If the message length is greater than (512 - 8 - 64) bits,
     * then it processesBlock the first 512 bits and then pads with
     * the next block.
     */
    private void padMessage()
    {
        // The 0x80 marker plus the 8-byte length need 9 bytes; from 56 buffered bytes on they no
        // longer fit, so one more block is needed.
        if (bufferPos > 55) {
            // Pad with the first block and then another to handle this one.
            buffer[bufferPos++] = -128;
            while (bufferPos < 64)
                buffer[bufferPos++] = 0;

            processBlock();

            while (bufferPos < 56)
                buffer[bufferPos++] = 0;
        } else {
            // Pad with 0 bits until we are ready to add the 64-bit message
            // length to the end of the last 512-bit block.
            buffer[bufferPos++] = -128;
            while (bufferPos < 56)
                buffer[bufferPos++] = 0;
        }

        // The 64-bit bit length is written big-endian in bytes 56 to 63.
        buffer[56] = (byte) (countHigh >>> 24);
        buffer[57] = (byte) (countHigh >>> 16);
        buffer[58] = (byte) (countHigh >>> 8);
        buffer[59] = (byte) countHigh;
        buffer[60] = (byte) (countLow >>> 24);
        buffer[61] = (byte) (countLow >>> 16);
        buffer[62] = (byte) (countLow >>> 8);
        buffer[63] = (byte) countLow;

        processBlock();
    }

}
