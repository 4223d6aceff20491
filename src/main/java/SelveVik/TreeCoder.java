package SelveVik;

import java.util.Arrays;

/**
 * The model of PPMd variant I, revision 1, as zip compression method 98 uses it (PKWARE APPNOTE
 * 5.10), with the range decoder that reads its symbols. Contexts and states lie on a heap of the
 * configured megabytes that LzHuffmanCoder divides into 12-byte units: a context (BlockCursor) is
 * NumStats, Flags, SummFreq, Stats, Suffix; a state (BufferCursor) is Symbol, Freq, Successor in
 * 6 bytes, and a context with one state keeps it in place of SummFreq and Stats. When the heap is
 * full the model restarts, cuts off its deeper contexts or freezes, as the stream header says.
 */
class TreeCoder {

    static final int MAX_FREQ = 124;
    static final int BIN_SCALE = 1 << 14;
    static final int PERIOD_BITS = 7;
    // restoration methods of the stream header
    static final int RESTART = 0;
    static final int CUT_OFF = 1;
    static final int FREEZE = 2;

    /** Escape estimate for a new context, by the binary escape probability (ExpEscape). */
    static final int[] probTable = {25, 14, 9, 7, 5, 5, 4, 4, 4, 3, 3, 3, 2, 2, 2, 2};
    private static final int[] INIT_BIN_ESC = {0x3CDD, 0x1F3F, 0x59BF, 0x48F3, 0x64A1, 0x5ABC, 0x6632, 0x6051};

    private static final long TOP = 1L << 24;
    private static final long BOT = 1L << 15;
    private static final long MASK32 = 0xFFFFFFFFL;
    // input bytes kept ahead of the decoder while more may come: one symbol reads at most four
    // bytes for each of its up to 17 coded steps
    private static final int RESERVE = 256;

    /** Secondary escape estimation (SEE): the mean escape count seen in alike contexts. */
    static class RangeStats {
        int low;
        int shift;
        int count;

        void init(int value) {
            shift = PERIOD_BITS - 4;
            low = value << shift;
            count = 7;
        }

        /** The escape count to code with; takes it out of the sum. */
        int total() {
            int mean = low >>> shift;
            low -= mean;
            return mean + (mean == 0 ? 1 : 0);
        }

        /** After a symbol was found: the period grows, doubling the sum, until PERIOD_BITS. */
        void normalize() {
            if (shift < PERIOD_BITS && --count == 0) {
                low = (low + low) & 0xffff;
                count = 3 << shift++;
            }
        }
    }

    /** The part of the range that the decoded symbol or escape takes, out of count. */
    static class Subrange {
        int low;
        int bound;
        int count;
    }

    BufferCursor cursor;            // the state found last
    int mode;                       // orders fallen since the longest context
    int level;                      // restoration method
    int limit;                      // maximum order
    int context;                    // run length of successful predictions
    int nextContext;                // its starting value
    short bitFlag;                  // 1 when the last symbol was predicted well
    int probability;                // escape estimate for the next new context
    int[] marks = new int[256];     // symbols masked during this symbol's escapes
    int generation = 1;             // mark value of the current symbol
    int matchCount;                 // number of masked symbols, less one
    int[] lengthTable = new int[256];
    int[] bucketTable = new int[260];
    int[][] counters = new int[25][64];
    RangeStats[][] rangeTable = new RangeStats[24][32];
    RangeStats escapeStats = new RangeStats();
    Subrange stats = new Subrange();
    LzHuffmanCoder allocator;

    private LzInputSource text;
    private OffsetBuffer memory;
    private int memoryMB;
    private BlockCursor minContext;
    private BlockCursor maxContext;

    private long low;
    private long range;
    private long code;
    private boolean started;
    // bytes read past the end of the input
    private int overrun;

    private byte[] queue = new byte[8192];
    private int head;
    private int tail;
    private long received;
    private long expected = -1;
    private int reserve = RESERVE;

