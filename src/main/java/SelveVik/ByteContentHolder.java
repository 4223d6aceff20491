/*
 * Holds a byte array plus an offset and length, both starting at zero.
 */
package SelveVik;

class ByteContentHolder
{
    public byte[] data;
    public long offset;
    public int length;
    
    ByteContentHolder(byte[] bytes)
    {
        data = null;
        offset = 0L;
        length = 0;
        data = bytes;
    }
}
