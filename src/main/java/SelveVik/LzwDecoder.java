/*
 * Decodes an LZW stream. It first checks a three-byte header, then reads variable-width codes from
 * an LzwBitBuffer and rebuilds the dictionary as it goes. Each decoded string is passed to an
 * optional monitor and an optional output stream. Codes start 9 bits wide and widen up to maxbits,
 * and in block mode code 256 resets the dictionary and the width.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A decoder for algorithm for data compression created by Abraham Lempel, Jakob Ziv, and Terry Welch.
 *
 */
class LzwDecoder {
    private static int[] prefixTable = new int[69019];
    private static int[] suffixTable = new int[69019];

    /**
     * Either sink may be null. The monitor receives each string with the bytes read so far and
     * that count as a percentage of delta, which is 0 when delta is 0.
     */
    public static void decode(InputStream iStream, OutputStream oStream, DataSink monitor, long delta) throws IOException {
        // decode file header
        long bytesSeen = 1;
        int firstByte = iStream.read();
        if (firstByte < 0) throw new ProviderException(102, "Unable to read magic number");

        long bytesRead = bytesSeen + 1;
        int magic = (firstByte & 0xff) << 8;
        firstByte = iStream.read();
        if (firstByte < 0) throw new ProviderException(102, "Unable to read magic number");
        // The two leading bytes, read big-endian, must equal 0x1f9d or the input is rejected with
        // 102.
        if (magic + (firstByte & 0xff) != 0x1f9d)
            throw new ProviderException(102, "Invalid input magic number.");
        bytesRead++;

        firstByte = iStream.read();
        if (firstByte < 0) throw new ProviderException(102, "Unable to read header");

        // In the flag byte, bit 7 selects block mode, the low five bits give maxbits (at most 16),
        // and bits 5 and 6 must be clear. For example, 0x90 means block mode with 16 bits.
        boolean blockMode = (firstByte & 0x80) > 0;
        int maxbits = (firstByte & 0x1f);
        if (maxbits > 16) {
            throw new ProviderException(102, "Data compressed with " + maxbits + " but can only handle 16.");
        }
        if ((firstByte & 0x20) > 0) {
            throw new ProviderException(102, "Header extension bit set");
        }

        if ((firstByte & 0x40) > 0) {
            throw new ProviderException(102, "Header bit 6 set");
        }

        // decode table header
        int bits = 9;
        int maxcode = (1 << bits) - 1;
        // True while more input may arrive. It becomes false once fill returns 0 or less.
        boolean eof = true;
        byte[] lastBytes = null;
        int bytesInput;
        // One slot per possible code, so freeEntry < tab.length stops growth once every code is
        // assigned.
        byte[][] tab = new byte[1 << maxbits][];

        // In block mode, 256 is held back as the clear code, so new strings start at 257.
        int freeEntry = blockMode ? 1 + 256 : 256;

        // initializes compressed values buffer
        LzwBitBuffer buf = new LzwBitBuffer();

        while (eof || (buf.availableBits() >= bits)) {
            // The width grows once freeEntry passes maxcode. At 9 bits maxcode is 511, and at
            // freeEntry 512 the width becomes 10 and maxcode 2*512-1 = 1023. The buffer is aligned
            // to the old width first.
            if (freeEntry > maxcode && bits < maxbits) {
                buf.alignTo(bits);
                buf.compact();
                bits++;
                maxcode = 2 * (1 + maxcode) - 1;
            }

            if (eof && buf.hasCompleteBlock(bits)) {
                bytesInput = buf.fill(iStream);
                bytesRead += bytesInput > 0 ? bytesInput : 0;
                eof = bytesInput > 0;
            }

            // After input ends, leftover bits shorter than a code are dropped.
            if (!eof && buf.availableBits() < bits) break;

            int code = buf.readBits(bits);

            // The clear code restores the initial table and width and produces no output.
            // lastBytes is set to null so the next code adds no entry.
            if (blockMode && code == 256) {
                buf.alignTo(bits);
                buf.compact();
                tab = new byte[1 << maxbits][];

                freeEntry = 1 + 256;
                bits = 9;
                maxcode = (1 << bits) - 1;
                lastBytes = null;
                continue;
            }
            byte[] entry;
            if (code > 255 && tab[code] != null && tab[code].length > 0) {
                entry = tab[code];
            } else if (lastBytes != null && (code > 255 && (tab[code] == null || tab[code].length == 0))) {
                entry = appendByte(lastBytes, lastBytes[0]);
            } else {
                // Codes 0 to 255 stand for the single byte itself.
                entry = new byte[]{(byte) code};
            }

            if (monitor != null) {
                int percentage = 0;
                if (delta != 0)
                    percentage = (int) ((100 * bytesRead) / delta);
                monitor.writeData(entry, "", bytesRead, percentage);
            }
            if (oStream != null) {
                oStream.write(entry);
            }
            // Each new entry is the previous string plus the first byte of the current one.
            // Nothing is added after the first code, after a clear, or once the table is full.
            if (lastBytes != null && freeEntry < tab.length) {
                tab[freeEntry++] = appendByte(lastBytes, entry[0]);
            }

            lastBytes = entry;
        }
    }
    /**
     * Returns a new array one byte longer and leaves the input array unchanged.
     */
    private static byte[] appendByte( byte[] a, byte b ) {
        byte[] r = new byte[ a.length + 1 ];

        for( int i = 0; i < a.length; i++ ) {
            r[ i ] = a[ i ];
        }
        r[ a.length ] = b;
        return r;
    }
}
