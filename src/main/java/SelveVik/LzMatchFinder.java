/*
 * Finds earlier occurrences of the bytes at the cursor within the sliding window. Hash tables map
 * short byte prefixes to the latest position seen with them. tree gives each cyclic slot two child
 * links, forming a binary search tree of earlier positions ordered by their following bytes.
 * findMatches inserts the cursor position while reporting ever longer matches, and skipBytes only
 * inserts; both advance through moveNext, which rebases stored positions. setMode must come before
 * configure, because configure sizes the tables from the mode.
 */
package SelveVik;

import java.io.IOException;

// Search for duplicate strings in the look-behind buffer.
public class LzMatchFinder extends SlidingWindow {
    int cyclePos;
    int cycleSize = 0;
    int matchLimit;
    int[] tree;
    int[] hashTable;

    /**
     * Caps the tree nodes visited per search. configure sets it to 16 + matchMaxLen/2, for example
     * 152 for a matchMaxLen of 273.
     */
    int cutValue = 255;

    int hashMask;
    int hashTableSize = 0;

    boolean binaryTreeMode = true;

    /**
     * Leading bytes that a main-hash hit already guarantees equal: 2 in two-byte mode, where the
     * hash is the two bytes themselves, and 0 otherwise.
     */
    int depthOffset = 0;
    int minMatchLen = 4;

    // 1024 two-byte hash slots followed by 65536 three-byte hash slots
    int hashOffset = 66560;

    // Defaults to binary tree parsing.
    public LzMatchFinder() {
    }

    /**
     * More than two fast bytes selects the binary tree layout, with 2-, 3- and 4-byte hashes and
     * main slots after the 66560 small ones. Otherwise a single exact two-byte hash starts at slot
     * 0, and a search needs 3 bytes of lookahead.
     */
    public void setMode(int numfastbytes) {
        this.binaryTreeMode = numfastbytes > 2;
        if (binaryTreeMode) {
            depthOffset = 0;
            minMatchLen = 4;
            this.hashOffset = 66560;
        } else {
            depthOffset = 2;
            minMatchLen = 3;
            this.hashOffset = 0;
        }
    }

    @Override
    public void reset() throws IOException {
        super.reset();
        // Zero marks an empty slot, since searches accept only positions above matchMinPos, which
        // is never negative.
        for (int i = 0; i < hashTableSize; i++)
            hashTable[i] = 0;
        cyclePos = 0;
        skip(-1);
    }

    @Override
    public void moveNext() throws IOException {
        if (++cyclePos >= cycleSize) cyclePos = 0;
        super.moveNext();
        if (cursor == 1073741823) Normalize();
    }

    // Initialize the buffers
    public boolean configure(
            int keepSizeBefore,
            int keepSizeReserve,
            int matchMaxLen,
            int keepSizeAfter) {
        if (keepSizeBefore > 1073741567) return false;
        this.cutValue = 16 + (matchMaxLen >> 1);
        super.allocate(keepSizeBefore + keepSizeReserve,
                matchMaxLen + keepSizeAfter,
                (keepSizeBefore + keepSizeReserve + matchMaxLen + keepSizeAfter) / 2 + 256);

        matchLimit = matchMaxLen;
        // tree holds two links per window slot and is reallocated only when the slot count
        // changes; keepSizeBefore 1000 gives 1001 slots and 2002 ints.
        int newTreeSize = keepSizeBefore + 1;
        if (cycleSize != newTreeSize) {
            cycleSize = newTreeSize;
            tree = new int[newTreeSize * 2];
        }
        int hs = 65536; // 0x10000

        if (this.binaryTreeMode) {
            // Smears the high bits of keepSizeBefore-1, halves the result and forces at least 16
            // bits. For 1<<22: 0x3FFFFF, then 0x1FFFFF, which becomes hashMask, and the table gets
            // 0x200000 + 66560 ints. For 1000: 0x3FF, then 0x1FF, raised to 0xFFFF.
            hs = keepSizeBefore - 1;
            hs |= hs >> 1;
            hs |= hs >> 2;
            hs |= hs >> 4;
            hs |= hs >> 8;
            hs >>= 1;
            hs |= 0xFFFF;
            if (hs > (1 << 24)) hs >>= 1;
            hashMask = hs;
            hs++;
            hs += hashOffset;
        }
        if (hs != hashTableSize) {
            hashTableSize = hs;
            hashTable = new int[hs];
        }
        return true;
    }

