package SelveVik;

/**
 * Keccak generator preset with fixed sizes.
 */
public class Shake128 extends KeccakGenerator {
    public Shake128() {
        // Fixed sizes for this preset, set over the KeccakGenerator defaults.
        count = 256;
        rate = 168;
        defaultBits = 128;
    }
}
