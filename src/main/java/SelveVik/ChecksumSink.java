package SelveVik;

/**
 * Accumulates a running value over byte ranges fed in any number of calls.
 */
interface ChecksumSink {

    /**
     * Feed <code>length</code> bytes of <code>array</code>, starting at <code>offset</code>.
     */
    public void update(byte[] array, int offset, int length);

    /**
     * Get the accumulated value.
     */
    public long getValue();
}
