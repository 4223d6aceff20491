package SelveVik;

/**
 * LZMA encoder core over a match finder and a range encoder that writes to a buffer. The subclass
 * picks each symbol (getNextSymbol sets back and returns the length: back -1 is a literal, 0 to 3 a
 * repeat of reps[back], 4 and more a match at distance back - 4); this class codes it. Symbols are
 * coded a chunk at a time, as an LZMA2 chunk holds them.
 */
abstract class LzmaEncoder extends LzmaModel {
    /** An LZMA2 chunk takes at most 2 MiB of input, less room for the longest match. */
    private static final int CHUNK_INPUT_LIMIT = (2 << 20) - 273;

    /** An LZMA2 chunk holds at most 64 KiB of coded data, less room for one more symbol. */
    private static final int CHUNK_OUTPUT_LIMIT = (64 << 10) - 26;

    final BufferedRangeEncoder rc;
    final LzEncoder matchFinder;
    final int niceLen;
    final int dictSize;

    private final LiteralEncoder literalEncoder;
    private final LengthEncoder matchLenEncoder = new LengthEncoder();
    private final LengthEncoder repLenEncoder = new LengthEncoder();

    /** Kind of the symbol getNextSymbol chose; see the class comment. */
    int back = 0;

    /** How many bytes the match finder is ahead of the byte being coded; -1 when none. */
    int readAhead = -1;

    private int uncompressedSize = 0;

    LzmaEncoder(BufferedRangeEncoder rc, LzEncoder matchFinder, int pb, int lp, int lc, int dictSize, int niceLen) {
        super(pb);
        this.rc = rc;
        this.matchFinder = matchFinder;
        this.niceLen = niceLen;
        this.dictSize = dictSize;
        literalEncoder = new LiteralEncoder(lc, lp);
        reset();
    }

    /**
     * Chooses the next symbol at the position readAhead bytes behind the match finder.
     */
    abstract int getNextSymbol();

    @Override
    void reset() {
        super.reset();
        literalEncoder.reset();
        matchLenEncoder.reset();
        repLenEncoder.reset();
    }

    int getUncompressedSize() {
        return uncompressedSize;
    }

    void resetUncompressedSize() {
        uncompressedSize = 0;
    }

    IntArrayPair getMatches() {
        ++readAhead;
        return matchFinder.getMatches();
    }

    void skip(int len) {
        readAhead += len;
        matchFinder.skip(len);
    }

    /**
     * Codes symbols until the input runs short (false: feed more) or the chunk is full (true).
     */
    boolean encodeChunk() {
        if (!matchFinder.hasCurrent() && !encodeInit()) {
            return false;
        }

        while (uncompressedSize <= CHUNK_INPUT_LIMIT && rc.getPendingSize() <= CHUNK_OUTPUT_LIMIT) {
            if (!encodeSymbol()) {
                return false;
            }
        }

        return true;
    }

    /**
     * The first byte has no byte before it, so it is always a literal of the first sub-coder.
     */
    private boolean encodeInit() {
        if (!matchFinder.isWithinLimit(0)) {
            return false;
        }

        skip(1);
        rc.encodeBit(isMatch[rangeDecoder.getState()], 0, 0);
        literalEncoder.encodeFirst();
        --readAhead;
        ++uncompressedSize;
        return true;
    }

    private boolean encodeSymbol() {
        if (!matchFinder.isWithinLimit(readAhead + 1)) {
            return false;
        }

        int len = getNextSymbol();
        int posState = (matchFinder.getCurrentPos() - readAhead) & mask;

        if (back == -1) {
            rc.encodeBit(isMatch[rangeDecoder.getState()], posState, 0);
            literalEncoder.encode();
        } else {
            rc.encodeBit(isMatch[rangeDecoder.getState()], posState, 1);
            if (back < 4) {
                rc.encodeBit(isRep, rangeDecoder.getState(), 1);
                encodeRepMatch(back, len, posState);
            } else {
                rc.encodeBit(isRep, rangeDecoder.getState(), 0);
                encodeMatch(back - 4, len, posState);
            }
        }

        readAhead -= len;
        uncompressedSize += len;
        return true;
    }

    /**
     * Slot of a distance: distances 0 to 3 are their own slot; above, twice the index of the
     * highest bit plus the bit below it.
     */
    static int getDistSlot(int dist) {
        if (dist <= 4 && dist >= 0) {
            return dist;
        }
        int i = 31 - Integer.numberOfLeadingZeros(dist);
        return (i << 1) + ((dist >>> (i - 1)) & 1);
    }

