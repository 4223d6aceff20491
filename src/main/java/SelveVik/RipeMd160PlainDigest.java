/*
 * Computes a RIPEMD-160 digest, 160 bits long, from bytes fed in one or more pieces. update adds
 * to a byte counter split into a low and a high part and gathers input into a 64-byte buffer. Each
 * full buffer becomes sixteen little-endian words in processBlock, and compress folds them into
 * the five-word state. finish pads the tail, appends the message length in bits, runs the last one
 * or two compressions and writes the state out as 20 bytes. The static round helpers each perform
 * one step and return the new a and the rotated c, which compress stores back in a rotating
 * register order.
 */
package SelveVik;

/**
 * Uses the inherited count field as the digest size in bits and the inherited output field as the
 * result array. update and finish are the protected hooks this class fills in.
 */
public class RipeMd160PlainDigest extends DigestCodec {
    private int byteCountHigh = 0; // high 32-bits
    /**
     * Low part of the total input length in bytes. update keeps it at or below 4294967295 by
     * carrying into byteCountHigh, and finish reads only its low 32 bits.
     */
    private long byteCount = 0;

    /**
     * Stays below 64 between calls, because update processes the buffer as soon as it fills.
     */
    private int bufferOffset = 0; // counts how much is in the buffer
    private byte buffer[] = new byte[64]; // input buffer for a block of 64 bytes
    /**
     * Chaining value carried from block to block. compress reads all five words and replaces them
     * at the end of each block.
     */
    private int state[] = new int[5]; // Buffers: A-B-C-D-E

    /**
     * Sets the digest size to 160 bits, which finish divides by 8 to get a 20-byte output. It then
     * loads the starting state through reset.
     */
    public RipeMd160PlainDigest() {
        // count is not declared here, so it comes from DigestCodec.
        this.count = 160;
        reset();
    }

    /**
     * Returns an independent copy that can go on hashing separately. The new instance gets fresh
     * arrays, and the loops copy their contents element by element, so later updates to either
     * object never touch the other's buffer or state.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // The constructor already sets count, so only this class's own fields need copying.
        RipeMd160PlainDigest d = new RipeMd160PlainDigest();
        d.byteCountHigh = this.byteCountHigh;
        d.byteCount = this.byteCount;
        d.bufferOffset = this.bufferOffset;
        for (int i = 0; i < this.buffer.length; i++)
            d.buffer[i] = this.buffer[i];
        for (int i = 0; i < this.state.length; i++) {
            d.state[i] = this.state[i];
        }

        return d;
    }

    /**
     * Returns the counters and chaining state to their starting values so the same object can hash
     * a new message. Bytes left in the buffer need no clearing, because bufferOffset going back to
     * zero makes them dead.
     */
    @Override
    public void reset() {
        // Re-initializing values so we can reuse the same object.
        bufferOffset = 0;
        byteCountHigh = 0;
        byteCount = 0;
        // Fixed starting chaining values. Any change to them changes every digest.
        this.state[0] = 0x67452301;
        this.state[1] = 0xefcdab89;
        this.state[2] = 0x98badcfe;
        this.state[3] = 0x10325476;
        this.state[4] = 0xc3d2e1f0;
    }

    /**
     * Completes the digest from the bytes still buffered and returns a 20-byte array. It reads the
     * buffered bytes through byteCount & 0x3f, so it depends on byteCount modulo 64 matching
     * bufferOffset, which update keeps true.
     */
    @Override
    protected byte[] finish() {
        // A fresh zeroed array, so the bits OR-ed in below and every word not written stay zero,
        // as the padding requires.
        int[] x = new int[16];
        // x[] is a block of 16 32-bit words.
        // Fill x[] with the bits/bytes in the buffer.
        // Write 0x80 right after msg bytes to pad the last block of msg
        for (int i = 0; i < ((int) byteCount & 0x3f); i++) {
            // Packs byte i little-endian into word i/4 at bit 8*(i%4). For example, byte 6 lands
            // in bits 16 to 23 of x[1].
            x[(i >> 2)] |= (buffer[i] & 0xff) << 8 * (i & 3);
        }
        // Sets the 0x80 marker byte right after the last message byte, since shift 8*(n%4)+7 sets
        // the top bit of that byte. For example, with byteCount = 5 the marker goes into x[1] at
        // bit 15, which is byte 5 of the block.
        x[((int) byteCount >>> 2) & 0xf] |= 1 << 8 * ((int) byteCount & 3) + 7;
        // Words 14 and 15 hold the length, so the marker may sit at byte 55 at the latest. With 56
        // to 63 bytes buffered, the marker already overlaps x[14], so this block is compressed
        // without a length and a zeroed block carries the length instead.
        if (((int) byteCount & 0x3f) > 55) {
            // The bit length no longer fits in this block: process it and
            // put the length on a new 512-bit block.
            compress(x);
            // Re-initialize
            x = new int[16];
        }
        // Low word of the bit count, which is byteCount*8 truncated to 32 bits. For a 3-byte
        // message this is 24.
        x[14] = ((int) byteCount << 3); // number of bits in msg
        // High word of the bit count: the top three bits of the low byte counter, shifted out by
        // the multiply by 8, plus the high counter times 8. For messages under 512 MiB it is 0.
        x[15] = ((int) byteCount >>> 29) | (byteCountHigh << 3); // number of bits in msg
        // Compresses the final block, which carries the length words, leaving the finished
        // chaining value in state.
        compress(x);
        // Finished with 5 blocs of 32 bits -> 160 bits = 20 bytes
        output = new byte[count / 8];
        // Writes each state word little-endian, in order state[0] to state[4], which is the
        // inverse of bytesToWord.
        wordToBytes(state[0], output, 0);
        wordToBytes(state[1], output, 4);
        wordToBytes(state[2], output, 8);
        wordToBytes(state[3], output, 12);
        wordToBytes(state[4], output, 16);
        return output;

    }

