package SelveVik;

/**
 * BLAKE2b (RFC 7693), unkeyed, with a 64-byte digest unless init sets another length (1 to 64).
 */
public class Blake2bDigest extends DigestCodec {

    private static final byte[][] SIGMA = {
            { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 },
            { 14, 10, 4, 8, 9, 15, 13, 6, 1, 12, 0, 2, 11, 7, 5, 3 },
            { 11, 8, 12, 0, 5, 2, 15, 13, 10, 14, 3, 6, 7, 1, 9, 4 },
            { 7, 9, 3, 1, 13, 12, 11, 14, 2, 6, 5, 10, 4, 0, 15, 8 },
            { 9, 0, 5, 7, 2, 4, 10, 15, 14, 1, 11, 12, 6, 8, 3, 13 },
            { 2, 12, 6, 10, 0, 11, 8, 3, 4, 13, 7, 5, 15, 14, 1, 9 },
            { 12, 5, 1, 15, 14, 13, 4, 10, 0, 7, 6, 3, 9, 2, 8, 11 },
            { 13, 11, 7, 14, 12, 1, 3, 9, 5, 0, 15, 4, 8, 6, 2, 10 },
            { 6, 15, 14, 9, 11, 3, 0, 8, 12, 2, 13, 7, 1, 4, 10, 5 },
            { 10, 2, 8, 4, 7, 6, 1, 5, 15, 11, 9, 14, 3, 12, 13, 0 } };

    private static final int OUTPUT_BYTES = 64;

    private final long[] h = new long[8];
    private final byte[] buffer = new byte[128];
    private int outputBytes = OUTPUT_BYTES;
    private int bufferLength;
    private long counterLow;
    private long counterHigh;

    public Blake2bDigest() {
        count = 8 * OUTPUT_BYTES;
        reset();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Blake2bDigest copy = new Blake2bDigest();
        copy.outputBytes = outputBytes;
        copy.count = count;
        System.arraycopy(h, 0, copy.h, 0, 8);
        System.arraycopy(buffer, 0, copy.buffer, 0, 128);
        copy.bufferLength = bufferLength;
        copy.counterLow = counterLow;
        copy.counterHigh = counterHigh;
        return copy;
    }

    @Override
    public void reset() {
        System.arraycopy(Sha512Base.IV, 0, h, 0, 8);
        // Parameter block: digest length, no key, fanout 1, depth 1.
        h[0] ^= 0x01010000L ^ outputBytes;
        bufferLength = 0;
        counterLow = 0;
        counterHigh = 0;
    }

    @Override
    protected void update(byte[] input, int offset, int length) {
        while (length > 0) {
            // A full buffer is compressed only when more input follows: the last block must be
            // compressed with the final flag.
            if (bufferLength == 128) {
                addCounter(128);
                compress(buffer, false);
                bufferLength = 0;
            }
            int n = Math.min(length, 128 - bufferLength);
            System.arraycopy(input, offset, buffer, bufferLength, n);
            bufferLength += n;
            offset += n;
            length -= n;
        }
    }

    @Override
    protected byte[] finish() {
        addCounter(bufferLength);
        for (int i = bufferLength; i < 128; i++) {
            buffer[i] = 0;
        }
        compress(buffer, true);
        byte[] out = new byte[outputBytes];
        for (int i = 0; i < outputBytes; i++) {
            out[i] = (byte) (h[i / 8] >>> (8 * (i % 8)));
        }
        output = out;
        reset();
        return out;
    }

    /** Sets the digest length in bytes (1 to 64, as Argon2's H' asks) and starts over. */
    public void init(int digestLength) throws ProtocolException {
        if (digestLength < 1 || digestLength > OUTPUT_BYTES) {
            throw new ProtocolException("BLAKE2b digest length must be 1 to 64 bytes.");
        }
        outputBytes = digestLength;
        count = 8 * digestLength;
        reset();
    }

    private void addCounter(int n) {
        counterLow += n;
        if (Long.compareUnsigned(counterLow, n) < 0) {
            counterHigh++;
        }
    }

    private void compress(byte[] block, boolean last) {
        long[] m = new long[16];
        for (int i = 0; i < 16; i++) {
            long w = 0;
            for (int j = 7; j >= 0; j--) {
                w = (w << 8) | (block[8 * i + j] & 0xFF);
            }
            m[i] = w;
        }
        long[] v = new long[16];
        System.arraycopy(h, 0, v, 0, 8);
        System.arraycopy(Sha512Base.IV, 0, v, 8, 8);
        v[12] ^= counterLow;
        v[13] ^= counterHigh;
        if (last) {
            v[14] = ~v[14];
        }
        for (int r = 0; r < 12; r++) {
            byte[] s = SIGMA[r % 10];
            g(v, 0, 4, 8, 12, m[s[0]], m[s[1]]);
            g(v, 1, 5, 9, 13, m[s[2]], m[s[3]]);
            g(v, 2, 6, 10, 14, m[s[4]], m[s[5]]);
            g(v, 3, 7, 11, 15, m[s[6]], m[s[7]]);
            g(v, 0, 5, 10, 15, m[s[8]], m[s[9]]);
            g(v, 1, 6, 11, 12, m[s[10]], m[s[11]]);
            g(v, 2, 7, 8, 13, m[s[12]], m[s[13]]);
            g(v, 3, 4, 9, 14, m[s[14]], m[s[15]]);
        }
        for (int i = 0; i < 8; i++) {
            h[i] ^= v[i] ^ v[i + 8];
        }
    }

    private static void g(long[] v, int a, int b, int c, int d, long x, long y) {
        v[a] = v[a] + v[b] + x;
        v[d] = Long.rotateRight(v[d] ^ v[a], 32);
        v[c] = v[c] + v[d];
        v[b] = Long.rotateRight(v[b] ^ v[c], 24);
        v[a] = v[a] + v[b] + y;
        v[d] = Long.rotateRight(v[d] ^ v[a], 16);
        v[c] = v[c] + v[d];
        v[b] = Long.rotateRight(v[b] ^ v[c], 63);
    }
}
