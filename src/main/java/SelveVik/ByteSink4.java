/*
 * Declares a byte sink with a blocking mode, flushing and length-limited writes.
 */
package SelveVik;

interface ByteSink4 {

    void setBlocking(boolean mode) throws ProviderException;

    void flush() throws ProviderException;

    void writeBytes(byte[] bytes, int size) throws ProviderException;

}
