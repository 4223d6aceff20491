package SelveVik;

/**
 * Bounded byte supplier whose reads may return fewer bytes than asked for.
 */
interface PgpByteSource {
   /**
    * Reads a single byte from this ByteSource.
    *
    * @return the byte read, negative at the end
    */
   public int readByte() throws ProviderException;

   /**
    * Reads the specified number of bytes from this ByteSource.
    *
    * @param dst the destination buffer.
    * @param size the number of bytes to be read from this source.
    * @return the actual number of bytes read.
    */
   public int read(byte[] dst, int size) throws ProviderException;
}