    public TreeCoder(int maxOrder, int maxMB, int method) {
        this.limit = maxOrder;
        this.memoryMB = maxMB;
        this.level = method;
        this.text = new LzInputSource();
        this.allocator = new LzHuffmanCoder(text);

        // units of the 38 block sizes: 1 to 4, 6 to 12, 15 to 24, then 28 to 128 by 4
        for (int i = 0, k = 0; i < 38; i++) {
            int step = i >= 12 ? 4 : (i >>> 2) + 1;
            do {
                allocator.lengthIndex[k++] = (short) i;
            } while (--step != 0);
            allocator.codeLengths[i] = (short) k;
        }
        lengthTable[1] = 2;
        Arrays.fill(lengthTable, 2, 11, 4);
        Arrays.fill(lengthTable, 11, 256, 6);
        for (int i = 0; i < 5; i++) {
            bucketTable[i] = i;
        }
        for (int i = 5, m = 5, k = 1; i < 260; i++) {
            bucketTable[i] = m;
            if (--k == 0) {
                k = ++m - 4;
            }
        }
        for (RangeStats[] row : rangeTable) {
            for (int k = 0; k < row.length; k++) {
                row[k] = new RangeStats();
            }
        }
        escapeStats.shift = PERIOD_BITS;
        escapeStats.count = 64;
    }

    /**
     * Allocates the heap and starts the model. length is the number of range-coded bytes to come,
     * or 0 or less when unknown.
     */
    public boolean allocate(long length) {
        try {
            if (!allocator.allocate(memoryMB)) {
                return false;
            }
        } catch (OutOfMemoryError e) {
            return false;
        }
        memory = allocator.window;
        expected = length;
        restartModel();
        return true;
    }

    /**
     * Resumes decoding that waited for input, keeping reserve input bytes ahead of the decoder: 0
     * once the input has ended, so that what is left is decoded to its end.
     */
    public void restart(int reserve) {
        this.reserve = reserve;
    }

    /**
     * Decodes symbols from the input into the window. Returns 0 when more input is needed, 1 at
     * the end of the stream and 2 when the window is full.
     */
    public int decode(BitReader input, InflateWindow window) {
        takeInput(input);
        boolean complete = reserve == 0 || (expected > 0 && received >= expected);
        if (!started) {
            if (!complete && tail - head < reserve) {
                return 0;
            }
            low = 0;
            range = MASK32;
            code = 0;
            for (int i = 0; i < 4; i++) {
                code = (code << 8) | nextByte();
            }
            started = true;
        }
        while (true) {
            if (window.getFreeSpace() == 0) {
                return 2;
            }
            if (!complete && tail - head < reserve) {
                return 0;
            }
            int symbol = decodeChar();
            // An escape out of the order -1 context marks the end; a stream without it ends where
            // the decoder runs past its last bytes.
            if (symbol < 0 || overrun > 4) {
                return 1;
            }
            window.putByte(symbol);
        }
    }

    private void takeInput(BitReader input) {
        int n = input.getAvailableBytes();
        if (n == 0) {
            return;
        }
        if (tail + n > queue.length) {
            System.arraycopy(queue, head, queue, 0, tail - head);
            tail -= head;
            head = 0;
            if (tail + n > queue.length) {
                queue = Arrays.copyOf(queue, Math.max(2 * queue.length, tail + n));
            }
        }
        n = input.readBytes(queue, tail, n);
        tail += n;
        received += n;
    }

    private int nextByte() {
        if (head < tail) {
            return queue[head++] & 0xff;
        }
        overrun++;
        return 0;
    }

    // range decoder -------------------------------------------------------------------------

    /** The count out of 2^bits that the code points at. */
    int rangeOf(short bits) {
        range >>>= bits;
        return (int) Math.min(code / range, Integer.MAX_VALUE);
    }

    /** The count out of stats.count that the code points at. */
    int currentRange() {
        range /= stats.count;
        return (int) Math.min(code / range, Integer.MAX_VALUE);
    }

    /** Takes the decoded part, stats.low to stats.bound, out of the range. */
    private void removeSubrange() {
        long start = stats.low * range;
        low = (low + start) & MASK32;
        code = (code - start) & MASK32;
        range = (range * (stats.bound - stats.low)) & MASK32;
        while (true) {
            if ((low ^ ((low + range) & MASK32)) >= TOP) {
                if (range >= BOT) {
                    break;
                }
                range = -low & (BOT - 1);
            }
            code = ((code << 8) | nextByte()) & MASK32;
            range = (range << 8) & MASK32;
            low = (low << 8) & MASK32;
        }
    }

    // model ---------------------------------------------------------------------------------

