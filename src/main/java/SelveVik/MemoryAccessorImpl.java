/*
 * Implements MemoryAccessor by handing the writing and reading of a long over a byte range to
 * StringUtil.writeLong and StringUtil.readLong.
 */
package SelveVik;

class MemoryAccessorImpl extends MemoryAccessor {

    @Override
    public void writeToAddress (long address, byte [] data, int offset, int length) {
        StringUtil.writeLong( address, data, offset, length );
    }

    @Override
    public long readLongFrom( byte[] data, int offset, int length ) {
        return StringUtil.readLong( data, offset, length );
    }
}
