package SelveVik;

import java.math.BigInteger;

/** One field element (a coordinate of a ProjectiveEdPoint point in EdwardsCurveMath). */
class EdCoordinate {
    BigInteger value = BigInteger.ZERO;
}