    /** Decodes one symbol and updates the model; -1 at the end of the stream. */
    private int decodeChar() {
        if (minContext.getKey() != 0) {
            minContext.decodeDistance();
        } else {
            minContext.decodeSymbol();
        }
        removeSubrange();
        while (cursor == null) {
            do {
                mode++;
                minContext = minContext.getNext();
                if (minContext == null) {
                    return -1;
                }
            } while (minContext.getKey() == matchCount);
            minContext.copyMatchRun();
            removeSubrange();
        }
        int symbol = cursor.getCellValue();
        CharCursor successor = cursor.getPage();
        if (mode == 0 && isUnit(successor)) {
            minContext = maxContext = openBlock(this, successor);
        } else {
            updateModel();
            minContext = maxContext;
            if (generation == 0) {
                generation = 1;
                Arrays.fill(marks, 0);
            }
        }
        return symbol;
    }

    private void restartModel() {
        allocator.initialize();
        mode = limit;
        nextContext = -(limit < 12 ? limit : 12) - 1;
        context = nextContext;
        bitFlag = 0;

        int root = allocator.peekHead().position;
        int states = allocator.getBlock(128).position;
        setNumStats(root, 255);
        setFlags(root, 0);
        setSummFreq(root, 257);
        setStats(root, states);
        setSuffix(root, 0);
        for (int i = 0; i < 256; i++) {
            int s = states + 6 * i;
            setSymbol(s, i);
            setFreq(s, 1);
            setSuccessor(s, 0);
        }
        minContext = maxContext = context(root);
        cursor = new BufferCursor(memory, states);

        // each row starts from the largest count that maps to it
        for (int i = 0, m = 0; m < 25; m++) {
            while (bucketTable[i] == m) {
                i++;
            }
            for (int k = 0; k < 8; k++) {
                int value = BIN_SCALE - INIT_BIN_ESC[k] / (i + 1);
                for (int r = 0; r < 64; r += 8) {
                    counters[m][k + r] = value;
                }
            }
        }
        for (int i = 0, m = 0; m < 24; m++) {
            while (bucketTable[i + 3] == m + 3) {
                i++;
            }
            for (int k = 0; k < 32; k++) {
                rangeTable[m][k].init(2 * i + 5);
            }
        }
    }

    /** Adds the found symbol to the contexts from the longest down to the one it was found in. */
    private void updateModel() {
        int fs = cursor.address;
        int fSymbol = symbol(fs);
        int fFreq = freq(fs);
        int fSuccessor = successor(fs);
        int min = minContext.offset;
        int s = 0;

        if (fFreq < MAX_FREQ / 4 && suffix(min) != 0) {
            int c = suffix(min);
            if (numStats(c) == 0) {
                s = c + 2;
                if (freq(s) < 32) {
                    setFreq(s, freq(s) + 1);
                }
            } else {
                s = stats(c);
                if (symbol(s) != fSymbol) {
                    do {
                        s += 6;
                    } while (symbol(s) != fSymbol);
                    if (freq(s) >= freq(s - 6)) {
                        swapStates(s, s - 6);
                        s -= 6;
                    }
                }
                if (freq(s) < MAX_FREQ - 9) {
                    setFreq(s, freq(s) + 2);
                    setSummFreq(c, summFreq(c) + 2);
                }
            }
        }

        int c = maxContext.offset;
        if (mode == 0 && fSuccessor != 0) {
            int created = createSuccessors(true, s, min);
            if (created == 0) {
                setSuccessor(fs, 0);
                restoreModel(c, fSuccessor);
            } else {
                setSuccessor(fs, created);
                maxContext = context(created);
            }
            return;
        }

        CharCursor t = text.cursor;
        memory.writeChar(t.position, (char) fSymbol);
        t.advance(1);
        int successor = t.position;
        if (t.position >= allocator.tail.position) {
            restoreModel(c, fSuccessor);
            return;
        }

        if (fSuccessor == 0) {
            int reduced = reduceOrder(s, min);
            if (reduced == 0) {
                restoreModel(c, 0);
                return;
            }
            fSuccessor = reduced;
        } else if (fSuccessor < allocator.tail.position) {
            int created = createSuccessors(false, s, min);
            if (created == 0) {
                restoreModel(c, 0);
                return;
            }
            fSuccessor = created;
        }

        if (--mode == 0) {
            successor = fSuccessor;
            if (maxContext.offset != minContext.offset) {
                t.advance(-1);
            }
        } else if (level > FREEZE) {
            successor = fSuccessor;
            t.setPosition(allocator.startBlock.position);
            mode = 0;
        }

        int ns = numStats(min);
        int s0 = summFreq(min) - ns - fFreq;
        int flag = fSymbol >= 0x40 ? 0x08 : 0;
        for (; c != min; c = suffix(c)) {
            int ns1 = numStats(c);
            if (ns1 != 0) {
                // an even number of states fills its units: make room for one more
                if ((ns1 & 1) != 0) {
                    CharCursor moved = allocator.shiftNext(new CharCursor(memory, stats(c)), (ns1 + 1) >>> 1);
                    if (moved == null) {
                        restoreModel(c, fSuccessor);
                        return;
                    }
                    setStats(c, moved.position);
                }
                setSummFreq(c, summFreq(c) + (3 * ns1 + 1 < ns ? 1 : 0));
            } else {
                CharCursor block = allocator.getBlock(1);
                if (block == null) {
                    restoreModel(c, fSuccessor);
                    return;
                }
                int s2 = block.position;
                copyState(s2, c + 2);
                setStats(c, s2);
                setFreq(s2, freq(s2) < MAX_FREQ / 4 - 1 ? freq(s2) << 1 : MAX_FREQ - 4);
                setSummFreq(c, freq(s2) + probability + (ns > 2 ? 1 : 0));
            }
            int cf = 2 * fFreq * (summFreq(c) + 6);
            int sf = s0 + summFreq(c);
            if (cf < 6 * sf) {
                cf = 1 + (cf > sf ? 1 : 0) + (cf >= 4 * sf ? 1 : 0);
                setSummFreq(c, summFreq(c) + 4);
            } else {
                cf = 4 + (cf > 9 * sf ? 1 : 0) + (cf > 12 * sf ? 1 : 0) + (cf > 15 * sf ? 1 : 0);
                setSummFreq(c, summFreq(c) + cf);
            }
            int s2 = stats(c) + 6 * (ns1 + 1);
            setSuccessor(s2, successor);
            setSymbol(s2, fSymbol);
            setFreq(s2, cf);
            setFlags(c, flags(c) | flag);
            setNumStats(c, ns1 + 1);
        }
        maxContext = minContext = context(fSuccessor);
    }

