package SelveVik;

/**
 * Match finder that keeps a binary search tree of earlier positions (two links per slot of a
 * cyclic table of windowSize2 entries), walked up to depthLimit steps; the 2-, 3- and 4-byte hashes
 * give the short matches and the tree root.
 */
final class Bt4MatchFinder extends LzEncoder {
    private final MatchFinder hashChain;
    private final int[] tree;
    private final IntArrayPair matchBuffer;
    private final int depthLimit;
    private final int windowSize2;

    private int cyclicPos = -1;
    private int position;

    Bt4MatchFinder(int dictionarySize, int extraSizeBefore,
                         int matchLenMax, int matchLenMaxToPreserve, int numItemsAfter, int maxDepth) {
        super(dictionarySize, extraSizeBefore, matchLenMax, matchLenMaxToPreserve, numItemsAfter);

        hashChain = new MatchFinder(dictionarySize);
        windowSize2 = dictionarySize + 1;
        tree = new int[windowSize2 * 2];
        position = windowSize2;

        matchBuffer = new IntArrayPair(matchLenMaxToPreserve - 1);
        // The default depth is 16 + matchLenMaxToPreserve / 2.
        depthLimit = maxDepth > 0 ? maxDepth : 16 + matchLenMaxToPreserve / 2;
    }

    private int advance() {
        // The tree needs niceLen bytes ahead, except at the very end of the input.
        int nodes = moveAhead(cycleSize, 4);
        if (nodes != 0) {
            // rebase positions before they overflow
            if (++position == Integer.MAX_VALUE) {
                int shift = Integer.MAX_VALUE - windowSize2;
                hashChain.rebase(shift);
                subtractClamped(tree, shift);
                position -= shift;
            }
            if (++cyclicPos == windowSize2) {
                cyclicPos = 0;
            }
        }
        return nodes;
    }

    @Override
    public IntArrayPair getMatches() {
        matchBuffer.size = 0;
        int maxLen = bufferStart;
        int niceLen = cycleSize;

        int nodes = advance();
        if (nodes < maxLen) {
            if (nodes == 0) {
                return matchBuffer;
            }
            maxLen = nodes;
            if (niceLen > nodes) {
                niceLen = nodes;
            }
        }

        hashChain.updateHashes(window, currentPos);
        int delta2 = position - hashChain.getTwoByteCandidate();
        int delta3 = position - hashChain.getThreeByteCandidate();
        int currentMatch = hashChain.getFourByteCandidate();
        hashChain.setCandidate(position);

        int len = 0;

        if (delta2 < windowSize2 && window[currentPos - delta2] == window[currentPos]) {
            len = 2;
            matchBuffer.keys[0] = 2;
            matchBuffer.values[0] = delta2 - 1;
            matchBuffer.size = 1;
        }

        if (delta2 != delta3 && delta3 < windowSize2 && window[currentPos - delta3] == window[currentPos]) {
            len = 3;
            matchBuffer.values[matchBuffer.size++] = delta3 - 1;
            delta2 = delta3;
        }

        if (matchBuffer.size > 0) {
            while (len < maxLen && window[currentPos + len - delta2] == window[currentPos + len]) {
                ++len;
            }

            matchBuffer.keys[matchBuffer.size - 1] = len;
            if (len >= niceLen) {
                // The tree still takes the current position in.
                insert(niceLen, currentMatch);
                return matchBuffer;
            }
        }

        if (len < 3) {
            len = 3;
        }

        int depth = depthLimit;
        // ptr0 and ptr1 are the links still to be set: the right (greater) and left (smaller) one.
        int ptr0 = (cyclicPos << 1) + 1;
        int ptr1 = cyclicPos << 1;
        int len0 = 0;
        int len1 = 0;

        while (true) {
            int delta = position - currentMatch;
            if (depth-- == 0 || delta >= windowSize2) {
                tree[ptr0] = 0;
                tree[ptr1] = 0;
                return matchBuffer;
            }

            int pair = (cyclicPos - delta + (delta > cyclicPos ? windowSize2 : 0)) << 1;
            // Both subtrees already share this many bytes with the current position.
            int len2 = Math.min(len0, len1);

            if (window[currentPos + len2 - delta] == window[currentPos + len2]) {
                while (++len2 < maxLen) {
                    if (window[currentPos + len2 - delta] != window[currentPos + len2]) {
                        break;
                    }
                }

                if (len2 > len) {
                    len = len2;
                    matchBuffer.keys[matchBuffer.size] = len2;
                    matchBuffer.values[matchBuffer.size] = delta - 1;
                    matchBuffer.size++;

                    if (len2 >= niceLen) {
                        tree[ptr1] = tree[pair];
                        tree[ptr0] = tree[pair + 1];
                        return matchBuffer;
                    }
                }
            }

            if ((window[currentPos + len2 - delta] & 0xFF) < (window[currentPos + len2] & 0xFF)) {
                tree[ptr1] = currentMatch;
                ptr1 = pair + 1;
                currentMatch = tree[ptr1];
                len1 = len2;
            } else {
                tree[ptr0] = currentMatch;
                ptr0 = pair;
                currentMatch = tree[ptr0];
                len0 = len2;
            }
        }
    }

    /**
     * Puts the current position into the tree without reporting matches; comparing further than
     * niceLen is not needed.
     */
    private void insert(int niceLen, int currentMatch) {
        int depth = depthLimit;
        int ptr0 = (cyclicPos << 1) + 1;
        int ptr1 = cyclicPos << 1;
        int len0 = 0;
        int len1 = 0;

        while (true) {
            int delta = position - currentMatch;
            if (depth-- == 0 || delta >= windowSize2) {
                tree[ptr0] = 0;
                tree[ptr1] = 0;
                return;
            }

            int pair = (cyclicPos - delta + (delta > cyclicPos ? windowSize2 : 0)) << 1;
            int len = Math.min(len0, len1);

            if (window[currentPos + len - delta] == window[currentPos + len]) {
                do {
                    if (++len == niceLen) {
                        tree[ptr1] = tree[pair];
                        tree[ptr0] = tree[pair + 1];
                        return;
                    }
                } while (window[currentPos + len - delta] == window[currentPos + len]);
            }

            if ((window[currentPos + len - delta] & 0xFF) < (window[currentPos + len] & 0xFF)) {
                tree[ptr1] = currentMatch;
                ptr1 = pair + 1;
                currentMatch = tree[ptr1];
                len1 = len;
            } else {
                tree[ptr0] = currentMatch;
                ptr0 = pair;
                currentMatch = tree[ptr0];
                len0 = len;
            }
        }
    }

    @Override
    public void skip(int count) {
        while (count-- > 0) {
            int niceLen = cycleSize;
            int nodes = advance();
            if (nodes < niceLen) {
                if (nodes == 0) {
                    continue;
                }
                niceLen = nodes;
            }

            hashChain.updateHashes(window, currentPos);
            int currentMatch = hashChain.getFourByteCandidate();
            hashChain.setCandidate(position);
            insert(niceLen, currentMatch);
        }
    }
}
