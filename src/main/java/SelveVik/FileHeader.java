/*
 * Holds a block reference and two shorts read from a MemoryPointer; copy duplicates the payload
 * instead of sharing it.
 */
package SelveVik;

class FileHeader
{
    public CharCursor payload;
    public short length;
    public short flags;

    public FileHeader()
    {
    }

    public FileHeader(MemoryPointer cb)
    {
        payload = cb.getBlockRef();
        length  = cb.getShort();
        flags   = cb.getNextShort();
    }


    public FileHeader copy()
    {
        FileHeader copy = new FileHeader();
        copy.length = length;
        copy.flags  = flags;
        // The no-argument constructor leaves payload null, so payload must be set before copying.
        copy.payload = payload.copy();
        return copy;
    }


}
