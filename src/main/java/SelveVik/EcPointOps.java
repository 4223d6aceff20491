package SelveVik;

import java.math.BigInteger;

/**
 * Point arithmetic for EcCryptoEngine in affine coordinates: ladderMul/combineSum on prime-field
 * curves y^2 = x^3 + ax + b (mod p), ladderMulWide/combineSumWide on binary curves
 * y^2 + xy = x^3 + ax^2 + b over GF(2^m) with the reduction polynomial f. A result at infinity
 * leaves both coordinates with length 0. windowBits is the engine's window setting; the
 * multiplication here is a plain double-and-add and does not need it.
 */
class EcPointOps {

    private static void store(BigInteger[] point, NatInt outX, NatInt outY) {
        if (point == null) {
            outX.value = BigInteger.ZERO;
            outX.length = 0;
            outY.value = BigInteger.ZERO;
            outY.length = 0;
        } else {
            outX.set(point[0]);
            outY.set(point[1]);
            // a coordinate of value 0 still names a point
            if (outX.length == 0) {
                outX.length = 1;
            }
            if (outY.length == 0) {
                outY.length = 1;
            }
        }
    }

    private static BigInteger[] load(NatInt x, NatInt y) {
        return x.length == 0 ? null : new BigInteger[] { x.value, y.value };
    }

    // ---- prime field ----

    private static BigInteger[] add(BigInteger[] s, BigInteger[] t, BigInteger a, BigInteger p) {
        if (s == null) {
            return t;
        }
        if (t == null) {
            return s;
        }
        BigInteger slope;
        if (s[0].equals(t[0])) {
            if (s[1].add(t[1]).mod(p).signum() == 0) {
                return null;
            }
            slope = s[0].pow(2).multiply(BigInteger.valueOf(3)).add(a).multiply(s[1].shiftLeft(1).modInverse(p)).mod(p);
        } else {
            slope = t[1].subtract(s[1]).multiply(t[0].subtract(s[0]).modInverse(p)).mod(p);
        }
        BigInteger x = slope.pow(2).subtract(s[0]).subtract(t[0]).mod(p);
        BigInteger y = slope.multiply(s[0].subtract(x)).subtract(s[1]).mod(p);
        return new BigInteger[] { x, y };
    }

    /** (outX, outY) = k * (x, y). */
    static void ladderMul(NatInt x, NatInt y, NatInt p, NatInt a, NatInt k, int windowBits, NatInt outX, NatInt outY) {
        BigInteger[] base = load(x, y);
        BigInteger[] result = null;
        for (int i = k.value.bitLength() - 1; i >= 0; i--) {
            result = add(result, result, a.value, p.value);
            if (k.value.testBit(i)) {
                result = add(result, base, a.value, p.value);
            }
        }
        store(result, outX, outY);
    }

    /** (outX, outY) = (x1, y1) + (x2, y2). */
    static void combineSum(NatInt x1, NatInt y1, NatInt x2, NatInt y2, NatInt p, NatInt a, int windowBits, NatInt outX, NatInt outY) {
        store(add(load(x1, y1), load(x2, y2), a.value, p.value), outX, outY);
    }

    // ---- binary field ----

    private static BigInteger gfMul(BigInteger a, BigInteger b, BigInteger f) {
        BigInteger r = BigInteger.ZERO;
        for (int i = b.bitLength() - 1; i >= 0; i--) {
            r = r.shiftLeft(1);
            if (b.testBit(i)) {
                r = r.xor(a);
            }
        }
        return gfReduce(r, f);
    }

    private static BigInteger gfReduce(BigInteger r, BigInteger f) {
        int m = f.bitLength() - 1;
        while (r.bitLength() - 1 >= m) {
            r = r.xor(f.shiftLeft(r.bitLength() - 1 - m));
        }
        return r;
    }

    /** Inverse by the extended Euclidean algorithm on polynomials. */
    private static BigInteger gfInv(BigInteger a, BigInteger f) {
        BigInteger u = gfReduce(a, f);
        BigInteger v = f;
        BigInteger g1 = BigInteger.ONE;
        BigInteger g2 = BigInteger.ZERO;
        while (!u.equals(BigInteger.ONE)) {
            int j = u.bitLength() - v.bitLength();
            if (j < 0) {
                BigInteger t = u;
                u = v;
                v = t;
                t = g1;
                g1 = g2;
                g2 = t;
                j = -j;
            }
            u = u.xor(v.shiftLeft(j));
            g1 = g1.xor(g2.shiftLeft(j));
        }
        return gfReduce(g1, f);
    }

    private static BigInteger[] addWide(BigInteger[] s, BigInteger[] t, BigInteger a, BigInteger f) {
        if (s == null) {
            return t;
        }
        if (t == null) {
            return s;
        }
        BigInteger lambda;
        BigInteger x3;
        if (s[0].equals(t[0])) {
            // t is s or -s = (x, x + y)
            if (!s[1].equals(t[1]) || s[0].signum() == 0) {
                return null;
            }
            lambda = s[0].xor(gfMul(s[1], gfInv(s[0], f), f));
            x3 = gfMul(lambda, lambda, f).xor(lambda).xor(a);
            BigInteger y3 = gfMul(s[0], s[0], f).xor(gfMul(lambda.xor(BigInteger.ONE), x3, f));
            return new BigInteger[] { x3, y3 };
        }
        lambda = gfMul(s[1].xor(t[1]), gfInv(s[0].xor(t[0]), f), f);
        x3 = gfMul(lambda, lambda, f).xor(lambda).xor(s[0]).xor(t[0]).xor(a);
        BigInteger y3 = gfMul(lambda, s[0].xor(x3), f).xor(x3).xor(s[1]);
        return new BigInteger[] { x3, y3 };
    }

    /** (outX, outY) = k * (x, y) on the binary curve with coefficients a, b and polynomial f. */
    static void ladderMulWide(NatInt x, NatInt y, NatInt a, NatInt b, NatInt f, NatInt k, int windowBits, NatInt outX, NatInt outY) {
        BigInteger[] base = load(x, y);
        BigInteger[] result = null;
        for (int i = k.value.bitLength() - 1; i >= 0; i--) {
            result = addWide(result, result, a.value, f.value);
            if (k.value.testBit(i)) {
                result = addWide(result, base, a.value, f.value);
            }
        }
        store(result, outX, outY);
    }

    static void combineSumWide(NatInt x1, NatInt y1, NatInt x2, NatInt y2, NatInt a, NatInt f, int windowBits, NatInt outX, NatInt outY) {
        store(addWide(load(x1, y1), load(x2, y2), a.value, f.value), outX, outY);
    }

    /** The value as unsigned big-endian bytes, left-padded (or cut at the left) to length. */
    static byte[] toBytes(NatInt value, int length) {
        byte[] raw = value.value.toByteArray();
        byte[] out = new byte[length];
        int copy = Math.min(raw.length, length);
        System.arraycopy(raw, raw.length - copy, out, length - copy, copy);
        return out;
    }
}
