package SelveVik;

import java.math.BigInteger;

/** An Ed25519 point in affine coordinates (EdwardsCurveMath). */
class EdPoint {
    BigInteger x = BigInteger.ZERO;
    BigInteger y = BigInteger.ONE;
}
