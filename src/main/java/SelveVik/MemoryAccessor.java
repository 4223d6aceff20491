/*
 * Declares writing a byte range to a long handle and reading a long from bytes.
 */
package SelveVik;

abstract class MemoryAccessor {
    public abstract void writeToAddress(long hBuffer, byte[] buffer, int index, int count);

    public abstract long readLongFrom(byte[] buffer, int index, int count);
}
