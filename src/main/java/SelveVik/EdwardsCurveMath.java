package SelveVik;

import java.math.BigInteger;

/**
 * Edwards and Montgomery curve arithmetic for EcCryptoEngine: Ed25519 and Ed448 (RFC 8032) point
 * encoding, base and double scalar multiplication and scalar arithmetic mod the group order L, and
 * X25519/X448 (RFC 7748). Ed25519 scalars are little-endian byte arrays; Ed448 scalars are 14
 * little-endian 32-bit words ("limbs").
 */
class EdwardsCurveMath {
    // ---- Ed25519: -x^2 + y^2 = 1 + d x^2 y^2 over p = 2^255 - 19 ----
    private static final BigInteger P25519 = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    private static final BigInteger D25519 = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P25519)).mod(P25519);
    private static final BigInteger L25519 = BigInteger.ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493"));
    private static final BigInteger SQRT_M1 = BigInteger.valueOf(2).modPow(P25519.subtract(BigInteger.ONE).shiftRight(2), P25519);
    private static final BigInteger[] B25519;

    // ---- Ed448: x^2 + y^2 = 1 + d x^2 y^2 over p = 2^448 - 2^224 - 1 ----
    private static final BigInteger P448 = BigInteger.ONE.shiftLeft(448).subtract(BigInteger.ONE.shiftLeft(224)).subtract(BigInteger.ONE);
    private static final BigInteger D448 = BigInteger.valueOf(-39081).mod(P448);
    private static final BigInteger L448 = BigInteger.ONE.shiftLeft(446).subtract(new BigInteger("13818066809895115352007386748515426880336692474882178609894547503885"));
    private static final BigInteger[] B448 = {
            new BigInteger("224580040295924300187604334099896036246789641632564134246125461686950415467406032909029192869357953282578032075146446173674602635247710"),
            new BigInteger("298819210078481492676017930443930673437544040154080242095928241372331506189835876003536878655418784733982303233503462500531545062832660") };

    static {
        // The Ed25519 base point has y = 4/5 and an even x.
        BigInteger y = BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P25519)).mod(P25519);
        B25519 = new BigInteger[] { recoverX25519(y, 0), y };
    }

    // ---- little-endian helpers ----

    private static BigInteger fromLittleEndian(byte[] data, int offset, int length) {
        byte[] be = new byte[length];
        for (int i = 0; i < length; i++) {
            be[length - 1 - i] = data[offset + i];
        }
        return new BigInteger(1, be);
    }

    private static void toLittleEndian(BigInteger value, byte[] out, int offset, int length) {
        for (int i = 0; i < length; i++) {
            out[offset + i] = (byte) value.intValue();
            value = value.shiftRight(8);
        }
    }

    private static BigInteger fromLimbs(int[] limbs) {
        BigInteger v = BigInteger.ZERO;
        for (int i = limbs.length - 1; i >= 0; i--) {
            v = v.shiftLeft(32).or(BigInteger.valueOf(limbs[i] & 0xFFFFFFFFL));
        }
        return v;
    }

    private static void toLimbs(BigInteger value, int[] limbs) {
        for (int i = 0; i < limbs.length; i++) {
            limbs[i] = value.intValue();
            value = value.shiftRight(32);
        }
    }

    // ---- Ed25519 ----

    private static BigInteger recoverX25519(BigInteger y, int sign) {
        BigInteger y2 = y.multiply(y).mod(P25519);
        BigInteger x2 = y2.subtract(BigInteger.ONE).multiply(D25519.multiply(y2).add(BigInteger.ONE).modInverse(P25519)).mod(P25519);
        if (x2.signum() == 0) {
            return sign == 0 ? BigInteger.ZERO : null;
        }
        BigInteger x = x2.modPow(P25519.add(BigInteger.valueOf(3)).shiftRight(3), P25519);
        if (!x.multiply(x).mod(P25519).equals(x2)) {
            x = x.multiply(SQRT_M1).mod(P25519);
        }
        if (!x.multiply(x).mod(P25519).equals(x2)) {
            return null;
        }
        if (x.testBit(0) != (sign == 1)) {
            x = P25519.subtract(x);
        }
        return x;
    }

    private static BigInteger[] add25519(BigInteger[] s, BigInteger[] t) {
        BigInteger xx = s[0].multiply(t[0]).mod(P25519);
        BigInteger yy = s[1].multiply(t[1]).mod(P25519);
        BigInteger dxy = D25519.multiply(xx).multiply(yy).mod(P25519);
        BigInteger x = s[0].multiply(t[1]).add(t[0].multiply(s[1])).multiply(BigInteger.ONE.add(dxy).modInverse(P25519)).mod(P25519);
        BigInteger y = yy.add(xx).multiply(BigInteger.ONE.subtract(dxy).mod(P25519).modInverse(P25519)).mod(P25519);
        return new BigInteger[] { x, y };
    }

    private static BigInteger[] mul25519(BigInteger k, BigInteger[] point) {
        BigInteger[] result = { BigInteger.ZERO, BigInteger.ONE };
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            result = add25519(result, result);
            if (k.testBit(i)) {
                result = add25519(result, point);
            }
        }
        return result;
    }

    private static void encode25519(BigInteger x, BigInteger y, byte[] out, int offset) {
        toLittleEndian(y, out, offset, 32);
        if (x.testBit(0)) {
            out[offset + 31] |= (byte) 0x80;
        }
    }

    /** A 64-byte hash, little-endian, reduced mod L in place (the rest of the array zeroed). */
    static void reduceHash(byte[] hash) {
        BigInteger v = fromLittleEndian(hash, 0, hash.length).mod(L25519);
        java.util.Arrays.fill(hash, (byte) 0);
        toLittleEndian(v, hash, 0, 32);
    }

    /** point = scalar * B, the scalar little-endian. */
    static void scalarBaseMul(EdPoint point, byte[] scalar) {
        BigInteger[] r = mul25519(fromLittleEndian(scalar, 0, scalar.length), B25519);
        point.x = r[0];
        point.y = r[1];
    }

    /** The 32-byte encoding of point at out[0, 32). */
    static void encodePoint(byte[] out, EdPoint point) {
        encode25519(point.x, point.y, out, 0);
    }

    /** Decodes a 32-byte Ed25519 point; false when it is not on the curve. */
    static boolean decodePoint(EdPoint point, byte[] encoded) {
        int sign = (encoded[31] >>> 7) & 1;
        byte[] copy = java.util.Arrays.copyOf(encoded, 32);
        copy[31] &= 0x7F;
        BigInteger y = fromLittleEndian(copy, 0, 32);
        if (y.compareTo(P25519) >= 0) {
            return false;
        }
        BigInteger x = recoverX25519(y, sign);
        if (x == null) {
            return false;
        }
        point.x = x;
        point.y = y;
        return true;
    }

    /** S = (r + k * a) mod L into signature[offset, offset + 32); a is the first 32 bytes of key. */
    static void computeS(byte[] signature, int offset, byte[] k, byte[] key, byte[] r) {
        BigInteger a = fromLittleEndian(key, 0, 32);
        BigInteger s = fromLittleEndian(r, 0, r.length).add(fromLittleEndian(k, 0, k.length).multiply(a)).mod(L25519);
        toLittleEndian(s, signature, offset, 32);
    }

    /** out = S * B - k * A, which a valid signature makes equal to its R. */
    static void doubleMul(ProjectiveEdPoint out, byte[] k, EdPoint a, byte[] s) {
        BigInteger[] sb = mul25519(fromLittleEndian(s, 0, s.length), B25519);
        BigInteger[] ka = mul25519(fromLittleEndian(k, 0, k.length), new BigInteger[] { a.x, a.y });
        BigInteger[] r = add25519(sb, new BigInteger[] { P25519.subtract(ka[0]).mod(P25519), ka[1] });
        out.first.value = r[0];
        out.second.value = r[1];
        out.third.value = BigInteger.ONE;
    }

    /** The 32-byte encoding of a (X : Y : Z) point. */
    static void encodeSet(byte[] out, ProjectiveEdPoint point) {
        BigInteger zInv = point.third.value.modInverse(P25519);
        encode25519(point.first.value.multiply(zInv).mod(P25519), point.second.value.multiply(zInv).mod(P25519), out, 0);
    }

    // ---- Ed448 ----

    private static BigInteger recoverX448(BigInteger y, int sign) {
        BigInteger y2 = y.multiply(y).mod(P448);
        BigInteger x2 = y2.subtract(BigInteger.ONE).multiply(D448.multiply(y2).subtract(BigInteger.ONE).mod(P448).modInverse(P448)).mod(P448);
        if (x2.signum() == 0) {
            return sign == 0 ? BigInteger.ZERO : null;
        }
        BigInteger x = x2.modPow(P448.add(BigInteger.ONE).shiftRight(2), P448);
        if (!x.multiply(x).mod(P448).equals(x2)) {
            return null;
        }
        if (x.testBit(0) != (sign == 1)) {
            x = P448.subtract(x);
        }
        return x;
    }

    private static BigInteger[] add448(BigInteger[] s, BigInteger[] t) {
        BigInteger xx = s[0].multiply(t[0]).mod(P448);
        BigInteger yy = s[1].multiply(t[1]).mod(P448);
        BigInteger dxy = D448.multiply(xx).multiply(yy).mod(P448);
        BigInteger x = s[0].multiply(t[1]).add(t[0].multiply(s[1])).multiply(BigInteger.ONE.add(dxy).modInverse(P448)).mod(P448);
        BigInteger y = yy.subtract(xx).multiply(BigInteger.ONE.subtract(dxy).mod(P448).modInverse(P448)).mod(P448);
        return new BigInteger[] { x, y };
    }

    private static BigInteger[] mul448(BigInteger k, BigInteger[] point) {
        BigInteger[] result = { BigInteger.ZERO, BigInteger.ONE };
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            result = add448(result, result);
            if (k.testBit(i)) {
                result = add448(result, point);
            }
        }
        return result;
    }

    /**
     * The first 56 bytes of data, little-endian, into limbs; returns 0 when the value is not below
     * L (not a valid Ed448 scalar), else 1.
     */
    static int decodeLimbs(int[] limbs, byte[] data) {
        BigInteger v = fromLittleEndian(data, 0, 56);
        toLimbs(v, limbs);
        return v.compareTo(L448) < 0 ? 1 : 0;
    }

    /** data[0, length), little-endian, reduced mod L into limbs. */
    static void loadLimbs(int[] limbs, byte[] data, int length) {
        toLimbs(fromLittleEndian(data, 0, length).mod(L448), limbs);
    }

    /** r = (r + k * a) mod L; the lengths are the limb counts, sign the engine's flag. */
    static void subLimbs(int[] r, int rLength, int[] k, int kLength, int[] a, int aLength, int sign) {
        toLimbs(fromLimbs(r).add(fromLimbs(k).multiply(fromLimbs(a))).mod(L448), r);
    }

    /** The scalar as length little-endian bytes. */
    static void storeLimbs(byte[] out, int[] limbs, int length) {
        toLittleEndian(fromLimbs(limbs), out, 0, length);
    }

    /** point = scalar * B. */
    static void setFieldElement(FieldElement point, int[] scalar) {
        BigInteger[] r = mul448(fromLimbs(scalar), B448);
        point.x = r[0];
        point.y = r[1];
    }

    /** The 57-byte encoding of point at out[0, 57). */
    static void encodeField(byte[] out, FieldElement point) {
        toLittleEndian(point.y, out, 0, 56);
        out[56] = (byte) (point.x.testBit(0) ? 0x80 : 0);
    }

    /** Decodes the 57-byte Ed448 point at the start of encoded; false when it is invalid. */
    static boolean decodeField(FieldElement point, byte[] encoded) {
        if ((encoded[56] & 0x7F) != 0) {
            return false;
        }
        int sign = (encoded[56] >>> 7) & 1;
        BigInteger y = fromLittleEndian(encoded, 0, 56);
        if (y.compareTo(P448) >= 0) {
            return false;
        }
        BigInteger x = recoverX448(y, sign);
        if (x == null) {
            return false;
        }
        point.x = x;
        point.y = y;
        return true;
    }

    /** state = scalar * B; bits is the scalar size the caller works with (448). */
    static void setFieldState(FieldState state, int[] scalar, int bits) {
        BigInteger[] r = mul448(fromLimbs(scalar), B448);
        state.x = r[0];
        state.y = r[1];
    }

    static void loadField(FieldState state, FieldElement point) {
        state.x = point.x;
        state.y = point.y;
    }

    /** state = k * state. */
    static void applyScalar(FieldState state, int[] k) {
        BigInteger[] r = mul448(fromLimbs(k), new BigInteger[] { state.x, state.y });
        state.x = r[0];
        state.y = r[1];
    }

    /** Keeps the point of state in coder (as limbs) for mulState. */
    static void toCoder(CoderState coder, FieldState state) {
        toLimbs(state.x, coder.state.first);
        toLimbs(state.y, coder.state.second);
    }

    /** state = state + the point kept in coder. */
    static void mulState(FieldState state, CoderState coder) {
        BigInteger[] r = add448(new BigInteger[] { state.x, state.y },
                new BigInteger[] { fromLimbs(coder.state.first), fromLimbs(coder.state.second) });
        state.x = r[0];
        state.y = r[1];
    }

    /** Brings both coordinates to their canonical residues. */
    static void normalize(FieldState state) {
        state.x = state.x.mod(P448);
        state.y = state.y.mod(P448);
    }

    static boolean isEqual(FieldState a, FieldState b) {
        return a.x.mod(P448).equals(b.x.mod(P448)) && a.y.mod(P448).equals(b.y.mod(P448));
    }

    // ---- Ed448 comb tables (CodeTables) ----
    // Field elements there are little-endian 32-bit words mod p; a CoderState holds a point in
    // extended coordinates: state.first X, state.second Y, state.third T = XY/Z, probs Z.

    /** seed.seedA, seed.seedB = the x and y of the Ed448 base point B. */
    static void initBase(SeedState seed) {
        toLimbs(B448[0], seed.seedA);
        toLimbs(B448[1], seed.seedB);
    }

    static void convert(FieldElement point, SeedState seed) {
        point.x = fromLimbs(seed.seedA).mod(P448);
        point.y = fromLimbs(seed.seedB).mod(P448);
    }

    static void convert(FieldState state, FieldElement point) {
        loadField(state, point);
    }

    /** The point of state in extended coordinates; state is affine, so Z = 1 and T = xy. */
    static void convert(CoderState coder, FieldState state) {
        toLimbs(state.x.mod(P448), coder.state.first);
        toLimbs(state.y.mod(P448), coder.state.second);
        toLimbs(state.x.multiply(state.y).mod(P448), coder.state.third);
        toLimbs(BigInteger.ONE, coder.probs);
    }

    static void copy(FieldElement target, FieldElement source) {
        target.x = source.x;
        target.y = source.y;
    }

    static void copy(FieldState target, FieldState source) {
        target.x = source.x;
        target.y = source.y;
    }

    static void copy(int[] target, int[] source) {
        java.util.Arrays.fill(target, 0);
        System.arraycopy(source, 0, target, 0, Math.min(source.length, target.length));
    }

    /** point = 2 * point. */
    static void step(FieldElement point) {
        BigInteger[] r = add448(new BigInteger[] { point.x, point.y }, new BigInteger[] { point.x, point.y });
        point.x = r[0];
        point.y = r[1];
    }

    /** state = 2 * state. */
    static void doubleState(FieldState state) {
        BigInteger[] r = add448(new BigInteger[] { state.x, state.y }, new BigInteger[] { state.x, state.y });
        state.x = r[0];
        state.y = r[1];
    }

    private static BigInteger[] affineOf(CoderState coder) {
        BigInteger zInv = fromLimbs(coder.probs).mod(P448).modInverse(P448);
        return new BigInteger[] { fromLimbs(coder.state.first).multiply(zInv).mod(P448),
                fromLimbs(coder.state.second).multiply(zInv).mod(P448) };
    }

    /** state = state + the point in coder. */
    static void add(FieldState state, CoderState coder) {
        BigInteger[] r = add448(new BigInteger[] { state.x, state.y }, affineOf(coder));
        state.x = r[0];
        state.y = r[1];
    }

    /** state = state - the point in coder (the negative of (x, y) is (-x, y)). */
    static void subtract(FieldState state, CoderState coder) {
        BigInteger[] q = affineOf(coder);
        BigInteger[] r = add448(new BigInteger[] { state.x, state.y }, new BigInteger[] { P448.subtract(q[0]).mod(P448), q[1] });
        state.x = r[0];
        state.y = r[1];
    }

    static void load(CodeBlock target, CodeBlock source) {
        copy(target.first, source.first);
        copy(target.second, source.second);
        copy(target.third, source.third);
    }

    /** out[i] = 1 / in[i] mod p for i < count, with a single inversion (Montgomery's trick). */
    static void batchInvert(int[][] out, int[][] in, int count) {
        if (count <= 0) {
            return;
        }
        BigInteger[] prefix = new BigInteger[count];
        BigInteger acc = BigInteger.ONE;
        for (int i = 0; i < count; i++) {
            acc = acc.multiply(fromLimbs(in[i])).mod(P448);
            prefix[i] = acc;
        }
        // zero when any element is zero; then every result is zero (isZero tells)
        BigInteger inv = acc.signum() == 0 ? BigInteger.ZERO : acc.modInverse(P448);
        for (int i = count - 1; i > 0; i--) {
            toLimbs(inv.multiply(prefix[i - 1]).mod(P448), out[i]);
            inv = inv.multiply(fromLimbs(in[i])).mod(P448);
        }
        toLimbs(inv, out[0]);
    }

    /** out = a * b mod p. */
    static void multiply(int[] out, int[] a, int[] b) {
        toLimbs(fromLimbs(a).multiply(fromLimbs(b)).mod(P448), out);
    }

    /** a = its canonical residue mod p. */
    static void normalize(int[] a) {
        toLimbs(fromLimbs(a).mod(P448), a);
    }

    /** 1 when a is 0 mod p, else 0. */
    static int isZero(int[] a) {
        return fromLimbs(a).mod(P448).signum() == 0 ? 1 : 0;
    }

    /**
     * out[offset, offset + aLength) += sign * (a + b), both read as little-endian words (a over
     * aLength words, b over bLength), modulo 2^(32 * aLength).
     */
    static void mulAdd(int[] out, int offset, int[] a, int aLength, int[] b, int bLength, int sign) {
        int[] target = new int[aLength];
        System.arraycopy(out, offset, target, 0, aLength);
        BigInteger sum = fromLimbs(java.util.Arrays.copyOf(a, aLength)).add(fromLimbs(java.util.Arrays.copyOf(b, bLength)));
        BigInteger r = fromLimbs(target).add(BigInteger.valueOf(sign).multiply(sum)).mod(BigInteger.ONE.shiftLeft(32 * aLength));
        toLimbs(r, target);
        System.arraycopy(target, 0, out, offset, aLength);
    }

    // ---- X25519 / X448 (RFC 7748) ----

    private static BigInteger ladder(BigInteger k, BigInteger u, BigInteger p, int bits, BigInteger a24) {
        BigInteger x1 = u;
        BigInteger x2 = BigInteger.ONE;
        BigInteger z2 = BigInteger.ZERO;
        BigInteger x3 = u;
        BigInteger z3 = BigInteger.ONE;
        boolean swap = false;
        for (int t = bits - 1; t >= 0; t--) {
            boolean kt = k.testBit(t);
            if (swap != kt) {
                BigInteger tmp = x2;
                x2 = x3;
                x3 = tmp;
                tmp = z2;
                z2 = z3;
                z3 = tmp;
            }
            swap = kt;
            BigInteger a = x2.add(z2).mod(p);
            BigInteger aa = a.multiply(a).mod(p);
            BigInteger b = x2.subtract(z2).mod(p);
            BigInteger bb = b.multiply(b).mod(p);
            BigInteger e = aa.subtract(bb).mod(p);
            BigInteger c = x3.add(z3).mod(p);
            BigInteger d = x3.subtract(z3).mod(p);
            BigInteger da = d.multiply(a).mod(p);
            BigInteger cb = c.multiply(b).mod(p);
            x3 = da.add(cb).pow(2).mod(p);
            z3 = x1.multiply(da.subtract(cb).pow(2)).mod(p);
            x2 = aa.multiply(bb).mod(p);
            z2 = e.multiply(aa.add(a24.multiply(e))).mod(p);
        }
        if (swap) {
            x2 = x3;
            z2 = z3;
        }
        return x2.multiply(z2.modPow(p.subtract(BigInteger.valueOf(2)), p)).mod(p);
    }

    /** X25519(scalar, u) into out (32 bytes). */
    static void x25519Mul(byte[] scalar, byte[] u, byte[] out) {
        byte[] k = java.util.Arrays.copyOf(scalar, 32);
        k[0] &= (byte) 248;
        k[31] &= 127;
        k[31] |= 64;
        byte[] uc = java.util.Arrays.copyOf(u, 32);
        uc[31] &= 127;
        BigInteger r = ladder(fromLittleEndian(k, 0, 32), fromLittleEndian(uc, 0, 32).mod(P25519), P25519, 255, BigInteger.valueOf(121665));
        toLittleEndian(r, out, 0, 32);
    }

    /** X448(scalar, u) into out (56 bytes). */
    static void x448Mul(byte[] scalar, byte[] u, byte[] out) {
        byte[] k = java.util.Arrays.copyOf(scalar, 56);
        k[0] &= (byte) 252;
        k[55] |= (byte) 128;
        BigInteger r = ladder(fromLittleEndian(k, 0, 56), fromLittleEndian(u, 0, 56).mod(P448), P448, 448, BigInteger.valueOf(39081));
        toLittleEndian(r, out, 0, 56);
    }
}
