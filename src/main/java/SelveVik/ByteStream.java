/*
 * Declares blocking or non-blocking reads, writes and close for a byte stream.
 */
package SelveVik;

interface ByteStream {
	int read(byte[] bytes, int offset, boolean blocking);

	void write(byte[] buffer);

	void close();
}
