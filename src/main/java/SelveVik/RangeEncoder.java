/*
 * Encodes bits into a byte stream by range coding with adaptive 11-bit probabilities. Callers set
 * the stream, call reset, encode through encodeBit or encodeDirectBits, and then call flushAll to
 * write out the pending bytes. Both encode methods narrow range; once its top byte is zero they
 * shift it left 8 bits and pass a byte to shiftLow. The static price table estimates a bit's cost
 * without encoding it.
 */
package SelveVik;

import java.io.IOException;
import java.io.OutputStream;

public class RangeEncoder {
    OutputStream out;
    long low;

    int range;
    int cacheSize;
    int cache;
    long processedBytes;

    public void setStream(OutputStream out) {
        this.out = out;
    }

    public void releaseStream() {
        this.out = null;
    }


    public void reset() {
        processedBytes = 0;
        low = 0;
        // -1 is the full range, since range is always read as unsigned 32 bits.
        range = -1;
        cacheSize = 1;
        cache = 0;
    }

    public void flushAll() throws IOException {
        for (int i = 0; i < 5; ++i) {
            shiftLow();
        }
    }

    public void flushStream() throws IOException {
        out.flush();
    }


    public void shiftLow() throws IOException {
        // A byte is held back while low's top byte is 0xFF and there is no carry, because a later
        // carry could still change it. cacheSize counts the cached byte plus the held-back 0xFF
        // bytes, which are later written as 0xFF, or as 0x00 once a carry arrives.
        if ((int) (low >>> 32) != 0 || low < 4278190080L) {
            processedBytes += cacheSize;
            int c = cache;

            do {
                out.write(c + (int) (low >>> 32));
                c = 255;
            } while (--cacheSize != 0);

            cache = (int) low >>> 24;
        }

        ++cacheSize;
        low = (low & 16777215L) << 8;
    }

    public void encodeDirectBits(int value, int numTotalBits) throws IOException {
        for (int i = numTotalBits - 1; i >= 0; --i) {
            range >>>= 1;
            int bit = value >>> i & 1;
            if (bit == 1) {
                low += range;
            }

            if ((range & -16777216) == 0) {
                range <<= 8;
                shiftLow();
            }
        }

    }

    public long getProcessedSize() {
        return cacheSize + processedBytes + 4;
    }


    public static void initProbs(short[] probs) {
        for (int i = 0; i < probs.length; ++i) {
            probs[i] = 1024;
        }

    }

    public void encodeBit(short[] probs, int index, int symbol) throws IOException {
        short prob = probs[index];
        // prob is the chance of a 0 in units of 1/2048. A 0 keeps the lower part of range and
        // moves prob up by 1/32 of its distance to 2048, e.g. 1024 becomes 1056.
        int newBound = (range >>> 11) * prob;

        if (symbol == 0) {
            range = newBound;
            probs[index] = (short) (prob + (2048 - prob >>> 5));
        } else {
            low += (long) newBound & 4294967295L;
            range -= newBound;
            probs[index] = (short) (prob - (prob >>> 5));
        }

        if ((range & -16777216) == 0) {
            range <<= 8;
            shiftLow();
        }

    }

    private static final int[] PRICES = new int[512];

    // bit price table indexed by probability / 4
    static {
        int numBits = 9;

        for (int level = numBits - 1; level >= 0; --level) {
            int start = 1 << numBits - level - 1;
            int end = 1 << numBits - level;

            for (int j = start; j < end; ++j) {
                // Prices are in 1/64-bit units, linear between powers of two: index 256 (prob
                // 1024) gives 64, one bit, and index 128 gives 128.
                PRICES[j] = (level << 6) + (end - j << 6 >>> numBits - level - 1);
            }
        }

    }

    public static int getPriceDiff(int prob, int bit) {
        // For bit 1 the index expression becomes 2048 - prob, the chance of a 1.
        return PRICES[((prob - bit ^ -bit) & 2047) >>> 2];
    }

    public static int getPrice(int prob) {
        return PRICES[prob >>> 2];
    }

    public static int getPriceComplement(int prob) {
        return PRICES[(2048 - prob) >>> 2];
    }

}
