package SelveVik;

/**
 * Byte-array holder layered on the ChunkCodec contract.
 */
public interface ByteHolder extends ChunkCodec
{
	byte[] getData();
	void setData(byte[] bytes);

	/** All of the data in one call (an AEAD decryptor checks its tag here). */
	default byte[] decrypt(byte[] bytes, int offset, int length) throws Exception {
		return finish(bytes, offset, length);
	}
}
