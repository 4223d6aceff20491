/*
 * A ten-slot long array and an index; construction and reset() both start it over fresh.
 */
package SelveVik;

public class LongRingBuffer {
    private int index = 0;
    private long[] buffer = null;
    public LongRingBuffer() {
        reset();
    }

    public void reset() {
        index = 0;
        buffer = new long[10];
    }
}
