/*
 * Holds a numbered block of bytes. The two-argument constructor writes the whole given array into
 * this chunk's own PacketBuffer and leaves offset at -1.
 */
package SelveVik;

class DataChunk
{

    public int sequence = -1;
    public int offset = -1;
    public PacketBuffer stream = new PacketBuffer();
    public byte[] data = AbstractStore.EMPTY_BYTES;

    public DataChunk(int sequence, byte[] chunkData)
    {
        this.sequence = sequence;
        stream.write(chunkData, chunkData.length);
    }

    public DataChunk()
    {
    }
}
