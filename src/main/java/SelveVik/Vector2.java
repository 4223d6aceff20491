package SelveVik;

import java.math.BigInteger;

/** One field element (a coordinate of a BufferSet2 point in GoppaMath). */
class Vector2 {
    BigInteger value = BigInteger.ZERO;
}