    /**
     * Adds length bytes of data, starting at offset, to the running hash. It first updates the
     * byte counter, then processes as many full 64-byte blocks as the bytes allow and keeps the
     * remainder in buffer for a later call or for finish. A null array throws
     * NullParameterException before any state changes.
     */
    @Override
    protected void update(byte[] data, int offset, int length) {
        if (data == null) {
            throw new NullParameterException("data");
        } else if (byteCount + length > 4294967295L) {
            byteCountHigh++;
            // Keeps the overflow beyond 2^32. For example, byteCount = 4294967290 with length 10
            // gives byteCountHigh + 1 and byteCount = 4294967300 - 4294967296 = 4.
            this.byteCount = byteCount + length - 4294967295L - 1;
        } else {
            this.byteCount += length;
        }

        // Loops while the remaining input can fill the rest of the buffer. For example, with
        // bufferOffset 60 and length 10, it copies 4 bytes, processes the block, and leaves length
        // 6 at offset + 4. Then the loop ends, since 6 < 64.
        while (length >= (buffer.length - bufferOffset)) {
            // Fill the buffer byte by byte, when it is full process it
            // and reinitialize the buffer.
            System.arraycopy(data, offset, buffer, bufferOffset, buffer.length - bufferOffset);
            // fill buffer up
            processBlock();
            // reinitialize
            length -= (buffer.length - bufferOffset);
            // Must still use the old bufferOffset, so the step matches the amount just copied.
            // Resetting the offset before these two lines would skip or repeat input.
            offset += (buffer.length - bufferOffset);
            // After the first pass the buffer starts empty, so later passes copy whole 64-byte
            // blocks.
            bufferOffset = 0; // We have processed the whole buffer!
        }

        // Keeps the tail, always shorter than the free space, for the next update or for finish. A
        // zero length leaves the buffer untouched.
        if (length > 0) {
            System.arraycopy(data, offset, buffer, bufferOffset, length);
            bufferOffset += length;
        }
    }

    /**
     * Turns the full 64-byte buffer into sixteen little-endian words and runs one compression on
     * them. update calls it only when the buffer is full, so every word holds current input.
     */
    private void processBlock() {
        int x[] = new int[16];
        // i counts words from 0 to 15 while n moves by 4 bytes, so word i covers bytes 4i to 4i+3.
        for (int i = 0, n = 0; i < buffer.length / 4; i++, n += 4) {
            x[i] = RipeMd160PlainDigest.bytesToWord(buffer, n);
        }
        compress(x);
    }

