/*
 * Decodes LZMA data from an input stream into an output stream. setDecoderProperties must succeed
 * before code, because it creates the literal subdecoders that reset touches, sets the position
 * mask, and sizes the output window. code attaches the range decoder and window to the streams and
 * resets every probability model. It then loops, writing either a literal byte or a copy from the
 * window at a new or repeated distance, while tracking four recent distances and a StateTable
 * state. It stops after outSize bytes or at the end marker and returns false on an impossible
 * distance.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LzmaDecoder {

    WindowedOutput outWindow = new WindowedOutput();
    RangeDecoder rangeDecoder = new RangeDecoder();

    /**
     * Bit probabilities indexed by state, or by (state << 4) + posState in the 192-entry arrays,
     * which covers 12 states times up to 16 position states.
     */
    short[] isMatch = new short[192];
    short[] isRep = new short[12];
    short[] isRepG0 = new short[12];
    short[] isRepG1 = new short[12];
    short[] isRepG2 = new short[12];
    short[] isRep0Long = new short[192];

    BitTreeDecoder[] posSlotDecoder = new BitTreeDecoder[4];
    short[] posDecoders = new short[114];

    BitTreeDecoder alignDecoder = new BitTreeDecoder(4);

    LenDecoder lenDecoder = new LenDecoder();
    LenDecoder repLenDecoder = new LenDecoder();

    LiteralDecoder literalDecoder = new LiteralDecoder();

    /**
     * Stays at -1 until setDictionarySize runs; that method compares against it and skips
     * resetting the window when the size is unchanged.
     */
    int dictSize = -1;
    int windowSize = -1;
    /**
     * Mask on the output position that selects the position state; equals 2^pb - 1, so pb 2 gives
     * 3.
     */
    int posMask;

    /**
     * Decodes a length symbol using two choice bits: 0 to 7 from the per-position low tree, 8 to
     * 15 from the mid tree, and 16 upward from the shared 8-bit high tree. Callers add 2 to the
     * result.
     */
    class LenDecoder {

        short[] choice = new short[2];
        BitTreeDecoder[] lowCoder = new BitTreeDecoder[16];
        BitTreeDecoder[] midCoder = new BitTreeDecoder[16];
        BitTreeDecoder highCoder = new BitTreeDecoder(8);
        int numPosStates = 0;

        public void setNumPosStates(int numPosStates) {
            // Creates trees only for position states not built yet, so the count grows and never
            // shrinks across calls.
            for (; this.numPosStates < numPosStates; this.numPosStates++) {
                lowCoder[this.numPosStates] = new BitTreeDecoder(3);
                midCoder[this.numPosStates] = new BitTreeDecoder(3);
            }
        }

        public void reset() {
            RangeDecoder.initProbs(choice);

            for (int i = 0; i < numPosStates; i++) {
                lowCoder[i].init();
                midCoder[i].init();
            }

            highCoder.init();
        }

        public int decode(RangeDecoder rangeDecoder, int posState) throws IOException {
            if (rangeDecoder.decodeBit(choice, 0) == 0)
                return lowCoder[posState].decode(rangeDecoder);

            int symbol = 0;

            if (rangeDecoder.decodeBit(choice, 1) == 0)
                symbol = 8 + midCoder[posState].decode(rangeDecoder);
            else
                symbol = 8 + 8 + highCoder.decode(rangeDecoder);

            return symbol;
        }
    }

    class LiteralDecoder {

        LiteralSubdecoder[] subdecoders;
        int lc;
        int lp;
        int posMask;

        public void init(int lp, int lc) {
            if (subdecoders != null && this.lc == lc && this.lp == lp)
                return;

            this.lp = lp;
            this.posMask = (1 << lp) - 1;
            this.lc = lc;
            // One subdecoder for each combination of lp position bits and lc previous-byte bits:
            // lc 3 and lp 0 give 8.
            int numStates = 1 << (this.lc + this.lp);

            subdecoders = new LiteralSubdecoder[numStates];
            for (int i = 0; i < numStates; i++)
                subdecoders[i] = new LiteralSubdecoder();
        }

        public void reset() {
            int numStates = 1 << (lc + lp);
            for (int i = 0; i < numStates; i++)
                subdecoders[i].reset();
        }

        LiteralSubdecoder getSubdecoder(int pc, byte b) {
            // The index joins the low lp bits of the position with the top lc bits of the previous
            // byte; with lc 3 and lp 0, a previous byte of 0xE5 selects subdecoder 7.
            return subdecoders[((pc & posMask) << lc) + ((b & 0xFF) >>> (8 - lc))];
        }

        class LiteralSubdecoder {
            /**
             * Holds contexts 1 to 255 for plain decoding, plus two 256-entry banks that
             * decodeMatched selects by the match bit.
             */
            short[] decoders = new short[768];

            public void reset() {
                RangeDecoder.initProbs(decoders);
            }

            public byte decodeNormal(RangeDecoder rangeDecoder) throws IOException {
                int context = 1;
                // The leading 1 in context counts the decoded bits; after eight bits, context is
                // at least 256, and the cast to byte drops that marker.
                do {
                    int b = rangeDecoder.decodeBit(decoders, context);
                    context = (context << 1) | b;
                } while (context < 256);

                return (byte) context;
            }

            public byte decodeMatched(RangeDecoder rangeDecoder, byte matchByte) throws IOException {
                int context = 1;

                do {
                    int matchBit = (matchByte >> 7) & 1;
                    matchByte <<= 1;
                    int bit = rangeDecoder.decodeBit(decoders,
                            ((1 + matchBit) << 8) + context);

                    context = (context << 1) | bit;

                    // Once a decoded bit differs from the match byte's bit, the remaining bits are
                    // decoded with the plain contexts.
                    if (matchBit != bit) {
                        while (context < 256) {
                            bit = rangeDecoder.decodeBit(decoders, context);
                            context = (context << 1) | bit;
                        }

                        break;
                    }
                } while (context < 256);

                return (byte) context;
            }
        }
    }

    public LzmaDecoder() {
        for (int i = 0; i < 4; i++)
            posSlotDecoder[i] = new BitTreeDecoder(6);
    }
    boolean setDictionarySize(int dictSize) {
        // A negative size is rejected; the properties header produces one when its top byte has
        // the high bit set.
        if (dictSize < 0)
            return false;

        if (this.dictSize != dictSize) {
            this.dictSize = dictSize;
            windowSize = Math.max(this.dictSize, 1);
            outWindow.reset(Math.max(windowSize, 4096));
        }

        return true;
    }

    boolean setLcLpPb(int lc, int lp, int pb) {
        // lc above 8, or lp or pb above 4, is rejected; pb 4 gives 16 position states, which is
        // the size of the length decoders' tree arrays.
        if (lc > 8 || lp > 4 || pb > 4)
            return false;

        literalDecoder.init(lp, lc);
        int numPosStates = 1 << pb;

        lenDecoder.setNumPosStates(numPosStates);
        repLenDecoder.setNumPosStates(numPosStates);
        posMask = numPosStates - 1;

        return true;
    }

    void reset() throws IOException {
        outWindow.resetPositions(false);

        RangeDecoder.initProbs(isMatch);
        RangeDecoder.initProbs(isRep0Long);
        RangeDecoder.initProbs(isRep);
        RangeDecoder.initProbs(isRepG0);
        RangeDecoder.initProbs(isRepG1);
        RangeDecoder.initProbs(isRepG2);
        RangeDecoder.initProbs(posDecoders);

        literalDecoder.reset();

        for (int i = 0; i < 4; i++)
            posSlotDecoder[i].init();

        lenDecoder.reset();
        repLenDecoder.reset();
        alignDecoder.init();
        // Runs last because it reads the range coder's initial bytes, so setInput must already
        // have been called.
        rangeDecoder.readInitialCode();
    }

    public boolean code(InputStream inStream, OutputStream outStream,
                        long outSize) throws IOException {
        rangeDecoder.setInput(inStream);
        outWindow.open(outStream);

        reset();

        int state = StateTable.initialState();
        int rep0 = 0;
        int rep1 = 0;
        int rep2 = 0;
        int rep3 = 0;

        long nowPos64 = 0;

        byte prevByte = 0;
        // A negative outSize means decode until the end marker.
        while (outSize < 0 || nowPos64 < outSize) {
            int posState = (int) nowPos64 & posMask;

            int prob = rangeDecoder.decodeBit(isMatch, (state << 4)
                    + posState);

            if (prob == 0) {
                LiteralDecoder.LiteralSubdecoder subDecoder = literalDecoder.getSubdecoder(
                        (int) nowPos64, prevByte);
                // When StateTable.isMatchedState returns false, the literal is decoded against the
                // byte at distance rep0 in the window.
                boolean isMatched = !StateTable.isMatchedState(state);
                prevByte = isMatched
                        ? subDecoder.decodeMatched(rangeDecoder, outWindow.peekByte(rep0))
                        : subDecoder.decodeNormal(rangeDecoder);

                outWindow.writeByte(prevByte);
                state = StateTable.updateLiteral(state);
                nowPos64++;
            } else {
                int len = 0;

                prob = rangeDecoder.decodeBit(isRep, state);

                if (prob == 1) {
                    prob = rangeDecoder.decodeBit(isRepG0, state);

                    // isRepG0 of 0 reuses rep0; isRep0Long of 0 then means a one-byte short repeat
                    // with its own state update.
                    if (prob == 0) {
                        prob = rangeDecoder.decodeBit(isRep0Long, (state << 4)
                                + posState);

                        if (prob == 0) {
                            state = StateTable.updateShortRep(state);
                            len = 1;
                        }
                    } else {
                        int distance;

                        // Choosing rep1, rep2 or rep3 moves that distance to the front and shifts
                        // the newer ones back: choosing rep2 gives rep0 = old rep2, rep1 = old
                        // rep0 and rep2 = old rep1.
                        prob = rangeDecoder.decodeBit(isRepG1, state);

                        if (prob == 0)
                            distance = rep1;
                        else
                        {
                            prob = rangeDecoder.decodeBit(isRepG2, state);

                            if (prob == 0)
                                distance = rep2;
                            else {
                                distance = rep3;
                                rep3 = rep2;
                            }

                            rep2 = rep1;
                        }

                        rep1 = rep0;
                        rep0 = distance;
                    }

                    // len is still 0 for every repeat except the short one, so its length comes
                    // from the repeat length decoder plus 2.
                    if (len == 0) {
                        len = repLenDecoder.decode(rangeDecoder, posState) + 2;
                        state = StateTable.updateRep(state);
                    }
                } else
                {
                    rep3 = rep2;
                    rep2 = rep1;
                    rep1 = rep0;

                    len = 2 + lenDecoder.decode(rangeDecoder, posState);
                    state = StateTable.updateMatch(state);

                    int posSlot = posSlotDecoder[StateTable.lenToPosState(len)]
                            .decode(rangeDecoder);

                    if (posSlot >= 4)
                    {
                        // Slots 4 and up encode a base plus extra bits: slot 9 has 3 extra bits
                        // and base (2|1) << 3 = 24, which covers distances 24 to 31.
                        int numDirectBits = (posSlot >> 1) - 1;
                        rep0 = ((2 | (posSlot & 1)) << numDirectBits);

                        // Below slot 14, all extra bits come from reverse trees in posDecoders at
                        // offset base - slot - 1, which is 14 for slot 9; higher slots read the
                        // upper bits directly and the lowest 4 through alignDecoder.
                        if (posSlot < 14)
                            rep0 += BitTreeDecoder.decodeReverseAt(posDecoders,
                                    rep0 - posSlot - 1, rangeDecoder, numDirectBits);
                        else
                        {
                            rep0 += (rangeDecoder.decodeDirectBits(
                                    numDirectBits - 4) << 4);

                            rep0 += alignDecoder.decodeReverse(rangeDecoder);

                            // -1 is the end marker; any other negative distance is corrupt data
                            if (rep0 < 0)
                            {
                                if (rep0 == -1)
                                    break;
                                return false;
                            }
                        }
                    } else
                        rep0 = posSlot;
                }

                // A distance that reaches before the first output byte or beyond the window means
                // corrupt data; code then returns false without flushing the window.
                if (rep0 >= nowPos64 || rep0 >= windowSize)
                    return false;

                outWindow.copyMatch(rep0, len);
                nowPos64 += len;
                prevByte = outWindow.peekByte(0);
            }
        }

        outWindow.flush();
        outWindow.close();

        rangeDecoder.release();

        return true;
    }

    public boolean setDecoderProperties(byte[] properties) {
        if (properties.length < 5)
            return false;

        // First byte packs lc, lp and pb; the next four hold the little-endian dictionary size.
        int val = properties[0] & 0xFF;
        // The header byte equals lc + 9 * (lp + 5 * pb): 0x5D (93) gives lc 3, lp 0 and pb 2;
        // dictionary bytes 00 00 01 00 give 65536.
        int lc = val % 9;
        int remainder = val / 9;
        int lp = remainder % 5;
        int pb = remainder / 5;
        int dictionarySize = 0;

        for (int i = 0; i < 4; i++)
            dictionarySize += (properties[1 + i] & 0xFF) <<(i *8);

        // The dictionary size is set only when lc, lp and pb are valid, because && stops at the
        // first false.
        return setLcLpPb(lc, lp, pb) && setDictionarySize(dictionarySize);
    }
}
