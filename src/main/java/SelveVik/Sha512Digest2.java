package SelveVik;

/**
 * SHA-512 (FIPS 180-4) as a plain digest; HmacSha512 is its HMAC.
 */
public class Sha512Digest2 extends Sha512Base {

    @Override
    public Object clone() throws CloneNotSupportedException {
        Sha512Digest2 copy = new Sha512Digest2();
        copyTo(copy);
        return copy;
    }
}
