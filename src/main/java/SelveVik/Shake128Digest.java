package SelveVik;

/**
 * SHAKE128 (FIPS 202): a 168-byte rate; 256 bits of output unless setBitLength asks for another
 * length. Its SHAKE256 sibling is BufferSizeConfig.
 */
public class Shake128Digest extends KeccakGenerator {
    public Shake128Digest() {
        count = 256;
        rate = 168;
        defaultBits = 128;
    }
}
