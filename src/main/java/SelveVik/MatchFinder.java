/*
 * Keeps three hash tables of recent positions for LZ match searching, indexed by hashes of two,
 * three and four bytes. updateHashes must run for a position before the candidate getters or
 * setCandidate, because all of them use the indexes it stores. rebase shifts every stored position
 * when the window moves.
 */
package SelveVik;

final class MatchFinder
        extends MatchFinderBase {
    private final int hashMask;

    private final int[] table1 = new int[1 << 10];

    private final int[] table2 = new int[1 << 16];

    private final int[] table3;

    private int hashIndex1 = 0;

    private int hashIndex2 = 0;

    private int hashIndex3 = 0;

    // Half the size rounded up to a power of two, at least 65536,
    // halved once more when above 2^24.
    static int roundUpToPow2(int dictSize) {
        // Example for a dictionary of 1048576: t folds to 1048575, shifts to 524287, stays 524287
        // after the OR, is not above 2^24, and 524288 is returned.
        int t = dictSize - 1;
        t |= t >>> 1;
        t |= t >>> 2;
        t |= t >>> 4;
        t |= t >>> 8;
        t >>>= 1;
        t |= 0x0000FFFF;
        if (t > 0x01000000) {
            t >>>= 1;
        }
        return t + 1;
    }

    MatchFinder(int dictionarySize) {
        table3 = new int[roundUpToPow2(dictionarySize)];
        // The table length is a power of two, so length - 1 masks any hash into range.
        hashMask = table3.length - 1;
    }

    void updateHashes(final byte[] data, final int pos) {
        // Reads data[pos] through data[pos + 3], so at least four bytes must remain from pos.
        int h = MATCH_TABLE[data[pos] & 0xFF] ^ (data[pos + 1] & 0xFF);
        hashIndex1 = h & 1023;
        h = h ^ ((data[pos + 2] & 0xFF) << 8);
        hashIndex2 = h & 65_535;
        hashIndex3 = (h ^ (MATCH_TABLE[data[pos + 3] & 0xFF] << 5)) & hashMask;
    }

    int getTwoByteCandidate() {
        return table1[hashIndex1];
    }

    int getThreeByteCandidate() {
        return table2[hashIndex2];
    }

    int getFourByteCandidate() {
        return table3[hashIndex3];
    }

    void setCandidate(int pos) {
        table1[hashIndex1] = pos;
        table2[hashIndex2] = pos;
        table3[hashIndex3] = pos;
    }

    void rebase(final int delta) {
        LzEncoder.subtractClamped(table1, delta);
        LzEncoder.subtractClamped(table2, delta);
        LzEncoder.subtractClamped(table3, delta);
    }
}
