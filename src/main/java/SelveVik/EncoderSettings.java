package SelveVik;

/**
 * Settings of an LZMA2 encoder stream: the dictionary size and the literal and position bits
 * (lc 3, lp 0, pb 2, as the LZMA defaults), the match finder and how far it searches. The stream
 * that uses them counts its input here.
 */
class EncoderSettings {
    static final int DICT_SIZE_MIN = 4096;
    static final int DICT_SIZE_MAX = 768 << 20;

    private int dictionarySize = 8 << 20;
    final int lc = 3;
    final int lp = 0;
    final int pb = 2;
    // 20 is the binary tree finder, which keeps the 4-byte hash chain ordered.
    final int matchFinder = 20;
    final int niceLen = 64;
    final int depthLimit = 0;

    /** Bytes the stream was given so far. */
    long inputSize = 0;

    int getDictionarySize() {
        return dictionarySize;
    }

    void setDictionarySize(int dictionarySize) throws UnsupportedOptionsException {
        if (dictionarySize < DICT_SIZE_MIN || dictionarySize > DICT_SIZE_MAX) {
            throw new UnsupportedOptionsException("LZMA2 dictionary size out of range: " + dictionarySize);
        }
        this.dictionarySize = dictionarySize;
    }

    long getInputSize() {
        return inputSize;
    }

    /** The LZMA properties byte: (pb * 5 + lp) * 9 + lc. */
    int getPropsByte() {
        return (pb * 5 + lp) * 9 + lc;
    }
}