    private void encodeMatch(int dist, int len, int posState) {
        rangeDecoder.shiftToMatchA();
        matchLenEncoder.encode(len, posState);

        int distSlot = getDistSlot(dist);
        rc.encodeTree(posSlot[getLenToPosState(len)], distSlot);

        if (distSlot >= 4) {
            int footerBits = (distSlot >>> 1) - 1;
            int base = (2 | (distSlot & 1)) << footerBits;
            int distReduced = dist - base;

            if (distSlot < 14) {
                rc.encodeReverseTree(posDecoders[distSlot - 4], distReduced);
            } else {
                rc.encodeDirectBits(distReduced >>> 4, footerBits - 4);
                rc.encodeReverseTree(align, distReduced & 15);
            }
        }

        reps[3] = reps[2];
        reps[2] = reps[1];
        reps[1] = reps[0];
        reps[0] = dist;
    }

    private void encodeRepMatch(int rep, int len, int posState) {
        int state = rangeDecoder.getState();
        if (rep == 0) {
            rc.encodeBit(isRepG0, state, 0);
            rc.encodeBit(isRep0Long[state], posState, len == 1 ? 0 : 1);
        } else {
            int dist = reps[rep];
            rc.encodeBit(isRepG0, state, 1);

            if (rep == 1) {
                rc.encodeBit(isRepG1, state, 0);
            } else {
                rc.encodeBit(isRepG1, state, 1);
                rc.encodeBit(isRepG2, state, rep - 2);
                if (rep == 3) {
                    reps[3] = reps[2];
                }
                reps[2] = reps[1];
            }

            reps[1] = reps[0];
            reps[0] = dist;
        }

        if (len == 1) {
            rangeDecoder.shiftToRepeat();
        } else {
            repLenEncoder.encode(len, posState);
            rangeDecoder.shiftToMatchB();
        }
    }

    class LengthEncoder extends LzmaModel.LenDecoder {

        /**
         * Lengths 2 to 9 go to the low tree, 10 to 17 to the mid tree (both per posState) and the
         * rest to the shared high tree.
         */
        void encode(int len, int posState) {
            len -= 2;
            if (len < 8) {
                rc.encodeBit(choice, 0, 0);
                rc.encodeTree(lowCoder[posState], len);
            } else {
                rc.encodeBit(choice, 0, 1);
                len -= 8;
                if (len < 8) {
                    rc.encodeBit(choice, 1, 0);
                    rc.encodeTree(midCoder[posState], len);
                } else {
                    rc.encodeBit(choice, 1, 1);
                    rc.encodeTree(highCoder, len - 8);
                }
            }
        }
    }

    class LiteralEncoder extends LzmaModel.LiteralCoder {
        private final LiteralSubencoder[] coders;

        LiteralEncoder(int lc, int lp) {
            super(lc, lp);
            coders = new LiteralSubencoder[1 << lc + lp];
            for (int i = 0; i < coders.length; ++i) {
                coders[i] = new LiteralSubencoder();
            }
        }

        void reset() {
            for (int i = 0; i < coders.length; ++i) {
                coders[i].reset();
            }
        }

        void encodeFirst() {
            coders[0].encode();
        }

        void encode() {
            int i = getIndex(matchFinder.byteAt(1 + readAhead), matchFinder.getCurrentPos() - readAhead);
            coders[i].encode();
        }

        class LiteralSubencoder extends LzmaModel.LiteralCoder.LiteralProbs {

            /**
             * After a literal the byte is a plain 8-bit tree; after a match the byte at reps[0]
             * guides the probabilities until a bit differs from it.
             */
            void encode() {
                int symbol = matchFinder.byteAt(readAhead) | 0x100;

                if (rangeDecoder.isLiteralState()) {
                    do {
                        rc.encodeBit(probs, symbol >>> 8, (symbol >>> 7) & 1);
                        symbol <<= 1;
                    } while (symbol < 0x10000);
                } else {
                    int matchByte = matchFinder.byteAt(reps[0] + 1 + readAhead);
                    int offset = 0x100;
                    do {
                        matchByte <<= 1;
                        int matchBit = matchByte & offset;
                        rc.encodeBit(probs, offset + matchBit + (symbol >>> 8), (symbol >>> 7) & 1);
                        symbol <<= 1;
                        offset &= ~(matchByte ^ symbol);
                    } while (symbol < 0x10000);
                }

                rangeDecoder.decayAfterMatch();
            }
        }
    }
}
