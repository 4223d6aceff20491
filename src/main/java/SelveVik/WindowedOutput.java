/*
 * Circular byte window that buffers written bytes and writes them to a stream in runs. flush sends
 * the bytes from flushed up to position and wraps position to 0 at the window's end. copyMatch and
 * peekByte address earlier bytes by distance back from position. reset must size the window and
 * open must attach a stream before any write; open first flushes pending bytes to the previous
 * stream.
 */
package SelveVik;

import java.io.IOException;
import java.io.OutputStream;

public class WindowedOutput {
    byte[] window;
    int position, windowSize = 0;
    int flushed;
    OutputStream out;

    public void reset(int size) {
        if (window == null || windowSize != size)
            window = new byte[size];
        windowSize = size;
        position = flushed = 0;
    }

    public void open(OutputStream stream) throws IOException {
        close();
        out = stream;
    }

    public void close() throws IOException {
        flush();
        out = null;
    }

    public void resetPositions(boolean x) {
        // With false, unflushed bytes are discarded without being written; true leaves everything
        // as it is.
        if (!x) {
            position = flushed = 0;
        }
    }

    public void flush() throws IOException {
        int len = position - flushed;
        if (len == 0) return;
        out.write(window, flushed, len);
        if (position >= windowSize) position = 0;
        flushed = position;
    }

    public void copyMatch(int start, int len) throws IOException {
        // A distance of 0 means the last byte written: at position 5 it reads index 4, and at
        // position 0 it wraps to windowSize - 1. The copy goes byte by byte, so distance 0 with
        // length 3 repeats that byte three times.
        start = position - start - 1;
        if (start < 0) start += windowSize;
        while (len != 0) {
            if (start >= windowSize) start = 0;
            window[position++] = window[start++];
            if (position >= windowSize) flush();
            len--;
        }
    }

    public void writeByte(byte c) throws IOException {
        window[position++] = c;
        if (position >= windowSize) flush();
    }

    public byte peekByte(int start) {
        start = position - start - 1;
        if (start < 0) start += windowSize;
        return window[start];
    }
}