    /**
     * Creates the contexts that continue the found state's text position, from context c down
     * its suffixes; s1 is the found state in c's suffix when already known. Returns 0 when the
     * heap is full.
     */
    private int createSuccessors(boolean skip, int s1, int c) {
        int fs = cursor.address;
        int fSymbol = symbol(fs);
        int upBranch = successor(fs);
        int[] ps = new int[limit + 2];
        int numPs = 0;
        if (!skip) {
            ps[numPs++] = fs;
        }
        while (suffix(c) != 0) {
            c = suffix(c);
            int s;
            if (s1 != 0) {
                s = s1;
                s1 = 0;
            } else if (numStats(c) != 0) {
                for (s = stats(c); symbol(s) != fSymbol; s += 6) {
                }
                if (freq(s) < MAX_FREQ - 9) {
                    setFreq(s, freq(s) + 1);
                    setSummFreq(c, summFreq(c) + 1);
                }
            } else {
                s = c + 2;
                setFreq(s, freq(s) + (numStats(suffix(c)) == 0 && freq(s) < 24 ? 1 : 0));
            }
            int successor = successor(s);
            if (successor != upBranch) {
                c = successor;
                if (numPs == 0) {
                    return c;
                }
                break;
            }
            ps[numPs++] = s;
        }

        int upSymbol = memory.readChar(upBranch);
        int flags = (fSymbol >= 0x40 ? 0x10 : 0) + (upSymbol >= 0x40 ? 0x08 : 0);
        int upFreq;
        if (numStats(c) == 0) {
            upFreq = freq(c + 2);
        } else {
            int s;
            for (s = stats(c); symbol(s) != upSymbol; s += 6) {
            }
            int cf = freq(s) - 1;
            int s0 = summFreq(c) - numStats(c) - cf;
            upFreq = 1 + (2 * cf <= s0 ? (5 * cf > s0 ? 1 : 0) : (cf + 2 * s0 - 3) / s0);
        }

        do {
            CharCursor block = allocator.peekHead();
            if (block == null) {
                return 0;
            }
            int c1 = block.position;
            setNumStats(c1, 0);
            setFlags(c1, flags);
            setSymbol(c1 + 2, upSymbol);
            setFreq(c1 + 2, upFreq);
            setSuccessor(c1 + 2, upBranch + 1);
            setSuffix(c1, c);
            setSuccessor(ps[--numPs], c1);
            c = c1;
        } while (numPs != 0);
        return c;
    }