    // The core of the matcher.
    // Writes (length, distance) pairs of increasing length into distances
    // and returns the number of ints written.
    public int findMatches(int[] distances) throws IOException {
        int lenLimit;
        // With fewer than minMatchLen bytes left before writePos, the position is passed without
        // being indexed, and no pairs are returned.
        if (cursor + matchLimit <= writePos)
            lenLimit = matchLimit;
        else {
            lenLimit = writePos - cursor;
            if (lenLimit < this.minMatchLen)
            {
                moveNext();
                return 0;
            }
        }

        int distanceCount = 0;
        // Positions at or below matchMinPos have left the cyclic tree, so a link to one ends the
        // search.
        int matchMinPos = (cursor > cycleSize) ? (cursor - cycleSize) : 0;
        int cur = offset + cursor;

        int maxLen = 1;
        int hashIndex, hashIndex2 = 0, hashIndex3 = 0;

        if (binaryTreeMode) {
            // Uses the standard CRC-32 table to hash. The low 10 bits give the two-byte slot.
            // After the third byte is mixed in, the low 16 bits give the three-byte slot at 1024.
            // The fourth byte's entry, shifted by 5, completes the masked main hash.
            int temp = crcTable[buffer[cur] & 0xFF] ^ (buffer[cur + 1] & 0xFF);
            hashIndex2 = temp & 0x3FF;
            temp ^= ((buffer[cur + 2] & 0xFF)) << 8;
            hashIndex3 = temp & 0xFFFF;
            hashIndex = (temp ^ (crcTable[buffer[cur + 3] & 0xFF] << 5)) & hashMask;
        } else {
            hashIndex = buffer[cur] & 0xFF ^ ((buffer[cur + 1] & 0xFF) << 8);
        }

        int curMatch = hashTable[hashOffset + hashIndex];
        if (binaryTreeMode) {
            int curMatch2 = hashTable[hashIndex2];
            int curMatch3 = hashTable[1024 + hashIndex3];
            hashTable[hashIndex2] = cursor;
            hashTable[1024 + hashIndex3] = cursor;
            if (curMatch2 > matchMinPos) {
                if (buffer[offset + curMatch2] == buffer[cur]) {
                    maxLen = 2;
                    distances[distanceCount++] = maxLen;
                    distances[distanceCount++] = cursor - curMatch2 - 1;
                }
            }
            if (curMatch3 > matchMinPos) {
                if (buffer[offset + curMatch3] == buffer[cur]) {
                    // If the three-byte hit is the same position as the two-byte hit, the length-2
                    // pair is replaced by the length-3 pair.
                    if (curMatch3 == curMatch2)
                        distanceCount -= 2;
                    maxLen = 3;
                    distances[distanceCount++] = maxLen;
                    distances[distanceCount++] = cursor - curMatch3 - 1;
                    curMatch2 = curMatch3;
                }
            }
            // When the best short hit is also the main-hash candidate, its pair is dropped and
            // maxLen is reset to 1, so the tree walk reports that position with its full length.
            if (distanceCount != 0 && curMatch2 == curMatch) {
                distanceCount -= 2;
                maxLen = 1;
            }
        }

        hashTable[hashOffset + hashIndex] = cursor;
        // ptr1 and ptr0 are the open links still to fill. Positions whose bytes sort below the
        // cursor's go to ptr1 and those above go to ptr0, starting with the cursor's own two
        // slots.
        int ptr0 = (cyclePos << 1) + 1;
        int ptr1 = (cyclePos << 1);

        int len0 = depthOffset;
        int len1 = depthOffset;

        if (depthOffset != 0) {
            if (curMatch > matchMinPos) {
                // In two-byte mode a hash hit already matches two bytes. If the third byte
                // differs, the match is exactly 2 long and is reported here, because the tree
                // compare starts past it.
                if (buffer[offset + curMatch + depthOffset] != buffer[cur + depthOffset]) {
                    maxLen = depthOffset;
                    distances[distanceCount++] = maxLen;
                    distances[distanceCount++] = cursor - curMatch - 1;
                }
            }
        }

        int count = this.cutValue;

        for (; ; ) {
            if (curMatch <= matchMinPos || count-- == 0) {
                tree[ptr0] = tree[ptr1] = 0;
                break;
            }

            int delta = cursor - curMatch;
            // Maps the candidate's delta back to its cyclic slot; cyclePos 5, delta 8 and
            // cycleSize 100 give slot 97.
            int cyclePos = (delta <= this.cyclePos) ? this.cyclePos - delta :
                    this.cyclePos - delta + cycleSize;
            cyclePos <<= 1;
            int pair = offset + curMatch;
            int len = (len0 < len1) ? len0 : len1;
            if (buffer[pair + len] == buffer[cur + len]) {
                do {
                    if (++len == lenLimit) break;
                }
                while (buffer[pair + len] == buffer[cur + len]);
                if (maxLen < len) {
                    maxLen = len;
                    distances[distanceCount++] = maxLen;
                    distances[distanceCount++] = delta - 1;
                    // A match reaching lenLimit cannot be ordered against the cursor. The old
                    // node's children therefore move to the cursor's node, and the old node leaves
                    // the tree.
                    if (len == lenLimit) {
                        tree[ptr1] = tree[cyclePos];
                        tree[ptr0] = tree[cyclePos + 1];
                        break;
                    }
                }
            }
            // The first differing byte, compared unsigned, decides the side. The candidate is hung
            // on that open link, and the search follows the candidate's child that leads toward
            // the cursor's value.
            if ((buffer[pair + len] & 0xFF) < (buffer[cur + len] & 0xFF)) {
                tree[ptr1] = curMatch;
                ptr1 = cyclePos + 1;
                curMatch = tree[ptr1];
                len1 = len;
            } else {
                tree[ptr0] = curMatch;
                ptr0 = cyclePos;
                curMatch = tree[ptr0];
                len0 = len;
            }
        }
        moveNext();
        return distanceCount;
    }

