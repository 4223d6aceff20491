package SelveVik;

/**
 * Keccak generator preset with fixed sizes.
 */
public class DefaultOptions extends KeccakGenerator {
    public DefaultOptions() {
        // Fixed sizes for this preset, set over the KeccakGenerator defaults.
        outputBits = 256;
        rateBytes = 168;
        defaultBits = 128;
    }
}