    /**
     * Mixes one 16-word block into state through two independent lines of 80 steps each. Each line
     * runs five groups of 16 steps. The first line uses functions f1 to f5 in that order, and the
     * second line uses f5 down to f1, each with its own word order, shift amounts and constants.
     * Both lines start from the same chaining value, and their results are combined with the old
     * state at the end. x is only read.
     */
    private void compress(int[] x) {

        int A, B, C, D, E, Ap, Bp, Cp, Dp, Ep = 0;
        int T;

        // The unprimed variables carry the first line and the primed variables carry the second.
        // Both start from the current chaining value.
        A = Ap = state[0];
        B = Bp = state[1];
        C = Cp = state[2];
        D = Dp = state[3];
        E = Ep = state[4];

        // Holds each step's two-value result: index 0 is the new value of the first register
        // passed, and index 1 is the third register rotated left by 10.
        int[] _tempX = null;

        // Each step passes the registers rotated one place from the step before, (A,B,C,D,E), then
        // (E,A,B,C,D), and so on, and writes results back into the matching names. This replaces
        // shifting values between variables. Reordering any argument or write-back changes the
        // digest.
        _tempX = RipeMd160PlainDigest.round1(A, B, C, D, E, x[0], 11);
        A = _tempX[0];
        C = _tempX[1];
        _tempX = RipeMd160PlainDigest.round1(E, A, B, C, D, x[1], 14);
        E = _tempX[0];
        B = _tempX[1];
        _tempX = RipeMd160PlainDigest.round1(D, E, A, B, C, x[2], 15);
        D = _tempX[0];
        A = _tempX[1];
        _tempX = RipeMd160PlainDigest.round1(C, D, E, A, B, x[3], 12);
        C = _tempX[0];
        E = _tempX[1];
        _tempX = RipeMd160PlainDigest.round1(B, C, D, E, A, x[4], 5);
        B = _tempX[0];
        D = _tempX[1];
        _tempX = RipeMd160PlainDigest.round1(A, B, C, D, E, x[5], 8);
        A = _tempX[0];
        C = _tempX[1];
        _tempX = RipeMd160PlainDigest.round1(E, A, B, C, D, x[6], 7);
        E = _tempX[0];
        B = _tempX[1];
        _tempX = RipeMd160PlainDigest.round1(D, E, A, B, C, x[7], 9);
        D = _tempX[0];
        A = _tempX[1];
        _tempX = RipeMd160PlainDigest.round1(C, D, E, A, B, x[8], 11);
        C = _tempX[0];
        E = _tempX[1];
        _tempX = RipeMd160PlainDigest.round1(B, C, D, E, A, x[9], 13);
        B = _tempX[0];
        D = _tempX[1];
        _tempX = RipeMd160PlainDigest.round1(A, B, C, D, E, x[10], 14);
        A = _tempX[0];
        C = _tempX[1];
        _tempX = RipeMd160PlainDigest.round1(E, A, B, C, D, x[11], 15);
        E = _tempX[0];
        B = _tempX[1];
        _tempX = RipeMd160PlainDigest.round1(D, E, A, B, C, x[12], 6);
        D = _tempX[0];
        A = _tempX[1];
        _tempX = RipeMd160PlainDigest.round1(C, D, E, A, B, x[13], 7);
        C = _tempX[0];
        E = _tempX[1];
        _tempX = RipeMd160PlainDigest.round1(B, C, D, E, A, x[14], 9);
        B = _tempX[0];
        D = _tempX[1];
        _tempX = RipeMd160PlainDigest.round1(A, B, C, D, E, x[15], 8);
        A = _tempX[0];
        C = _tempX[1];

        // Second group of the first line, using f2 with its constant and a shuffled order of
        // message words.
        _tempX = RipeMd160PlainDigest.round2(E, A, B, C, D, x[7], 7);
        E = _tempX[0];
        B = _tempX[1];
        _tempX = RipeMd160PlainDigest.round2(D, E, A, B, C, x[4], 6);
        D = _tempX[0];
        A = _tempX[1];
        _tempX = RipeMd160PlainDigest.round2(C, D, E, A, B, x[13], 8);
        C = _tempX[0];
        E = _tempX[1];
        _tempX = RipeMd160PlainDigest.round2(B, C, D, E, A, x[1], 13);
        B = _tempX[0];
        D = _tempX[1];
        _tempX = RipeMd160PlainDigest.round2(A, B, C, D, E, x[10], 11);
        A = _tempX[0];
        C = _tempX[1];
        _tempX = RipeMd160PlainDigest.round2(E, A, B, C, D, x[6], 9);
        E = _tempX[0];
        B = _tempX[1];
        _tempX = RipeMd160PlainDigest.round2(D, E, A, B, C, x[15], 7);
        D = _tempX[0];
        A = _tempX[1];
        _tempX = RipeMd160PlainDigest.round2(C, D, E, A, B, x[3], 15);
        C = _tempX[0];
        E = _tempX[1];
        _tempX = RipeMd160PlainDigest.round2(B, C, D, E, A, x[12], 7);
        B = _tempX[0];
        D = _tempX[1];
        _tempX = RipeMd160PlainDigest.round2(A, B, C, D, E, x[0], 12);
        A = _tempX[0];
        C = _tempX[1];
        _tempX = RipeMd160PlainDigest.round2(E, A, B, C, D, x[9], 15);
        E = _tempX[0];
        B = _tempX[1];
        _tempX = RipeMd160PlainDigest.round2(D, E, A, B, C, x[5], 9);
        D = _tempX[0];
        A = _tempX[1];
        _tempX = RipeMd160PlainDigest.round2(C, D, E, A, B, x[2], 11);
        C = _tempX[0];
        E = _tempX[1];
        _tempX = RipeMd160PlainDigest.round2(B, C, D, E, A, x[14], 7);
        B = _tempX[0];
        D = _tempX[1];
        _tempX = RipeMd160PlainDigest.round2(A, B, C, D, E, x[11], 13);
        A = _tempX[0];
        C = _tempX[1];
        _tempX = RipeMd160PlainDigest.round2(E, A, B, C, D, x[8], 12);
        E = _tempX[0];
        B = _tempX[1];

        // Third group of the first line, using f3.
        _tempX = RipeMd160PlainDigest.round3(D, E, A, B, C, x[3], 11);
        D = _tempX[0];
        A = _tempX[1];
        _tempX = RipeMd160PlainDigest.round3(C, D, E, A, B, x[10], 13);
        C = _tempX[0];
        E = _tempX[1];
        _tempX = RipeMd160PlainDigest.round3(B, C, D, E, A, x[14], 6);
        B = _tempX[0];
        D = _tempX[1];
        _tempX = RipeMd160PlainDigest.round3(A, B, C, D, E, x[4], 7);
        A = _tempX[0];
        C = _tempX[1];
        _tempX = RipeMd160PlainDigest.round3(E, A, B, C, D, x[9], 14);
        E = _tempX[0];
        B = _tempX[1];
        _tempX = RipeMd160PlainDigest.round3(D, E, A, B, C, x[15], 9);
        D = _tempX[0];
        A = _tempX[1];
        _tempX = RipeMd160PlainDigest.round3(C, D, E, A, B, x[8], 13);
        C = _tempX[0];
        E = _tempX[1];
        _tempX = RipeMd160PlainDigest.round3(B, C, D, E, A, x[1], 15);
        B = _tempX[0];
        D = _tempX[1];
        _tempX = RipeMd160PlainDigest.round3(A, B, C, D, E, x[2], 14);
        A = _tempX[0];
        C = _tempX[1];
        _tempX = RipeMd160PlainDigest.round3(E, A, B, C, D, x[7], 8);
        E = _tempX[0];
        B = _tempX[1];
        _tempX = RipeMd160PlainDigest.round3(D, E, A, B, C, x[0], 13);
        D = _tempX[0];
        A = _tempX[1];
        _tempX = RipeMd160PlainDigest.round3(C, D, E, A, B, x[6], 6);
        C = _tempX[0];
        E = _tempX[1];
        _tempX = RipeMd160PlainDigest.round3(B, C, D, E, A, x[13], 5);
        B = _tempX[0];
        D = _tempX[1];
        _tempX = RipeMd160PlainDigest.round3(A, B, C, D, E, x[11], 12);
        A = _tempX[0];
        C = _tempX[1];
        _tempX = RipeMd160PlainDigest.round3(E, A, B, C, D, x[5], 7);
        E = _tempX[0];
        B = _tempX[1];
        _tempX = RipeMd160PlainDigest.round3(D, E, A, B, C, x[12], 5);
        D = _tempX[0];
        A = _tempX[1];

        // Fourth group of the first line, using f4.
        _tempX = RipeMd160PlainDigest.round4(C, D, E, A, B, x[1], 11);
        C = _tempX[0];
        E = _tempX[1];
        _tempX = RipeMd160PlainDigest.round4(B, C, D, E, A, x[9], 12);
        B = _tempX[0];
        D = _tempX[1];
        _tempX = RipeMd160PlainDigest.round4(A, B, C, D, E, x[11], 14);
        A = _tempX[0];
        C = _tempX[1];
        _tempX = RipeMd160PlainDigest.round4(E, A, B, C, D, x[10], 15);
        E = _tempX[0];
        B = _tempX[1];
        _tempX = RipeMd160PlainDigest.round4(D, E, A, B, C, x[0], 14);
        D = _tempX[0];
        A = _tempX[1];
        _tempX = RipeMd160PlainDigest.round4(C, D, E, A, B, x[8], 15);
        C = _tempX[0];
        E = _tempX[1];
        _tempX = RipeMd160PlainDigest.round4(B, C, D, E, A, x[12], 9);
        B = _tempX[0];
        D = _tempX[1];
        _tempX = RipeMd160PlainDigest.round4(A, B, C, D, E, x[4], 8);
        A = _tempX[0];
        C = _tempX[1];
        _tempX = RipeMd160PlainDigest.round4(E, A, B, C, D, x[13], 9);
        E = _tempX[0];
        B = _tempX[1];
        _tempX = RipeMd160PlainDigest.round4(D, E, A, B, C, x[3], 14);
        D = _tempX[0];
        A = _tempX[1];
        _tempX = RipeMd160PlainDigest.round4(C, D, E, A, B, x[7], 5);
        C = _tempX[0];
        E = _tempX[1];
        _tempX = RipeMd160PlainDigest.round4(B, C, D, E, A, x[15], 6);
        B = _tempX[0];
        D = _tempX[1];
        _tempX = RipeMd160PlainDigest.round4(A, B, C, D, E, x[14], 8);
        A = _tempX[0];
        C = _tempX[1];
        _tempX = RipeMd160PlainDigest.round4(E, A, B, C, D, x[5], 6);
        E = _tempX[0];
        B = _tempX[1];
        _tempX = RipeMd160PlainDigest.round4(D, E, A, B, C, x[6], 5);
        D = _tempX[0];
        A = _tempX[1];
        _tempX = RipeMd160PlainDigest.round4(C, D, E, A, B, x[2], 12);
        C = _tempX[0];
        E = _tempX[1];

        // Last group of the first line, using f5. After it, A to E hold the first line's output.
        _tempX = RipeMd160PlainDigest.round5(B, C, D, E, A, x[4], 9);
        B = _tempX[0];
        D = _tempX[1];
        _tempX = RipeMd160PlainDigest.round5(A, B, C, D, E, x[0], 15);
        A = _tempX[0];
        C = _tempX[1];
        _tempX = RipeMd160PlainDigest.round5(E, A, B, C, D, x[5], 5);
        E = _tempX[0];
        B = _tempX[1];
        _tempX = RipeMd160PlainDigest.round5(D, E, A, B, C, x[9], 11);
        D = _tempX[0];
        A = _tempX[1];
        _tempX = RipeMd160PlainDigest.round5(C, D, E, A, B, x[7], 6);
        C = _tempX[0];
        E = _tempX[1];
        _tempX = RipeMd160PlainDigest.round5(B, C, D, E, A, x[12], 8);
        B = _tempX[0];
        D = _tempX[1];
        _tempX = RipeMd160PlainDigest.round5(A, B, C, D, E, x[2], 13);
        A = _tempX[0];
        C = _tempX[1];
        _tempX = RipeMd160PlainDigest.round5(E, A, B, C, D, x[10], 12);
        E = _tempX[0];
        B = _tempX[1];
        _tempX = RipeMd160PlainDigest.round5(D, E, A, B, C, x[14], 5);
        D = _tempX[0];
        A = _tempX[1];
        _tempX = RipeMd160PlainDigest.round5(C, D, E, A, B, x[1], 12);
        C = _tempX[0];
        E = _tempX[1];
        _tempX = RipeMd160PlainDigest.round5(B, C, D, E, A, x[3], 13);
        B = _tempX[0];
        D = _tempX[1];
        _tempX = RipeMd160PlainDigest.round5(A, B, C, D, E, x[8], 14);
        A = _tempX[0];
        C = _tempX[1];
        _tempX = RipeMd160PlainDigest.round5(E, A, B, C, D, x[11], 11);
        E = _tempX[0];
        B = _tempX[1];
        _tempX = RipeMd160PlainDigest.round5(D, E, A, B, C, x[6], 8);
        D = _tempX[0];
        A = _tempX[1];
        _tempX = RipeMd160PlainDigest.round5(C, D, E, A, B, x[15], 5);
        C = _tempX[0];
        E = _tempX[1];
        _tempX = RipeMd160PlainDigest.round5(B, C, D, E, A, x[13], 6);
        B = _tempX[0];
        D = _tempX[1];

        // The second line starts from the saved copies Ap to Ep and begins with f5, running the
        // functions in the reverse order of the first line.
        _tempX = RipeMd160PlainDigest.parallelRound5(Ap, Bp, Cp, Dp, Ep, x[5], 8);
        Ap = _tempX[0];
        Cp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound5(Ep, Ap, Bp, Cp, Dp, x[14], 9);
        Ep = _tempX[0];
        Bp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound5(Dp, Ep, Ap, Bp, Cp, x[7], 9);
        Dp = _tempX[0];
        Ap = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound5(Cp, Dp, Ep, Ap, Bp, x[0], 11);
        Cp = _tempX[0];
        Ep = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound5(Bp, Cp, Dp, Ep, Ap, x[9], 13);
        Bp = _tempX[0];
        Dp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound5(Ap, Bp, Cp, Dp, Ep, x[2], 15);
        Ap = _tempX[0];
        Cp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound5(Ep, Ap, Bp, Cp, Dp, x[11], 15);
        Ep = _tempX[0];
        Bp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound5(Dp, Ep, Ap, Bp, Cp, x[4], 5);
        Dp = _tempX[0];
        Ap = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound5(Cp, Dp, Ep, Ap, Bp, x[13], 7);
        Cp = _tempX[0];
        Ep = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound5(Bp, Cp, Dp, Ep, Ap, x[6], 7);
        Bp = _tempX[0];
        Dp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound5(Ap, Bp, Cp, Dp, Ep, x[15], 8);
        Ap = _tempX[0];
        Cp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound5(Ep, Ap, Bp, Cp, Dp, x[8], 11);
        Ep = _tempX[0];
        Bp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound5(Dp, Ep, Ap, Bp, Cp, x[1], 14);
        Dp = _tempX[0];
        Ap = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound5(Cp, Dp, Ep, Ap, Bp, x[10], 14);
        Cp = _tempX[0];
        Ep = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound5(Bp, Cp, Dp, Ep, Ap, x[3], 12);
        Bp = _tempX[0];
        Dp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound5(Ap, Bp, Cp, Dp, Ep, x[12], 6);
        Ap = _tempX[0];
        Cp = _tempX[1];

        // Second group of the second line, using f4.
        _tempX = RipeMd160PlainDigest.parallelRound4(Ep, Ap, Bp, Cp, Dp, x[6], 9);
        Ep = _tempX[0];
        Bp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound4(Dp, Ep, Ap, Bp, Cp, x[11], 13);
        Dp = _tempX[0];
        Ap = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound4(Cp, Dp, Ep, Ap, Bp, x[3], 15);
        Cp = _tempX[0];
        Ep = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound4(Bp, Cp, Dp, Ep, Ap, x[7], 7);
        Bp = _tempX[0];
        Dp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound4(Ap, Bp, Cp, Dp, Ep, x[0], 12);
        Ap = _tempX[0];
        Cp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound4(Ep, Ap, Bp, Cp, Dp, x[13], 8);
        Ep = _tempX[0];
        Bp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound4(Dp, Ep, Ap, Bp, Cp, x[5], 9);
        Dp = _tempX[0];
        Ap = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound4(Cp, Dp, Ep, Ap, Bp, x[10], 11);
        Cp = _tempX[0];
        Ep = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound4(Bp, Cp, Dp, Ep, Ap, x[14], 7);
        Bp = _tempX[0];
        Dp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound4(Ap, Bp, Cp, Dp, Ep, x[15], 7);
        Ap = _tempX[0];
        Cp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound4(Ep, Ap, Bp, Cp, Dp, x[8], 12);
        Ep = _tempX[0];
        Bp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound4(Dp, Ep, Ap, Bp, Cp, x[12], 7);
        Dp = _tempX[0];
        Ap = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound4(Cp, Dp, Ep, Ap, Bp, x[4], 6);
        Cp = _tempX[0];
        Ep = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound4(Bp, Cp, Dp, Ep, Ap, x[9], 15);
        Bp = _tempX[0];
        Dp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound4(Ap, Bp, Cp, Dp, Ep, x[1], 13);
        Ap = _tempX[0];
        Cp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound4(Ep, Ap, Bp, Cp, Dp, x[2], 11);
        Ep = _tempX[0];
        Bp = _tempX[1];

        // Third group of the second line, using f3.
        _tempX = RipeMd160PlainDigest.parallelRound3(Dp, Ep, Ap, Bp, Cp, x[15], 9);
        Dp = _tempX[0];
        Ap = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound3(Cp, Dp, Ep, Ap, Bp, x[5], 7);
        Cp = _tempX[0];
        Ep = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound3(Bp, Cp, Dp, Ep, Ap, x[1], 15);
        Bp = _tempX[0];
        Dp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound3(Ap, Bp, Cp, Dp, Ep, x[3], 11);
        Ap = _tempX[0];
        Cp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound3(Ep, Ap, Bp, Cp, Dp, x[7], 8);
        Ep = _tempX[0];
        Bp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound3(Dp, Ep, Ap, Bp, Cp, x[14], 6);
        Dp = _tempX[0];
        Ap = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound3(Cp, Dp, Ep, Ap, Bp, x[6], 6);
        Cp = _tempX[0];
        Ep = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound3(Bp, Cp, Dp, Ep, Ap, x[9], 14);
        Bp = _tempX[0];
        Dp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound3(Ap, Bp, Cp, Dp, Ep, x[11], 12);
        Ap = _tempX[0];
        Cp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound3(Ep, Ap, Bp, Cp, Dp, x[8], 13);
        Ep = _tempX[0];
        Bp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound3(Dp, Ep, Ap, Bp, Cp, x[12], 5);
        Dp = _tempX[0];
        Ap = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound3(Cp, Dp, Ep, Ap, Bp, x[2], 14);
        Cp = _tempX[0];
        Ep = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound3(Bp, Cp, Dp, Ep, Ap, x[10], 13);
        Bp = _tempX[0];
        Dp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound3(Ap, Bp, Cp, Dp, Ep, x[0], 13);
        Ap = _tempX[0];
        Cp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound3(Ep, Ap, Bp, Cp, Dp, x[4], 7);
        Ep = _tempX[0];
        Bp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound3(Dp, Ep, Ap, Bp, Cp, x[13], 5);
        Dp = _tempX[0];
        Ap = _tempX[1];

        // Fourth group of the second line, using f2.
        _tempX = RipeMd160PlainDigest.parallelRound2(Cp, Dp, Ep, Ap, Bp, x[8], 15);
        Cp = _tempX[0];
        Ep = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound2(Bp, Cp, Dp, Ep, Ap, x[6], 5);
        Bp = _tempX[0];
        Dp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound2(Ap, Bp, Cp, Dp, Ep, x[4], 8);
        Ap = _tempX[0];
        Cp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound2(Ep, Ap, Bp, Cp, Dp, x[1], 11);
        Ep = _tempX[0];
        Bp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound2(Dp, Ep, Ap, Bp, Cp, x[3], 14);
        Dp = _tempX[0];
        Ap = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound2(Cp, Dp, Ep, Ap, Bp, x[11], 14);
        Cp = _tempX[0];
        Ep = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound2(Bp, Cp, Dp, Ep, Ap, x[15], 6);
        Bp = _tempX[0];
        Dp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound2(Ap, Bp, Cp, Dp, Ep, x[0], 14);
        Ap = _tempX[0];
        Cp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound2(Ep, Ap, Bp, Cp, Dp, x[5], 6);
        Ep = _tempX[0];
        Bp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound2(Dp, Ep, Ap, Bp, Cp, x[12], 9);
        Dp = _tempX[0];
        Ap = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound2(Cp, Dp, Ep, Ap, Bp, x[2], 12);
        Cp = _tempX[0];
        Ep = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound2(Bp, Cp, Dp, Ep, Ap, x[13], 9);
        Bp = _tempX[0];
        Dp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound2(Ap, Bp, Cp, Dp, Ep, x[9], 12);
        Ap = _tempX[0];
        Cp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound2(Ep, Ap, Bp, Cp, Dp, x[7], 5);
        Ep = _tempX[0];
        Bp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound2(Dp, Ep, Ap, Bp, Cp, x[10], 15);
        Dp = _tempX[0];
        Ap = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound2(Cp, Dp, Ep, Ap, Bp, x[14], 8);
        Cp = _tempX[0];
        Ep = _tempX[1];

        // Last group of the second line, using f1 with no added constant, matching the first group
        // of the first line.
        _tempX = RipeMd160PlainDigest.parallelRound1(Bp, Cp, Dp, Ep, Ap, x[12], 8);
        Bp = _tempX[0];
        Dp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound1(Ap, Bp, Cp, Dp, Ep, x[15], 5);
        Ap = _tempX[0];
        Cp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound1(Ep, Ap, Bp, Cp, Dp, x[10], 12);
        Ep = _tempX[0];
        Bp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound1(Dp, Ep, Ap, Bp, Cp, x[4], 9);
        Dp = _tempX[0];
        Ap = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound1(Cp, Dp, Ep, Ap, Bp, x[1], 12);
        Cp = _tempX[0];
        Ep = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound1(Bp, Cp, Dp, Ep, Ap, x[5], 5);
        Bp = _tempX[0];
        Dp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound1(Ap, Bp, Cp, Dp, Ep, x[8], 14);
        Ap = _tempX[0];
        Cp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound1(Ep, Ap, Bp, Cp, Dp, x[7], 6);
        Ep = _tempX[0];
        Bp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound1(Dp, Ep, Ap, Bp, Cp, x[6], 8);
        Dp = _tempX[0];
        Ap = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound1(Cp, Dp, Ep, Ap, Bp, x[2], 13);
        Cp = _tempX[0];
        Ep = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound1(Bp, Cp, Dp, Ep, Ap, x[13], 6);
        Bp = _tempX[0];
        Dp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound1(Ap, Bp, Cp, Dp, Ep, x[14], 5);
        Ap = _tempX[0];
        Cp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound1(Ep, Ap, Bp, Cp, Dp, x[0], 15);
        Ep = _tempX[0];
        Bp = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound1(Dp, Ep, Ap, Bp, Cp, x[3], 13);
        Dp = _tempX[0];
        Ap = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound1(Cp, Dp, Ep, Ap, Bp, x[9], 11);
        Cp = _tempX[0];
        Ep = _tempX[1];
        _tempX = RipeMd160PlainDigest.parallelRound1(Bp, Cp, Dp, Ep, Ap, x[11], 11);
        Bp = _tempX[0];
        Dp = _tempX[1];

        // Each new word adds one old state word to one register from each line, with the positions
        // rotated by one. state[0] is still needed as an old value for state[4], so its new value
        // waits in T until the last assignment.
        T = state[1] + C + Dp;
        state[1] = state[2] + D + Ep;
        state[2] = state[3] + E + Ap;
        state[3] = state[4] + A + Bp;
        state[4] = state[0] + B + Cp;
        state[0] = T;
    }

