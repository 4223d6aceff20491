package SelveVik;

/**
 * A byte source read one byte or one block at a time (the armor reader); -1 at the end. As a
 * PgpByteSource its single-byte read is readByte().
 */
interface DataReader extends PgpByteSource {
    int read() throws ProtocolException;

    int read(byte[] buf, int count) throws ProtocolException;

    default int readByte() throws ProviderException {
        return read();
    }
}
