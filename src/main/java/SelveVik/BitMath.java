package SelveVik;

/**
 * Bit counts as the LZMA formats use them.
 */
final class BitMath {
    private BitMath() {
    }

    /**
     * The LZMA distance slot of n: twice the index of its highest bit plus the bit below it (n up
     * to 4 is its own slot). For a dictionary size less one, the slot less 23 is the LZMA2
     * dictionary property.
     */
    static int bitLength(int n) {
        return LzmaEncoder.getDistSlot(n);
    }
}
