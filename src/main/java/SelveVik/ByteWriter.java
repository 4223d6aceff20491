package SelveVik;

/**
 *  <p> Byte writer interface.
 */
interface ByteWriter
{
	/**
	 *  Write byte values.
	 *  @param  bytes  Byte array
	 *  @param  offset Array offset
	 *  @param  length Number of bytes
	 */
	public void writeSlice(byte bytes[], int offset, int length);
} // ByteWriter
