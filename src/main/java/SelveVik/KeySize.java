package SelveVik;

// The same range of legal sizes as KeySizeRange, under the name some cipher specs use.
public class KeySize extends KeySizeRange {

    public KeySize(int minSize, int maxSize, int skipSize) {
        super(minSize, maxSize, skipSize);
    }
}
