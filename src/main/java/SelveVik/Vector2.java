package SelveVik;

import java.math.BigInteger;

/** One field element (a coordinate of a ProjectiveEdPoint point in EdwardsCurveMath). */
class Vector2 {
    BigInteger value = BigInteger.ZERO;
}