    /**
     * Reads four bytes at off as one little-endian int. Each byte is masked after shifting because
     * Java bytes are signed and would otherwise fill the upper bits with ones. For example, bytes
     * 01 02 03 04 give 0x04030201.
     */
    private static int bytesToWord(byte[] b, int off) {

        return ((b[off + 3] << 24) & 0xff000000) | ((b[off + 2] << 16) & 0x00ff0000) | ((b[off + 1] << 8) & 0x0000ff00)
                | ((b[off]) & 0x000000ff);

    }

    /**
     * Inverse of bytesToWord. It writes the low byte at off and the high byte at off + 3, so
     * 0x04030201 becomes 01 02 03 04.
     */
    private static void wordToBytes(int word, byte[] b, int off) {

        b[off + 3] = (byte) ((word >>> 24) & 0xff);
        b[off + 2] = (byte) ((word >>> 16) & 0xff);
        b[off + 1] = (byte) ((word >>> 8) & 0xff);
        b[off] = (byte) (word & 0xff);

    }

    /**
     * Rotates 32 bits left by bits. The unsigned right shift brings the bits shifted out at the
     * top back in at the bottom. The callers pass shifts from 5 to 15.
     */
    private static int rotateLeft(int x, int bits) {

        return (x << bits) | (x >>> (32 - bits));

    }

