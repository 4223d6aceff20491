package SelveVik;

import java.math.BigInteger;

/** An Ed25519 point in affine coordinates (GoppaMath). */
class EdPoint {
    BigInteger x = BigInteger.ZERO;
    BigInteger y = BigInteger.ONE;
}
