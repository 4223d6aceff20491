package SelveVik;

import java.math.BigInteger;

/** An Ed448 point being computed on (EdwardsCurveMath), affine. */
class FieldState {
    BigInteger x = BigInteger.ZERO;
    BigInteger y = BigInteger.ONE;
}
