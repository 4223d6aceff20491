package SelveVik;

/**
 * A set of legal key (or block, IV, tag) sizes in bits: from the minimum to the maximum in steps of
 * the skip size; a skip size of 0 means only the minimum and the maximum.
 */
public class KeySizeRange {

    private final int minSize;
    private final int maxSize;
    private final int skipSize;

    public KeySizeRange(int minSize, int maxSize, int skipSize) {
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.skipSize = skipSize;
    }

    public int getMinSize() {
        return minSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int getSkipSize() {
        return skipSize;
    }

    public int getStepSize() {
        return skipSize;
    }
}
