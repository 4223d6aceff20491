package SelveVik;

public class BufferSizeConfig extends KeccakGenerator {
    /**
     * These are the only values this subclass sets. What they mean is defined in KeccakGenerator.
     */
    public BufferSizeConfig() {
        count = 512;
        rate = 136;
        defaultBits = 256;
    }
}
