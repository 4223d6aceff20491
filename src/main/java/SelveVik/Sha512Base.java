package SelveVik;

import java.math.BigInteger;

/**
 * The SHA-512 compression of FIPS 180-4 with a digest cut to digestBits: SHA-512 itself, and the
 * SHA-512/t variants whose subclasses set digestBits and their own initial state after reset().
 */
public class Sha512Base extends DigestCodec {

    private static final long[] K = new long[80];
    static final long[] IV = new long[8];

    static {
        // K: the first 64 bits of the fractional parts of the cube roots of the first 80 primes;
        // IV: of the square roots of the first 8 primes.
        int found = 0;
        for (int n = 2; found < 80; n++) {
            if (!BigInteger.valueOf(n).isProbablePrime(30)) {
                continue;
            }
            K[found] = root(BigInteger.valueOf(n).shiftLeft(192), 3).longValue();
            if (found < 8) {
                IV[found] = BigInteger.valueOf(n).shiftLeft(128).sqrt().longValue();
            }
            found++;
        }
    }

    protected long[] state = new long[8];
    protected int digestBits = 512;

    private final byte[] buffer = new byte[128];
    private int bufferLength;
    private long byteCount;

    public Sha512Base() {
        reset();
    }

    // floor(value^(1/k)) by Newton's method.
    private static BigInteger root(BigInteger value, int k) {
        BigInteger x = BigInteger.ONE.shiftLeft(value.bitLength() / k + 1);
        BigInteger km1 = BigInteger.valueOf(k - 1);
        BigInteger kb = BigInteger.valueOf(k);
        while (true) {
            BigInteger next = x.multiply(km1).add(value.divide(x.pow(k - 1))).divide(kb);
            if (next.compareTo(x) >= 0) {
                return x;
            }
            x = next;
        }
    }

    @Override
    public void reset() {
        System.arraycopy(IV, 0, state, 0, 8);
        bufferLength = 0;
        byteCount = 0;
        count = digestBits;
    }

    protected void copyTo(Sha512Base target) {
        System.arraycopy(state, 0, target.state, 0, 8);
        System.arraycopy(buffer, 0, target.buffer, 0, buffer.length);
        target.bufferLength = bufferLength;
        target.byteCount = byteCount;
        target.digestBits = digestBits;
        target.count = count;
    }

    @Override
    protected void update(byte[] input, int offset, int length) {
        byteCount += length;
        while (length > 0) {
            int n = Math.min(length, 128 - bufferLength);
            System.arraycopy(input, offset, buffer, bufferLength, n);
            bufferLength += n;
            offset += n;
            length -= n;
            if (bufferLength == 128) {
                compress(buffer);
                bufferLength = 0;
            }
        }
    }

    @Override
    protected byte[] finish() {
        // Padding: 0x80, zeros up to 112 mod 128, then the message length in bits as 128 bits.
        long bits = byteCount << 3;
        long high = byteCount >>> 61;
        int padLength = (bufferLength < 112 ? 112 : 240) - bufferLength;
        byte[] pad = new byte[padLength + 16];
        pad[0] = (byte) 0x80;
        for (int i = 0; i < 8; i++) {
            pad[padLength + i] = (byte) (high >>> (56 - 8 * i));
            pad[padLength + 8 + i] = (byte) (bits >>> (56 - 8 * i));
        }
        update(pad, 0, pad.length);
        byte[] out = new byte[digestBits / 8];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (state[i / 8] >>> (56 - 8 * (i % 8)));
        }
        output = out;
        reset();
        return out;
    }

    private void compress(byte[] block) {
        long[] w = new long[80];
        for (int t = 0; t < 16; t++) {
            long v = 0;
            for (int i = 0; i < 8; i++) {
                v = (v << 8) | (block[8 * t + i] & 0xFF);
            }
            w[t] = v;
        }
        for (int t = 16; t < 80; t++) {
            long s0 = Long.rotateRight(w[t - 15], 1) ^ Long.rotateRight(w[t - 15], 8) ^ (w[t - 15] >>> 7);
            long s1 = Long.rotateRight(w[t - 2], 19) ^ Long.rotateRight(w[t - 2], 61) ^ (w[t - 2] >>> 6);
            w[t] = w[t - 16] + s0 + w[t - 7] + s1;
        }
        long a = state[0], b = state[1], c = state[2], d = state[3];
        long e = state[4], f = state[5], g = state[6], h = state[7];
        for (int t = 0; t < 80; t++) {
            long t1 = h + (Long.rotateRight(e, 14) ^ Long.rotateRight(e, 18) ^ Long.rotateRight(e, 41))
                    + ((e & f) ^ (~e & g)) + K[t] + w[t];
            long t2 = (Long.rotateRight(a, 28) ^ Long.rotateRight(a, 34) ^ Long.rotateRight(a, 39))
                    + ((a & b) ^ (a & c) ^ (b & c));
            h = g;
            g = f;
            f = e;
            e = d + t1;
            d = c;
            c = b;
            b = a;
            a = t1 + t2;
        }
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
        state[4] += e;
        state[5] += f;
        state[6] += g;
        state[7] += h;
    }
}
