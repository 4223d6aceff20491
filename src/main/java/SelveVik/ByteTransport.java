/*
 * Declares the contract for moving bytes: read and write byte ranges, send raw data, record a
 * failure, flush, switch blocking mode, and reset.
 */
package SelveVik;

interface ByteTransport {

    public int read(byte[] buffer, int offset, int length) throws ProtocolException;

    public void write(byte[] buffer, int offset, int length, int connectionId, int sizeLimit) throws ProtocolException;

    public void writeBytes(byte[] data);

    public void setFailure(ProtocolException e);

    public void flush();

    public void setBlocking(boolean shouldBlock);

    public void reset();
}
