package SelveVik;

/**
 * bzip2 compressor (the format ArchiveInputStream reads): input is gathered into blocks of
 * blockSize * 100000 bytes, and each full block is run-length coded, Burrows-Wheeler transformed,
 * move-to-front and Huffman coded and handed to the sink. Driven like the deflaters: setInput and
 * decodeInto, startHeader to end the stream, finishStream to end the current block early.
 */
class BufferedEncoder extends AbstractInflater {
    private static final int GROUP_SIZE = 50;
    private static final int MAX_CODE_LENGTH = 17;

    private ByteWriter sink;
    private final int blockSize100k;
    private final int blockLimit;

    // The block after the first run-length coding, and the run being gathered.
    private byte[] block;
    private int blockLength;
    private int runByte = -1;
    private int runLength;
    private int blockCrc = 0xFFFFFFFF;
    private int combinedCrc;
    private boolean headerWritten;

    // Output bits, most significant first.
    private byte[] out = new byte[8192];
    private int outLength;
    private long bitBuffer;
    private int bitCount;

    /** level: the block size in units of 100000 bytes, 1 to 9 (out of range values are clamped). */
    public BufferedEncoder(int level) {
        blockSize100k = Math.max(1, Math.min(9, level));
        // Room is kept for the longest run that may still be added to a full block.
        blockLimit = blockSize100k * 100000 - 19;
        block = new byte[blockSize100k * 100000];
        bits = new InputBuffer();
        reset();
    }

    /** Where the compressed bytes go. */
    public void setSink(ByteWriter sink) {
        this.sink = sink;
    }

    @Override
    public int decodeInto(byte[] buffer, int offset, int count) throws ProviderException {
        while (inputPos < inputLimit) {
            addByte(input[inputPos++] & 0xff);
            if (blockLength >= blockLimit) {
                endBlock();
            }
        }
        if (phase == 1) {
            // End of the stream: the last block, then the end marker and the stream CRC.
            endBlock();
            writeHeaderOnce();
            writeBits(24, 0x177245);
            writeBits(24, 0x385090);
            writeBits(32, combinedCrc);
            flushBits();
            emit();
            phase = 2;
        } else if (phase == 3) {
            endBlock();
            emit();
            phase = 0;
        }
        return 0;
    }

    private void writeHeaderOnce() {
        if (!headerWritten) {
            headerWritten = true;
            writeBits(8, 'B');
            writeBits(8, 'Z');
            writeBits(8, 'h');
            writeBits(8, '0' + blockSize100k);
        }
    }

    // First run-length coding: runs of 4 to 255 equal bytes become 4 bytes and a count.
    private void addByte(int b) {
        // the block CRC is the decoder's (big-endian CRC-32)
        blockCrc = (blockCrc << 8) ^ ArchiveInputStream.CRC_TABLE[((blockCrc >>> 24) ^ b) & 0xff];
        if (b == runByte && runLength < 255) {
            runLength++;
            return;
        }
        flushRun();
        runByte = b;
        runLength = 1;
    }

    private void flushRun() {
        if (runLength == 0) {
            return;
        }
        int n = Math.min(runLength, 4);
        for (int i = 0; i < n; i++) {
            block[blockLength++] = (byte) runByte;
        }
        if (runLength >= 4) {
            block[blockLength++] = (byte) (runLength - 4);
        }
        runLength = 0;
    }

    private void endBlock() {
        flushRun();
        runByte = -1;
        if (blockLength == 0) {
            return;
        }
        writeHeaderOnce();
        int crc = ~blockCrc;
        combinedCrc = ((combinedCrc << 1) | (combinedCrc >>> 31)) ^ crc;
        writeBits(24, 0x314159);
        writeBits(24, 0x265359);
        writeBits(32, crc);
        writeBits(1, 0);
        compressBlock();
        blockLength = 0;
        blockCrc = 0xFFFFFFFF;
        emit();
    }

