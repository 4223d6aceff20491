package SelveVik;

/**
 * SHA-512 (FIPS 180-4) as a plain digest; HmacSha512 is its HMAC.
 */
public class Sha512PlainDigest extends Sha512Base {

    @Override
    public Object clone() throws CloneNotSupportedException {
        Sha512PlainDigest copy = new Sha512PlainDigest();
        copyTo(copy);
        return copy;
    }
}
