package SelveVik;

import java.math.BigInteger;

/** An Ed448 point as decoded or to be encoded, affine (EdwardsCurveMath). */
class FieldElement {
    BigInteger x = BigInteger.ZERO;
    BigInteger y = BigInteger.ONE;
}