    /**
     * Bitwise XOR of all three inputs. The first group of the first line and the last group of the
     * second line use it.
     */
    private static int f1(int a, int b, int c) {
        return a ^ b ^ c;
    }

    /**
     * Takes each bit from b where the bit of a is 1 and from c where it is 0.
     */
    private static int f2(int a, int b, int c) {
        return ((a & b) | ((~a) & c));
    }

    /**
     * Sets each bit of a OR NOT b, then XORs it with c.
     */
    private static int f3(int a, int b, int c) {
        return ((a | (~b)) ^ c);
    }

    /**
     * Takes each bit from a where the bit of c is 1 and from b where it is 0.
     */
    private static int f4(int a, int b, int c) {
        return ((a & c) | (b & (~c)));
    }

    /**
     * a XOR (b OR NOT c). The first line uses it last and the second line uses it first.
     */
    private static int f5(int a, int b, int c) {
        return (a ^ (b | (~c)));
    }

    /**
     * One step: a becomes rotateLeft(a + f(b,c,d) + x, s) + e, and c is rotated left by 10. All
     * additions wrap modulo 2^32, as Java int arithmetic does. Both values come back in a new
     * two-element array because Java cannot return several ints. This step has no added constant.
     */
    private static int[] round1(int a, int b, int c, int d, int e, int x, int s) {
        a = rotateLeft(a + f1(b, c, d) + x, s) + e;
        c = rotateLeft(c, 10);
        return new int[] { a, c };
    }