    /**
     * For a found state without successor: points the states of the found symbol down the
     * suffixes at the text, as far as one with a successor. Returns that successor context, or 0.
     */
    private int reduceOrder(int s1, int c) {
        int fs = cursor.address;
        int fSymbol = symbol(fs);
        int c1 = c;
        int upBranch = text.cursor.position;
        int[] ps = new int[limit + 2];
        int numPs = 0;
        ps[numPs++] = fs;
        setSuccessor(fs, upBranch);
        mode++;

        int s;
        while (true) {
            if (s1 != 0) {
                c = suffix(c);
                s = s1;
                s1 = 0;
            } else {
                if (suffix(c) == 0) {
                    if (level > FREEZE) {
                        do {
                            setSuccessor(ps[--numPs], c);
                        } while (numPs != 0);
                        text.cursor.setPosition(allocator.startBlock.position + 1);
                        mode = 1;
                    }
                    return c;
                }
                c = suffix(c);
                if (numStats(c) != 0) {
                    for (s = stats(c); symbol(s) != fSymbol; s += 6) {
                    }
                    if (freq(s) < MAX_FREQ - 9) {
                        setFreq(s, freq(s) + 2);
                        setSummFreq(c, summFreq(c) + 2);
                    }
                } else {
                    s = c + 2;
                    setFreq(s, freq(s) + (freq(s) < 32 ? 1 : 0));
                }
            }
            if (successor(s) != 0) {
                break;
            }
            if (numPs < ps.length) {
                ps[numPs++] = s;
            }
            setSuccessor(s, upBranch);
            mode++;
        }

        if (level > FREEZE) {
            c = successor(s);
            do {
                setSuccessor(ps[--numPs], c);
            } while (numPs != 0);
            text.cursor.setPosition(allocator.startBlock.position + 1);
            mode = 1;
            return c;
        } else if (successor(s) <= upBranch) {
            BufferCursor found = cursor;
            cursor = new BufferCursor(memory, s);
            setSuccessor(s, createSuccessors(false, 0, c));
            cursor = found;
        }
        if (mode == 1 && c1 == maxContext.offset) {
            setSuccessor(fs, successor(s));
            text.cursor.advance(-1);
        }
        return successor(s);
    }

    /**
     * The heap is full: takes the new symbol back out of the contexts from the longest down to c1,
     * then restarts, cuts off or freezes the model.
     */
    private void restoreModel(int c1, int fSuccessor) {
        text.cursor.setPosition(allocator.startBlock.position);
        int c;
        for (c = maxContext.offset; c != c1; c = suffix(c)) {
            int n = numStats(c) - 1;
            setNumStats(c, n);
            if (n == 0) {
                int s = stats(c);
                setFlags(c, (flags(c) & 0x10) + (symbol(s) >= 0x40 ? 0x08 : 0));
                copyState(c + 2, s);
                allocator.release(new CharCursor(memory, s));
                setFreq(c + 2, (freq(c + 2) + 11) >>> 3);
            } else {
                context(c).rebuildSubtree((n + 3) >>> 1, false);
            }
        }
        for (; c != minContext.offset; c = suffix(c)) {
            if (numStats(c) == 0) {
                setFreq(c + 2, freq(c + 2) - (freq(c + 2) >>> 1));
            } else {
                setSummFreq(c, summFreq(c) + 4);
                if (summFreq(c) > 128 + 4 * numStats(c)) {
                    context(c).rebuildSubtree((numStats(c) + 2) >>> 1, true);
                }
            }
        }

        long size = (long) memoryMB << 20;
        if (level > FREEZE) {
            // frozen: the model keeps its contexts and only moves on
            maxContext = fSuccessor != 0 ? context(fSuccessor) : rootOf(maxContext);
            allocator.bitCount += (allocator.trees[1].getValue() & 1) == 0 ? 1 : 0;
        } else if (level == FREEZE) {
            maxContext = rootOf(maxContext);
            maxContext.updateLeftChain(0);
            level++;
            allocator.bitCount = 0;
            mode = limit;
        } else if (level == RESTART || allocator.getCost() < (size >>> 1)) {
            restartModel();
        } else {
            maxContext = rootOf(maxContext);
            do {
                maxContext.updateRightChain(0);
                allocator.readFreeList();
            } while (allocator.getCost() > 3 * (size >>> 2));
            allocator.bitCount = 0;
            mode = limit;
        }
    }

