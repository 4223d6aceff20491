package SelveVik;

/**
 * A byte source read one byte or one block at a time (the armor reader); -1 at the end. As a
 * ByteSource2 its single-byte read is remaining().
 */
interface DataReader extends ByteSource2 {
    int read() throws ProtocolException;

    int read(byte[] buf, int count) throws ProtocolException;

    default int remaining() throws ProviderException {
        return read();
    }
}
