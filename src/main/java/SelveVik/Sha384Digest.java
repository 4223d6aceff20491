package SelveVik;

import java.math.BigInteger;

/**
 * SHA-384 (FIPS 180-4): the SHA-512 compression with its own initial hash value, cut to 384 bits.
 */
public class Sha384Digest extends Sha512Base {

    private static final long[] IV = new long[8];

    static {
        // The first 64 bits of the fractional parts of the square roots of the 9th to 16th primes.
        int found = 0;
        for (int n = 2, i = 0; i < 8; n++) {
            if (BigInteger.valueOf(n).isProbablePrime(30) && ++found > 8) {
                IV[i++] = BigInteger.valueOf(n).shiftLeft(128).sqrt().longValue();
            }
        }
    }

    public Sha384Digest() {
        digestBits = 384;
        reset();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Sha384Digest copy = new Sha384Digest();
        copyTo(copy);
        return copy;
    }

    @Override
    public void reset() {
        super.reset();
        System.arraycopy(IV, 0, state, 0, 8);
    }
}
