/*
 * Closed range with both ends included, also linked to neighbours through prev and next. For
 * example, 5 to 7 has length 3.
 */
package SelveVik;

class LongRange {
    public long start = -1;
    public long end = -1;

    public LongRange prev = null;
    public LongRange next = null;

    public LongRange(long start) {
        // Single-point range: start equals end, so length() is 1.
        this.start = this.end = start;
    }

    public LongRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long length() {
        return end - start + 1;
    }

}
