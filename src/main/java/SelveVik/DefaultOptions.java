package SelveVik;

/**
 * Keccak generator preset with fixed sizes.
 */
public class DefaultOptions extends KeccakGenerator {
    public DefaultOptions() {
        // Fixed sizes for this preset, set over the KeccakGenerator defaults.
        count = 256;
        rate = 168;
        defaultBits = 128;
    }
}
