/*
 * Accumulates input in a window and passes it to onChunk, a hook for subclasses, in consecutive
 * chunks of expectedLength bytes. Callers set that length with setExpectedLength before update;
 * reset empties the window.
 */
package SelveVik;

class LengthPrefixFilter {
    private PacketBuffer window;
    private int expectedLength;
    private int consumed;

    public LengthPrefixFilter() {
        window = new PacketBuffer();
        reset();
    }

    public boolean isComplete() {
        return expectedLength == 0;
    }

    public void reset() {
        window.clear();
        expectedLength = 0;
        consumed = 0;
    }

    public void setExpectedLength(int length) {
        expectedLength = length;
    }

    public int update(byte[] data, int offset, int length) {
        int pos = offset;
        for (window.write(java.util.Arrays.copyOfRange(data, offset, offset + length), length); expectedLength > 0 && length > 0; ) {
            int remaining = window.size() - consumed;
            if (expectedLength > remaining) {
                pos += length;
                length = 0;
                break;
            }
            // Input bytes needed to finish this chunk. For example, with expected 4 and 10 fresh
            // bytes, passes take 4, then 4, then the last 2 wait in the window; update returns 10.
            int available = length + expectedLength + consumed - window.size();
            pos += available;
            length -= available;
            int consumeLength = expectedLength;
            onChunk(window.getData(), consumed, consumeLength);
            consumed += consumeLength;
        }
        return pos - offset;
    }

    public void onChunk(byte[] window, int offset, int length) {
    }
}