    private BlockCursor rootOf(BlockCursor c) {
        while (suffix(c.offset) != 0) {
            c = c.getNext();
        }
        return c;
    }

    // heap access ---------------------------------------------------------------------------

    /** True when page is a context, above the text area. */
    boolean isUnit(CharCursor page) {
        return page != null && page.position >= allocator.tail.position;
    }

    private BlockCursor context(int offset) {
        return new BlockCursor(this, memory, offset);
    }

    private int numStats(int c) {
        return memory.readChar(c);
    }

    private void setNumStats(int c, int n) {
        memory.writeChar(c, (char) n);
    }

    private int flags(int c) {
        return memory.readChar(c + 1);
    }

    private void setFlags(int c, int flags) {
        memory.writeChar(c + 1, (char) flags);
    }

    private int summFreq(int c) {
        return memory.readShort(c + 2);
    }

    private void setSummFreq(int c, int value) {
        memory.writeShort(c + 2, value);
    }

    private int stats(int c) {
        return (int) memory.readInt(c + 4);
    }

    private void setStats(int c, int s) {
        memory.writeInt(c + 4, s);
    }

    private int suffix(int c) {
        return (int) memory.readInt(c + 8);
    }

    private void setSuffix(int c, int suffix) {
        memory.writeInt(c + 8, suffix);
    }

    private int symbol(int s) {
        return memory.readChar(s);
    }

    private void setSymbol(int s, int symbol) {
        memory.writeChar(s, (char) symbol);
    }

    private int freq(int s) {
        return memory.readChar(s + 1);
    }

    private void setFreq(int s, int freq) {
        memory.writeChar(s + 1, (char) freq);
    }

    private int successor(int s) {
        return (int) memory.readInt(s + 2);
    }

    private void setSuccessor(int s, int successor) {
        memory.writeInt(s + 2, successor);
    }

    private void copyState(int to, int from) {
        for (int i = 0; i < 6; i++) {
            memory.writeChar(to + i, memory.readChar(from + i));
        }
    }

    private void swapStates(int a, int b) {
        for (int i = 0; i < 6; i++) {
            char x = memory.readChar(a + i);
            memory.writeChar(a + i, memory.readChar(b + i));
            memory.writeChar(b + i, x);
        }
    }

    // helpers of BlockCursor ----------------------------------------------------------------

    /** Swaps the cells i and j counted from cursor. */
    static void moveCells(BufferCursor cursor, int i, int j) {
        swapCells(cursor.memory, cursor.address + 6 * i, cursor.address + 6 * j);
    }

    /** True while start lies before cursor, i.e. cursor is not at the first cell. */
    static boolean isBefore(BufferCursor cursor, BufferCursor start) {
        return cursor.address > start.address;
    }

    /** Writes a saved cell into the cell at to. */
    static void storeEntry(MemoryPointer to, FileHeader cell) {
        to.putShort(cell.length);
        to.putNextShort(cell.flags);
        to.putBlockRef(cell.payload);
    }

    /** Copies the cell at from into the cell at to. */
    static void setHeaderLink(MemoryPointer to, BufferCursor from) {
        for (int i = 0; i < 6; i++) {
            from.memory.writeChar(to.address + i, from.memory.readChar(from.address + i));
        }
    }

    /** Swaps the cells a and b. */
    static void setCellLink(BufferCursor a, BufferCursor b) {
        swapCells(a.memory, a.address, b.address);
    }

    private static void swapCells(OffsetBuffer memory, int a, int b) {
        for (int i = 0; i < 6; i++) {
            char x = memory.readChar(a + i);
            memory.writeChar(a + i, memory.readChar(b + i));
            memory.writeChar(b + i, x);
        }
    }

    static BlockCursor openBlock(TreeCoder coder, CharCursor page) {
        return new BlockCursor(coder, page.buffer, page.position);
    }

    /** The context as a heap position, null for none. */
    static CharCursor blockView(BlockCursor block) {
        return block == null ? null : block.asBlockView();
    }
}
