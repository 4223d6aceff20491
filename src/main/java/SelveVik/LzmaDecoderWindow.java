/*
 * putByte, copyMatch and readInto write at writePos; getByte and copyMatch read history back
 * relative to it; copyOut hands out what was written since the last copyOut. setLimit caps how far
 * a step may write, and a match cut off by that cap is saved and finished by flushPending.
 */
package SelveVik;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Zarządza buforem przesuwnym dla dekompresji LZ77.
 */
public final class LzmaDecoderWindow {
    private final byte[] window;
    private int readPos = 0;
    private int writePos = 0;
    private int filled = 0;
    private int limit = 0;
    private int pendingLength = 0;
    private int pendingDistance = 0;

    public LzmaDecoderWindow(int size, byte[] dict) {
        this.window = new byte[size];
        if (dict != null) {
            // Only the last size bytes of dict are kept, e.g. a 10-byte dict in a 4-byte window
            // copies dict[6..10).
            this.writePos = Math.min(dict.length, size);
            this.filled = this.writePos;
            this.readPos = this.writePos;
            System.arraycopy(dict, dict.length - writePos, window, 0, writePos);
        }
    }

    public void reset() {
        this.readPos = 0;
        this.writePos = 0;
        this.filled = 0;
        this.limit = 0;
        this.window[window.length - 1] = 0;
    }

    public void setLimit(int maxWrite) {
        // The limit never passes the window end, so writing stops there until copyOut wraps
        // writePos.
        if (window.length - writePos <= maxWrite) {
            this.limit = window.length;
        } else {
            this.limit = writePos + maxWrite;
        }
    }

    public boolean hasRemaining() {
        return writePos < limit;
    }

    public boolean hasPending() {
        return pendingLength > 0;
    }

    public int getWritePos() {
        return writePos;
    }

    public int getByte(int dist) {
        int pos = writePos - dist - 1;
        // Distance 0 is the last byte written; distances reaching before index 0 wrap, e.g.
        // writePos 2, dist 3, size 8 gives index 6.
        if (dist >= writePos) pos += window.length;
        return window[pos] & 0xFF;
    }

    public void putByte(byte b) {
        window[writePos++] = b;
        if (filled < writePos) filled = writePos;
    }

    public void copyMatch(int distance, int length) throws IOException {
        // filled bounds the distances that reach bytes already written.
        if (distance < 0 || distance >= filled) {
            throw new CompressedDataException();
        }
        int remaining = limit - writePos;
        int safeLength = Math.min(remaining, length);
        // For example, room for 3 and length 5 copies 3 and saves 2 as pending.
        this.pendingLength = length - safeLength;
        this.pendingDistance = distance;

        int src = writePos - distance - 1;
        if (distance >= writePos) src += window.length;
        do {
            // Copying byte by byte lets a match repeat its own output when distance is less than
            // length.
            window[writePos++] = window[src++];
            if (src == window.length) src = 0;
        } while (--safeLength > 0);
        if (filled < writePos) filled = writePos;
    }

    public void flushPending() throws IOException {
        if (pendingLength > 0) {
            copyMatch(pendingDistance, pendingLength);
        }
    }

    public void readInto(DataInputStream in, int available) throws IOException {
        int target = Math.min(window.length - writePos, available);
        in.readFully(window, writePos, target);
        writePos += target;
        if (filled < writePos) filled = writePos;
    }

    public int copyOut(byte[] buf, int offset) {
        int count = writePos - readPos;
        // At the window end writing restarts at 0, and readPos follows.
        if (writePos == window.length) writePos = 0;
        System.arraycopy(window, readPos, buf, offset, count);
        readPos = writePos;
        return count;
    }
}
