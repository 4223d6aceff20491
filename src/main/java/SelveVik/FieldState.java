package SelveVik;

import java.math.BigInteger;

/** An Ed448 point being computed on (GoppaMath), affine. */
class FieldState {
    BigInteger x = BigInteger.ZERO;
    BigInteger y = BigInteger.ONE;
}
