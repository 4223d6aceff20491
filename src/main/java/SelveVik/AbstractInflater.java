/*
 * Holds the state for a decoder that reads bytes from a slice the caller supplies and stages
 * output in a bit buffer; subclasses implement decodeInto. setInput sets the slice, readInputByte
 * consumes it, and readCounted or flushOutput drain the bit buffer. The int phase drives
 * needsInput and isStreamEnd; reset sets it to 0, startHeader to 1 and finishStream to 3.
 */
package SelveVik;

abstract class AbstractInflater {
    byte[] window;
    int windowPos;
    int windowLimit;
    byte[] input;
    int inputPos;
    int inputLimit;
    long totalRead;
    InputBuffer bits;
    int phase;

    public void reset() {
        phase = 0;
        totalRead = 0;
        bits.reset();
        // reset restarts the window positions at 1 but leaves input and inputPos as they are, so a
        // slice already supplied is kept.
        windowPos = 1;
        windowLimit = 1;
    }

    public boolean isFinished() {
        return inputPos == inputLimit && bits.isEmpty();
    }     

    public boolean isStreamEnd() {
        return phase == 2 && bits.isEmpty();
    }

    public boolean needsInput() {
        return phase == 0 && bits.isEmpty();
    }

    /**
     * Only bytes drained through this method add to totalRead; flushOutput does not count its
     * bytes.
     */
    public int readCounted(byte[] b, int off, int len) {
        int count = bits.copyTo(b, off, len);
        totalRead += count;
        return count;
    }

    public int flushOutput(byte[] b, int off, int len) {
        if (bits.bitCount > 0) {
            // pending bits: write a 3-bit zero header, align, then 0x0000 and 0xFFFF
            bits.writeBits(0, 3);
            bits.alignToByte();

            bits.writeBits(0, 16);
            bits.writeBits(0xFFFF, 16);
        }

        return bits.copyTo(b, off, len);
    }

    public abstract int decodeInto(byte[] buffer, int offset, int count) throws ProviderException;

    public void setInput(byte[] b, int off, int len) {
        input = b;
        inputPos = off;
        inputLimit = off + len;
    }

    public void startHeader() {
        phase = 1;
    }

    public void finishStream() {
        phase = 3;
    }

    int readInputByte() {
        if (!isFinished()) {
            // Masking the signed byte gives 0..255, which keeps -1 free as the end marker.
            return input[inputPos++] & 0xff;
        }

        return -1;
    }
}