    /**
     * Inserts positions exactly as findMatches does but records no pairs. Tail positions skipped
     * by continue still count, because continue jumps to the loop test.
     */
    public void skipBytes(int numSkipdata) throws IOException {
        do {
            int lenLimit;
            if (cursor + matchLimit <= writePos)
                lenLimit = matchLimit;
            else {
                lenLimit = writePos - cursor;
                if (lenLimit < this.minMatchLen)
                {
                    moveNext();
                    continue;
                }
            }
            int matchMinPos = (cursor > cycleSize) ? (cursor - cycleSize) : 0;
            int cur = offset + cursor;

            int hashIndex;

            if (this.binaryTreeMode) {
                int temp = crcTable[buffer[cur] & 0xFF] ^ (buffer[cur + 1] & 0xFF);
                int hash2 = temp & 0x3FF;
                hashTable[hash2] = cursor;
                temp ^= ((buffer[cur + 2] & 0xFF)) << 8;
                int hash3 = temp & 0xFFFF;
                hashTable[1024 + hash3] = cursor;
                hashIndex = (temp ^ (crcTable[buffer[cur + 3] & 0xFF] << 5)) & hashMask;
            } else {
                hashIndex = buffer[cur] & 0xFF ^ ((buffer[cur + 1] & 0xFF) << 8);
            }

            int curMatch = hashTable[hashOffset + hashIndex];
            hashTable[hashOffset + hashIndex] = cursor;
            int ptr0 = (cyclePos << 1) + 1;
            int ptr1 = (cyclePos << 1);

            int len0 = depthOffset;
            int len1 = depthOffset;
            int count = this.cutValue;
            for (; ; ) {
                if (curMatch <= matchMinPos || count-- == 0) {
                    tree[ptr0] = tree[ptr1] = 0;
                    break;
                }

                int delta = cursor - curMatch;
                int cyclePos = (delta <= this.cyclePos) ? this.cyclePos - delta :
                        this.cyclePos - delta + cycleSize;
                cyclePos <<= 1;
                int pair = offset + curMatch;
                int len = (len0 < len1) ? len0 : len1;
                if (buffer[pair + len] == buffer[cur + len]) {
                    do {
                        if (++len == lenLimit) break;
                    }
                    while (buffer[pair + len] == buffer[cur + len]);
                    if (len == lenLimit) {
                        tree[ptr1] = tree[cyclePos];
                        tree[ptr0] = tree[cyclePos + 1];
                        break;
                    }
                }
                if ((buffer[pair + len] & 0xFF) < (buffer[cur + len] & 0xFF)) {
                    tree[ptr1] = curMatch;
                    ptr1 = cyclePos + 1;
                    curMatch = tree[ptr1];
                    len1 = len;
                } else {
                    tree[ptr0] = curMatch;
                    ptr0 = cyclePos;
                    curMatch = tree[ptr0];
                    len0 = len;
                }
            }
            moveNext();
        }
        while (--numSkipdata != 0);
    }

    void rebaseArray(int[] items, int count, int offset) {
        for (int i = 0; i < count; i++) {
            int value = items[i];
            items[i] = (value <= offset) ? 0 : (value - offset);
        }
    }

    // Normalizes the link values
    void Normalize() {
        // With cycleSize 1001 and cursor 1073741823, offset is 1073740822. A stored 1073741000
        // becomes 178, anything at or below offset becomes 0, and skip receives the same offset.
        int offset = cursor - cycleSize;
        rebaseArray(tree, cycleSize * 2, offset);
        rebaseArray(hashTable, hashTableSize, offset);
        skip(offset);
    }

    static final private int[] crcTable = new int[256];

    static {
        // Standard reflected CRC-32 table with polynomial 0xEDB88320, used here only to spread
        // bytes across hash slots.
        for (int i = 0; i < 256; i++) {
            int r = i;
            for (int j = 0; j < 8; j++)
                if ((r & 1) != 0)
                    r = (r >>> 1) ^ 0xEDB88320;
                else
                    r >>>= 1;
            crcTable[i] = r;
        }
    }
}
