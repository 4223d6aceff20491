package SelveVik;

/**
 * Byte-array holder layered on the ChunkCodec contract.
 */
public interface ByteHolder extends ChunkCodec
{
	byte[] getData();
	void setData(byte[] bytes);
}
