package SelveVik;

/**
 * Receives encoded bytes, for example from a CharsetEncodingWriter.
 */
public interface ByteSink {
	/**
	 * Takes length bytes of buffer starting at offset; the buffer may be reused after the call.
	 */
	void write(byte[] buffer, int offset, int length) throws Exception;
}