    private void compressBlock() {
        int n = blockLength;
        int[] sa = sortRotations(block, n);
        int origPtr = 0;
        byte[] last = new byte[n];
        for (int i = 0; i < n; i++) {
            int p = sa[i];
            if (p == 0) {
                origPtr = i;
            }
            last[i] = block[(p == 0) ? n - 1 : p - 1];
        }
        writeBits(24, origPtr);

        // The symbols in use, as 16 ranges of 16.
        boolean[] inUse = new boolean[256];
        for (int i = 0; i < n; i++) {
            inUse[last[i] & 0xff] = true;
        }
        int ranges = 0;
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                if (inUse[i * 16 + j]) {
                    ranges |= 0x8000 >>> i;
                }
            }
        }
        writeBits(16, ranges);
        int[] unseqToSeq = new int[256];
        int nInUse = 0;
        for (int i = 0; i < 16; i++) {
            if ((ranges & (0x8000 >>> i)) != 0) {
                int bitsUsed = 0;
                for (int j = 0; j < 16; j++) {
                    if (inUse[i * 16 + j]) {
                        bitsUsed |= 0x8000 >>> j;
                    }
                }
                writeBits(16, bitsUsed);
            }
        }
        for (int i = 0; i < 256; i++) {
            if (inUse[i]) {
                unseqToSeq[i] = nInUse++;
            }
        }
        int alphaSize = nInUse + 2;
        int eob = nInUse + 1;

        // Move-to-front with zero runs as RUNA (0) / RUNB (1) in bijective base 2.
        int[] mtfOut = new int[n + 1];
        int mtfCount = 0;
        int[] freq = new int[alphaSize];
        byte[] order = new byte[nInUse];
        for (int i = 0; i < nInUse; i++) {
            order[i] = (byte) i;
        }
        int zeros = 0;
        for (int i = 0; i < n; i++) {
            int s = unseqToSeq[last[i] & 0xff];
            int j = 0;
            while ((order[j] & 0xff) != s) {
                j++;
            }
            if (j == 0) {
                zeros++;
                continue;
            }
            mtfCount = writeRun(zeros, mtfOut, mtfCount, freq);
            zeros = 0;
            System.arraycopy(order, 0, order, 1, j);
            order[0] = (byte) s;
            mtfOut[mtfCount++] = j + 1;
            freq[j + 1]++;
        }
        mtfCount = writeRun(zeros, mtfOut, mtfCount, freq);
        mtfOut[mtfCount++] = eob;
        freq[eob]++;

        // One table serves every group; the format asks for 2 to 6 tables.
        int groups = (mtfCount < 200) ? 2 : (mtfCount < 600) ? 3 : (mtfCount < 1200) ? 4 : (mtfCount < 2400) ? 5 : 6;
        int[] lengths = codeLengths(freq, alphaSize);
        int selectors = (mtfCount + GROUP_SIZE - 1) / GROUP_SIZE;
        writeBits(3, groups);
        writeBits(15, selectors);
        for (int i = 0; i < selectors; i++) {
            writeBits(1, 0);
        }
        for (int t = 0; t < groups; t++) {
            int curr = lengths[0];
            writeBits(5, curr);
            for (int i = 0; i < alphaSize; i++) {
                while (curr < lengths[i]) {
                    writeBits(2, 2);
                    curr++;
                }
                while (curr > lengths[i]) {
                    writeBits(2, 3);
                    curr--;
                }
                writeBits(1, 0);
            }
        }
        int[] codes = new int[alphaSize];
        int code = 0;
        for (int len = 1; len <= MAX_CODE_LENGTH; len++) {
            for (int i = 0; i < alphaSize; i++) {
                if (lengths[i] == len) {
                    codes[i] = code++;
                }
            }
            code <<= 1;
        }
        for (int i = 0; i < mtfCount; i++) {
            int s = mtfOut[i];
            writeBits(lengths[s], codes[s]);
        }
    }

    private static int writeRun(int zeros, int[] mtfOut, int count, int[] freq) {
        // A run of r zeros is r + 1 written in base 2 with digits RUNA = 1 and RUNB = 2.
        if (zeros == 0) {
            return count;
        }
        int r = zeros;
        while (r > 0) {
            int sym = ((r & 1) != 0) ? 0 : 1;
            mtfOut[count++] = sym;
            freq[sym]++;
            r = (r - 1) >> 1;
        }
        return count;
    }

    // Huffman code lengths no longer than MAX_CODE_LENGTH; unused symbols count as used once.
    private static int[] codeLengths(int[] freq, int alphaSize) {
        long[] weight = new long[alphaSize];
        for (int i = 0; i < alphaSize; i++) {
            weight[i] = Math.max(1, freq[i]);
        }
        while (true) {
            int[] lengths = huffmanLengths(weight);
            int max = 0;
            for (int l : lengths) {
                max = Math.max(max, l);
            }
            if (max <= MAX_CODE_LENGTH) {
                return lengths;
            }
            for (int i = 0; i < alphaSize; i++) {
                weight[i] = 1 + weight[i] / 2;
            }
        }
    }

    private static int[] huffmanLengths(long[] weight) {
        int n = weight.length;
        // Nodes 0..n-1 are leaves; parents are added after them.
        long[] w = new long[2 * n];
        int[] parent = new int[2 * n];
        System.arraycopy(weight, 0, w, 0, n);
        java.util.PriorityQueue<Integer> heap = new java.util.PriorityQueue<>(
            (a, b) -> (w[a] != w[b]) ? Long.compare(w[a], w[b]) : Integer.compare(a, b));
        for (int i = 0; i < n; i++) {
            heap.add(i);
        }
        int next = n;
        while (heap.size() > 1) {
            int a = heap.poll();
            int b = heap.poll();
            w[next] = w[a] + w[b];
            parent[a] = next;
            parent[b] = next;
            heap.add(next++);
        }
        int[] lengths = new int[n];
        int root = next - 1;
        for (int i = 0; i < n; i++) {
            int len = 0;
            for (int p = i; p != root; p = parent[p]) {
                len++;
            }
            lengths[i] = Math.max(1, len);
        }
        return lengths;
    }

    // Sorted order of the rotations of data[0, n), by prefix doubling with radix sorts.
    private static int[] sortRotations(byte[] data, int n) {
        int[] sa = new int[n];
        int[] rank = new int[n];
        int[] tmp = new int[n];
        int[] count = new int[Math.max(256, n) + 1];
        for (int i = 0; i < n; i++) {
            count[data[i] & 0xff]++;
        }
        for (int i = 1; i < 256; i++) {
            count[i] += count[i - 1];
        }
        for (int i = n - 1; i >= 0; i--) {
            sa[--count[data[i] & 0xff]] = i;
        }
        int classes = 1;
        rank[sa[0]] = 0;
        for (int i = 1; i < n; i++) {
            if (data[sa[i]] != data[sa[i - 1]]) {
                classes++;
            }
            rank[sa[i]] = classes - 1;
        }
        int[] second = new int[n];
        for (int k = 1; k < n && classes < n; k <<= 1) {
            // Ordered by the rank k places on, then stably by the own rank.
            for (int i = 0; i < n; i++) {
                int p = sa[i] - k;
                second[i] = (p < 0) ? p + n : p;
            }
            java.util.Arrays.fill(count, 0, classes + 1, 0);
            for (int i = 0; i < n; i++) {
                count[rank[second[i]]]++;
            }
            for (int i = 1; i < classes; i++) {
                count[i] += count[i - 1];
            }
            for (int i = n - 1; i >= 0; i--) {
                sa[--count[rank[second[i]]]] = second[i];
            }
            tmp[sa[0]] = 0;
            classes = 1;
            for (int i = 1; i < n; i++) {
                int a = sa[i];
                int b = sa[i - 1];
                int a2 = a + k;
                int b2 = b + k;
                if (a2 >= n) {
                    a2 -= n;
                }
                if (b2 >= n) {
                    b2 -= n;
                }
                if (rank[a] != rank[b] || rank[a2] != rank[b2]) {
                    classes++;
                }
                tmp[a] = classes - 1;
            }
            int[] swap = rank;
            rank = tmp;
            tmp = swap;
        }
        return sa;
    }

    private void writeBits(int n, int value) {
        bitBuffer = (bitBuffer << n) | (value & ((1L << n) - 1));
        bitCount += n;
        while (bitCount >= 8) {
            bitCount -= 8;
            putByte((int) (bitBuffer >>> bitCount));
        }
    }

    private void flushBits() {
        if (bitCount > 0) {
            putByte((int) (bitBuffer << (8 - bitCount)));
            bitCount = 0;
        }
    }

    private void putByte(int b) {
        if (outLength == out.length) {
            emit();
        }
        out[outLength++] = (byte) b;
    }

    // Hands the whole bytes written so far to the sink.
    private void emit() {
        if (outLength > 0 && sink != null) {
            sink.writeSlice(out, 0, outLength);
        }
        outLength = 0;
    }
}
