package SelveVik;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads bzip2 compressed data (the "BZh" stream format: Burrows-Wheeler blocks with move-to-front
 * and Huffman coding, block and stream CRCs). A file may hold several streams one after another;
 * each is read up to its end, and hasData tells whether another follows.
 */
class ArchiveInputStream extends InputStream {
    static final int[] CRC_TABLE = new int[256];

    static {
        // The CRC-32 of bzip2 is the big-endian one (polynomial 0x04C11DB7, not reflected).
        for (int i = 0; i < 256; i++) {
            int c = i << 24;
            for (int k = 0; k < 8; k++) {
                c = ((c & 0x80000000) != 0) ? ((c << 1) ^ 0x04C11DB7) : (c << 1);
            }
            CRC_TABLE[i] = c;
        }
    }

    private static final int MAX_GROUPS = 6;
    private static final int GROUP_SIZE = 50;
    private static final int MAX_CODE_LENGTH = 20;
    private static final int MAX_ALPHA = 258;

    private InputStream in;
    private long length;
    private long consumed;
    private boolean closeOnEnd = true;
    private boolean mergeStreams;

    // Bits read from the input, most significant first.
    private int bitBuffer;
    private int bitCount;

    // 0: no stream header read; 1: in a stream; 2: the stream ended.
    private int streamState;
    private int blockSize100k;
    private int combinedCrc;
    private int storedCombinedCrc;

    // The current block after the inverse transform, and the run-length decoding state.
    private int[] tt;
    private int blockLength;
    private int position;
    private int nextIndex;
    private int blockCrc;
    private int storedBlockCrc;
    private int lastByte = -1;
    private int sameCount;
    private int repeatLeft;
    private boolean blockDone = true;

    private int peeked = -2;

    public ArchiveInputStream(InputStream in) {
        this(in, 0L);
    }

    /** length: the size of the compressed input, when known, for progress. */
    public ArchiveInputStream(InputStream in, long length) {
        this.in = in;
        this.length = length;
    }

    /** The size of the compressed input given at creation, 0 when not known. */
    public long getLength() {
        return length;
    }

    /** Compressed bytes read so far. */
    public long getBytesRead() {
        return consumed;
    }

    public void setCloseOnEnd(boolean value) {
        this.closeOnEnd = value;
    }

    /** Reads the header of the first stream. */
    public void initialize() throws ProtocolException {
        if (streamState == 0) {
            readStreamHeader();
        }
    }

    public void init() throws ProtocolException {
        initialize();
    }

    public void start() throws ProtocolException {
        initialize();
    }

    /**
     * Goes on to the next stream after one ended. With mergeStreams the streams that follow are
     * read as one, without stopping at their ends.
     */
    public void reinitialize(boolean mergeStreams) throws ProtocolException {
        this.mergeStreams = mergeStreams;
        if (streamState == 2 && hasData()) {
            readStreamHeader();
        } else if (streamState == 0) {
            readStreamHeader();
        }
    }

    /** True while data is left: in the current stream, or a stream that follows. */
    public boolean hasData() throws ProtocolException {
        if (streamState == 1) {
            return true;
        }
        return peekByte() >= 0;
    }

