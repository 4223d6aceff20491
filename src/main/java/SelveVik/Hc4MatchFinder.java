/*
 * Finds earlier occurrences of the bytes at currentPos in the LzEncoder window. hashChain supplies
 * candidate positions for 2-, 3- and 4-byte hashes. hashHeads is a ring of windowSize2 slots that
 * links each position to the previous 4-byte candidate, and the search walks it for up to
 * depthLimit steps. getMatches and skip both advance through advanceHashChain and then update the
 * hashes, but only getMatches searches. It fills the shared matchBuffer with ascending lengths,
 * each stored with its distance minus one.
 */
package SelveVik;

final class Hc4MatchFinder extends LzEncoder {
    private final MatchFinder hashChain;
    private final int[] hashHeads;
    private final IntArrayPair matchBuffer;
    private final int depthLimit;
    private final int windowSize2;

    private int cyclicPos = -1;
    private int position;

    Hc4MatchFinder(int dictionarySize, int extraSizeBefore,
                          int matchLenMax, int matchLenMaxToPreserve, int numItemsAfter, int maxDepth) {
        super(dictionarySize, extraSizeBefore, matchLenMax, matchLenMaxToPreserve, numItemsAfter);

        hashChain = new MatchFinder(dictionarySize);
        windowSize2 = dictionarySize + 1;
        hashHeads = new int[windowSize2];
        // Starting at windowSize2 makes a candidate of 0 lie windowSize2 back, which the distance
        // checks reject.
        position = windowSize2;

        matchBuffer = new IntArrayPair(matchLenMaxToPreserve - 1);
        // Default depth example: a matchLenMaxToPreserve of 273 gives 4 + 68 = 72 chain steps.
        depthLimit = maxDepth > 0 ? maxDepth : 4 + matchLenMaxToPreserve / 4;
    }

    private int advanceHashChain() {
        int nodes = moveAhead(4, 4);
        // rebase positions before they overflow
        if (nodes != 0 && ++position == Integer.MAX_VALUE) {
            // Shifting down by MAX_VALUE - windowSize2 leaves position at windowSize2 and keeps
            // every delta the same.
            int shift = Integer.MAX_VALUE - windowSize2;
            hashChain.rebase(shift);
            subtractClamped(hashHeads, shift);
            position -= shift;
        }
        if (nodes != 0 && ++cyclicPos == windowSize2) {
            cyclicPos = 0;
        }
        return nodes;
    }

    @Override
    public IntArrayPair getMatches() {
        matchBuffer.size = 0;
        int maxLen = bufferStart;
        int niceLen = cycleSize;

        int nodes = advanceHashChain();
        // nodes caps both the length limit and the nice length; zero returns the empty buffer at
        // once.
        if (nodes < maxLen) {
            if (nodes == 0) {
                return matchBuffer;
            }
            maxLen = nodes;
            if (niceLen > maxLen) {
                niceLen = maxLen;
            }
        }

        hashChain.updateHashes(window, currentPos);
        int delta2 = position - hashChain.getTwoByteCandidate();
        int delta3 = position - hashChain.getThreeByteCandidate();
        int currentMatch = hashChain.getFourByteCandidate();
        hashChain.setCandidate(position);
        hashHeads[cyclicPos] = currentMatch;

        int len = 0;

        if (delta2 < windowSize2 && window[currentPos - delta2] == window[currentPos]) {
            len = 2;
            matchBuffer.keys[0] = 2;
            // Distances are stored minus one, so a delta2 of 10 is recorded as 9.
            matchBuffer.values[0] = delta2 - 1;
            matchBuffer.size = 1;
        }

        // This is skipped when the 3-byte hash points at the same position, so one distance is
        // never listed twice. After it, extension follows the 3-byte candidate.
        if (delta2 != delta3 && delta3 < windowSize2 && window[currentPos - delta3] == window[currentPos]) {
            len = 3;
            matchBuffer.values[matchBuffer.size++] = delta3 - 1;
            delta2 = delta3;
        }

        if (matchBuffer.size > 0) {
            while (len < maxLen && window[currentPos + len - delta2] == window[currentPos + len]) {
                ++len;
            }

            // The extended length belongs to the last entry, which is the 3-byte one when both
            // were found.
            matchBuffer.keys[matchBuffer.size - 1] = len;
            if (len >= niceLen) {
                return matchBuffer;
            }
        }

        // A chain match must be longer than this to be recorded, so it is at least 4 bytes.
        if (len < 3) {
            len = 3;
        }

        int depth = depthLimit;
        while (true) {
            int delta = position - currentMatch;
            if (depth-- == 0 || delta >= windowSize2) {
                return matchBuffer;
            }

            // The ring index wraps: with cyclicPos 5, delta 8 and windowSize2 100, slot 97 is
            // read.
            currentMatch = hashHeads[cyclicPos - delta + (delta > cyclicPos ? windowSize2 : 0)];
            // Testing the byte at offset len first rejects candidates that cannot beat the current
            // length before a full compare is run.
            if (!(window[currentPos + len - delta] != window[currentPos + len] || window[currentPos - delta] != window[currentPos])) {
                int len2 = 0;
                // The count starts at 1 because byte 0 was already compared above.
                while (++len2 < maxLen && window[currentPos + len2 - delta] == window[currentPos + len2]) {
                    ;
                }

                if (len2 > len) {
                    len = len2;
                    matchBuffer.keys[matchBuffer.size] = len2;
                    matchBuffer.values[matchBuffer.size] = delta - 1;
                    matchBuffer.size++;
                    if (len2 >= niceLen) {
                        return matchBuffer;
                    }
                }
            }
        }
    }

    @Override
    public void skip(int count) {
        assert count >= 0;

        while (count-- > 0) {
            int nodes = advanceHashChain();
            if (nodes != 0) {
                hashChain.updateHashes(window, currentPos);
                hashHeads[cyclicPos] = hashChain.getFourByteCandidate();
                hashChain.setCandidate(position);
            }
        }
    }
}