    /**
     * Same step as round1, but with f2 and its own added constant.
     */
    private static int[] round2(int a, int b, int c, int d, int e, int x, int s) {
        a = rotateLeft(a + f2(b, c, d) + x + 0x5a827999, s) + e;
        c = rotateLeft(c, 10);
        return new int[] { a, c };
    }

    /**
     * Same step with f3 and its own added constant.
     */
    private static int[] round3(int a, int b, int c, int d, int e, int x, int s) {
        a = rotateLeft(a + f3(b, c, d) + x + 0x6ed9eba1, s) + e;
        c = rotateLeft(c, 10);
        return new int[] { a, c };
    }

    /**
     * Same step with f4 and its own added constant.
     */
    private static int[] round4(int a, int b, int c, int d, int e, int x, int s) {
        a = rotateLeft(a + f4(b, c, d) + x + 0x8f1bbcdc, s) + e;
        c = rotateLeft(c, 10);
        return new int[] { a, c };
    }

    /**
     * Same step with f5 and its own added constant.
     */
    private static int[] round5(int a, int b, int c, int d, int e, int x, int s) {
        a = rotateLeft(a + f5(b, c, d) + x + 0xa953fd4e, s) + e;
        c = rotateLeft(c, 10);
        return new int[] { a, c };
    }

