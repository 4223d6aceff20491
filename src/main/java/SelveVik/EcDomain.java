package SelveVik;

import java.math.BigInteger;

/**
 * A curve as EcCryptoEngine's ECDSA and ECDH code reads it: prime is the group order n, curveA
 * the field modulus (p, or the reduction polynomial of a binary field), curveB and order the
 * coefficients a and b; gx, gy the generator; curveType 24577 for a prime field and 24578 for a
 * binary one; squareCount the cofactor plus one (the engine multiplies by the cofactor with
 * squareCount - 2 additions). Built from the named prime curves of EcCurve.
 */
class EcDomain {
    static final int PRIME_FIELD = 24577;
    static final int BINARY_FIELD = 24578;

    public byte[] prime;
    public byte[] curveA;
    public byte[] curveB;
    public byte[] order;
    public byte[] gx;
    public byte[] gy;
    public int windowBits = 4;
    public int curveType = PRIME_FIELD;
    public int squareCount = 2;

    /** The domain of an EcKeyParams curve id, or null for the Edwards/Montgomery and unknown ids. */
    static EcDomain forCurve(int curveId) {
        if (curveId < 0 || EcKeyParams.isEdwardsCurve(curveId) || EcKeyParams.isMontgomeryCurve(curveId)) {
            return null;
        }
        EcCurve curve = EcCurve.fromOid(EcKeyParams.getOid(curveId));
        if (curve == null) {
            return null;
        }
        EcDomain d = new EcDomain();
        d.prime = curve.order;
        d.curveA = curve.prime;
        d.curveB = curve.coefficientA;
        d.order = curve.coefficientB;
        d.gx = curve.generatorX;
        d.gy = curve.generatorY;
        d.squareCount = curve.cofactor + 1;
        return d;
    }

    private static boolean present(byte[] b) {
        return b != null && b.length > 0;
    }

    public boolean isValid() {
        return present(prime) && present(curveA) && present(curveB) && present(order) && present(gx) && present(gy);
    }

    /** Bits of the field elements. */
    public int getFieldBits() {
        BigInteger m = new BigInteger(1, curveA);
        return curveType == BINARY_FIELD ? m.bitLength() - 1 : m.bitLength();
    }

    /** A curve constant (big-endian bytes) as a field element for the given modulus. */
    static void loadConstant(byte[] value, NatInt modulus, NatInt dst) {
        NatInt.fromBytes(value, 0, value.length, dst);
    }
}
