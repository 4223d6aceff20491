package SelveVik;

/**
 * Output window of the deflate decoders: a ring of the last size bytes written, which back
 * references copy from (RFC 1951 3.2.3), holding the bytes not yet taken out by copyOut.
 */
class InflateWindow {
    private byte[] window;
    private int mask;
    // Where the next byte goes, and how many written bytes were not yet taken out.
    private int end;
    private int filled;

    /** size must be a power of two at least as large as the longest distance. */
    public InflateWindow(int size) {
        window = new byte[size];
        mask = size - 1;
    }

    public int getFilled() {
        return filled;
    }

    public int getFreeSpace() {
        return window.length - filled;
    }

    public int remaining() {
        return getFreeSpace();
    }

    public void putByte(int b) {
        if (filled == window.length) {
            throw new ProtocolException(101, "Window full.");
        }
        window[end] = (byte) b;
        end = (end + 1) & mask;
        filled++;
    }

    public void put(int b) {
        putByte(b);
    }

    /** Repeats length bytes from distance bytes back; the copy may overlap what it writes. */
    public void copyMatch(int length, int distance) {
        if (length > getFreeSpace() || distance < 1 || distance > window.length) {
            throw new ProtocolException(101, "Illegal distance or length.");
        }
        int from = (end - distance) & mask;
        for (int i = 0; i < length; i++) {
            window[end] = window[from];
            end = (end + 1) & mask;
            from = (from + 1) & mask;
        }
        filled += length;
    }

    /** Copies up to length stored bytes from the input; returns how many were copied. */
    public int readFrom(BitReader input, int length) {
        length = Math.min(Math.min(length, getFreeSpace()), input.getAvailableBytes());
        int copied = 0;
        while (copied < length) {
            int n = Math.min(length - copied, window.length - end);
            n = input.readBytes(window, end, n);
            if (n <= 0) {
                break;
            }
            end = (end + n) & mask;
            copied += n;
        }
        filled += copied;
        return copied;
    }

    /** Takes out up to length of the bytes written, oldest first; returns how many. */
    public int copyOut(byte[] out, int offset, int length) {
        int n = Math.min(length, filled);
        int start = (end - filled) & mask;
        for (int i = 0; i < n; i++) {
            out[offset + i] = window[(start + i) & mask];
        }
        filled -= n;
        return n;
    }
}