    /**
     * Same computation as round1, with f1 and no constant. It is kept separate so that each group
     * of the second line has its own helper.
     */
    private static int[] parallelRound1(int a, int b, int c, int d, int e, int x, int s) {
        a = rotateLeft(a + f1(b, c, d) + x, s) + e;
        c = rotateLeft(c, 10);
        return new int[] { a, c };
    }

    /**
     * Second-line step using f2, with a constant different from round2's.
     */
    private static int[] parallelRound2(int a, int b, int c, int d, int e, int x, int s) {
        a = rotateLeft(a + f2(b, c, d) + x + 0x7a6d76e9, s) + e;
        c = rotateLeft(c, 10);
        return new int[] { a, c };
    }

    /**
     * Second-line step using f3, with its own constant.
     */
    private static int[] parallelRound3(int a, int b, int c, int d, int e, int x, int s) {
        a = rotateLeft(a + f3(b, c, d) + x + 0x6d703ef3, s) + e;
        c = rotateLeft(c, 10);
        return new int[] { a, c };
    }

    /**
     * Second-line step using f4, with its own constant.
     */
    private static int[] parallelRound4(int a, int b, int c, int d, int e, int x, int s) {
        a = rotateLeft(a + f4(b, c, d) + x + 0x5c4dd124, s) + e;
        c = rotateLeft(c, 10);
        return new int[] { a, c };
    }

    /**
     * Second-line step using f5, with its own constant. compress calls it first on the second
     * line.
     */
    private static int[] parallelRound5(int a, int b, int c, int d, int e, int x, int s) {
        a = rotateLeft(a + f5(b, c, d) + x + 0x50a28be6, s) + e;
        c = rotateLeft(c, 10);
        return new int[] { a, c };
    }

}