    @Override
    public int read() throws ProtocolException {
        byte[] one = new byte[1];
        return (read(one, 0, 1) == 1) ? (one[0] & 0xff) : -1;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws ProtocolException {
        if (off < 0 || len < 0 || off + len > buf.length) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        if (streamState == 0) {
            readStreamHeader();
        }
        int n = 0;
        while (n < len) {
            if (repeatLeft > 0) {
                buf[off + n++] = (byte) lastByte;
                updateCrc(lastByte);
                repeatLeft--;
                continue;
            }
            if (blockDone || position >= blockLength) {
                if (!blockDone) {
                    endBlock();
                }
                if (!nextBlock()) {
                    break;
                }
                continue;
            }
            int b = nextByte();
            if (sameCount == 4) {
                // After four equal bytes the next one is a repeat count.
                repeatLeft = b;
                sameCount = 0;
                continue;
            }
            if (b == lastByte) {
                sameCount++;
            } else {
                sameCount = 1;
                lastByte = b;
            }
            buf[off + n++] = (byte) b;
            updateCrc(b);
        }
        return (n == 0) ? -1 : n;
    }

    @Override
    public void close() throws ProtocolException {
        try {
            if (closeOnEnd && in != null) {
                in.close();
            }
        } catch (IOException ex) {
            throw new ProtocolException(115, "An I/O exception has occurred: " + ProtocolException.describe(ex));
        }
        in = null;
    }

    private int nextByte() {
        nextIndex = tt[nextIndex];
        int b = nextIndex & 0xff;
        nextIndex >>>= 8;
        position++;
        return b;
    }

    private void updateCrc(int b) {
        blockCrc = (blockCrc << 8) ^ CRC_TABLE[((blockCrc >>> 24) ^ b) & 0xff];
    }

    private void endBlock() throws ProtocolException {
        blockCrc = ~blockCrc;
        if (blockCrc != storedBlockCrc) {
            throw new ProtocolException(127, "The CRC checksum of the bzip2 block is incorrect.");
        }
        combinedCrc = ((combinedCrc << 1) | (combinedCrc >>> 31)) ^ blockCrc;
        blockDone = true;
    }

    // Reads the next block; false at the end of the stream (or of the input).
    private boolean nextBlock() throws ProtocolException {
        while (true) {
            if (streamState != 1) {
                return false;
            }
            long magic = ((long) readBits(24) << 24) | readBits(24);
            int crc = readBits(32);
            if (magic == 0x177245385090L) {
                if (crc != combinedCrc) {
                    throw new ProtocolException(127, "The CRC checksum of the bzip2 stream is incorrect.");
                }
                streamState = 2;
                // A stream ends on a byte boundary; the next may follow at once.
                bitCount = 0;
                if (mergeStreams && peekByte() >= 0) {
                    readStreamHeader();
                    continue;
                }
                return false;
            }
            if (magic != 0x314159265359L) {
                throw new ProtocolException(104, "Bad bzip2 block header.");
            }
            storedBlockCrc = crc;
            decodeBlock();
            return true;
        }
    }

    private void readStreamHeader() throws ProtocolException {
        bitCount = 0;
        int b = readByte();
        if (b < 0 && streamState != 0) {
            streamState = 2;
            return;
        }
        if (b != 'B' || readByte() != 'Z' || readByte() != 'h') {
            throw new ProtocolException(104, "Not bzip2 data.");
        }
        int level = readByte();
        if (level < '1' || level > '9') {
            throw new ProtocolException(104, "Bad bzip2 block size.");
        }
        blockSize100k = level - '0';
        combinedCrc = 0;
        streamState = 1;
        blockDone = true;
        repeatLeft = 0;
    }

    private void decodeBlock() throws ProtocolException {
        if (readBits(1) != 0) {
            // Randomised blocks were written only by bzip2 versions before 0.9.5.
            throw new ProtocolException(104, "Randomised bzip2 blocks are not supported.");
        }
        int origPtr = readBits(24);

        // The symbols in use: 16 ranges of 16.
        byte[] seqToUnseq = new byte[256];
        int inUse = 0;
        int ranges = readBits(16);
        for (int i = 0; i < 16; i++) {
            if ((ranges & (0x8000 >>> i)) != 0) {
                int bits = readBits(16);
                for (int j = 0; j < 16; j++) {
                    if ((bits & (0x8000 >>> j)) != 0) {
                        seqToUnseq[inUse++] = (byte) (i * 16 + j);
                    }
                }
            }
        }
        if (inUse == 0) {
            throw new ProtocolException(104, "Bad bzip2 block.");
        }
        int alphaSize = inUse + 2;

        int groups = readBits(3);
        int selectorCount = readBits(15);
        if (groups < 2 || groups > MAX_GROUPS || selectorCount < 1) {
            throw new ProtocolException(104, "Bad bzip2 block.");
        }
        // Selectors: move-to-front indexes, each a run of 1 bits ended by a 0.
        byte[] mtfGroups = new byte[MAX_GROUPS];
        for (int i = 0; i < groups; i++) {
            mtfGroups[i] = (byte) i;
        }
        byte[] selectors = new byte[selectorCount];
        for (int i = 0; i < selectorCount; i++) {
            int j = 0;
            while (readBits(1) == 1) {
                j++;
                if (j >= groups) {
                    throw new ProtocolException(104, "Bad bzip2 selector.");
                }
            }
            byte v = mtfGroups[j];
            System.arraycopy(mtfGroups, 0, mtfGroups, 1, j);
            mtfGroups[0] = v;
            selectors[i] = v;
        }

        // Code lengths of each table, as deltas.
        int[][] limit = new int[groups][];
        int[][] base = new int[groups][];
        int[][] perm = new int[groups][];
        int[] minLen = new int[groups];
        for (int t = 0; t < groups; t++) {
            byte[] lengths = new byte[alphaSize];
            int curr = readBits(5);
            for (int i = 0; i < alphaSize; i++) {
                while (true) {
                    if (curr < 1 || curr > MAX_CODE_LENGTH) {
                        throw new ProtocolException(104, "Bad bzip2 code length.");
                    }
                    if (readBits(1) == 0) {
                        break;
                    }
                    curr += (readBits(1) == 0) ? 1 : -1;
                }
                lengths[i] = (byte) curr;
            }
            limit[t] = new int[MAX_CODE_LENGTH + 2];
            base[t] = new int[MAX_CODE_LENGTH + 2];
            perm[t] = new int[alphaSize];
            minLen[t] = makeTable(lengths, alphaSize, limit[t], base[t], perm[t]);
        }

        // Huffman decoding with inverse move-to-front and the RUNA/RUNB zero runs.
        int maxBlock = blockSize100k * 100000;
        tt = new int[maxBlock];
        int[] counts = new int[256];
        byte[] mtf = new byte[256];
        for (int i = 0; i < 256; i++) {
            mtf[i] = (byte) i;
        }
        int count = 0;
        int groupIndex = -1;
        int groupLeft = 0;
        int runLength = 0;
        int runWeight = 1;
        int eob = inUse + 1;
        while (true) {
            if (groupLeft == 0) {
                groupIndex++;
                if (groupIndex >= selectorCount) {
                    throw new ProtocolException(104, "Bad bzip2 block.");
                }
                groupLeft = GROUP_SIZE;
            }
            groupLeft--;
            int t = selectors[groupIndex];
            int sym = decodeSymbol(limit[t], base[t], perm[t], minLen[t]);
            if (sym <= 1) {
                runLength += (sym + 1) * runWeight;
                runWeight <<= 1;
                if (runLength > maxBlock) {
                    throw new ProtocolException(104, "Bad bzip2 run.");
                }
                continue;
            }
            if (runLength > 0) {
                if (count + runLength > maxBlock) {
                    throw new ProtocolException(104, "Bad bzip2 run.");
                }
                int b = seqToUnseq[mtf[0] & 0xff] & 0xff;
                counts[b] += runLength;
                while (runLength-- > 0) {
                    tt[count++] = b;
                }
                runLength = 0;
                runWeight = 1;
            }
            if (sym == eob) {
                break;
            }
            if (count >= maxBlock) {
                throw new ProtocolException(104, "Bad bzip2 block.");
            }
            int idx = sym - 1;
            byte v = mtf[idx];
            System.arraycopy(mtf, 0, mtf, 1, idx);
            mtf[0] = v;
            int b = seqToUnseq[v & 0xff] & 0xff;
            counts[b]++;
            tt[count++] = b;
        }
        if (origPtr < 0 || origPtr >= count) {
            throw new ProtocolException(104, "Bad bzip2 block.");
        }

        // Inverse Burrows-Wheeler transform: each entry keeps its byte in the low 8 bits and the
        // index of the next entry above them.
        int[] start = new int[256];
        for (int i = 0, sum = 0; i < 256; i++) {
            start[i] = sum;
            sum += counts[i];
        }
        for (int i = 0; i < count; i++) {
            int b = tt[i] & 0xff;
            tt[start[b]++] |= i << 8;
        }
        nextIndex = tt[origPtr] >>> 8;
        blockLength = count;
        position = 0;
        blockCrc = 0xFFFFFFFF;
        lastByte = -1;
        sameCount = 0;
        repeatLeft = 0;
        blockDone = false;
    }

    // Canonical Huffman tables by code length; returns the shortest length.
    private static int makeTable(byte[] lengths, int alphaSize, int[] limit, int[] base, int[] perm) {
        int min = MAX_CODE_LENGTH;
        int max = 0;
        for (int i = 0; i < alphaSize; i++) {
            min = Math.min(min, lengths[i]);
            max = Math.max(max, lengths[i]);
        }
        int p = 0;
        for (int len = min; len <= max; len++) {
            for (int s = 0; s < alphaSize; s++) {
                if (lengths[s] == len) {
                    perm[p++] = s;
                }
            }
        }
        // code: first code of each length, with base the index in perm of its first symbol.
        int code = 0;
        int index = 0;
        for (int len = 1; len <= MAX_CODE_LENGTH; len++) {
            int n = 0;
            for (int s = 0; s < alphaSize; s++) {
                if (lengths[s] == len) {
                    n++;
                }
            }
            base[len] = index - code;
            code += n;
            index += n;
            limit[len] = code - 1;
            code <<= 1;
        }
        return min;
    }

    private int decodeSymbol(int[] limit, int[] base, int[] perm, int minLen) throws ProtocolException {
        int len = minLen;
        int code = readBits(len);
        while (len <= MAX_CODE_LENGTH) {
            if (code <= limit[len]) {
                int i = code + base[len];
                if (i < 0 || i >= perm.length) {
                    break;
                }
                return perm[i];
            }
            code = (code << 1) | readBits(1);
            len++;
        }
        throw new ProtocolException(104, "Bad bzip2 Huffman code.");
    }

    private int readBits(int n) throws ProtocolException {
        int value = 0;
        while (n > 0) {
            if (bitCount == 0) {
                int b = readByte();
                if (b < 0) {
                    throw new ProtocolException(104, "Unexpected end of bzip2 data.");
                }
                bitBuffer = b;
                bitCount = 8;
            }
            int take = Math.min(n, bitCount);
            int bits = (bitBuffer >>> (bitCount - take)) & ((1 << take) - 1);
            value = (value << take) | bits;
            bitCount -= take;
            n -= take;
        }
        return value;
    }

    private int peekByte() throws ProtocolException {
        if (peeked == -2) {
            peeked = readRaw();
        }
        return peeked;
    }

    private int readByte() throws ProtocolException {
        if (peeked != -2) {
            int b = peeked;
            peeked = -2;
            return b;
        }
        return readRaw();
    }

    private int readRaw() throws ProtocolException {
        if (in == null) {
            return -1;
        }
        try {
            int b = in.read();
            if (b >= 0) {
                consumed++;
            }
            return b;
        } catch (IOException ex) {
            throw new ProtocolException(115, "An I/O exception has occurred: " + ProtocolException.describe(ex));
        }
    }
}
