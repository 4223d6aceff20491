package SelveVik;

/**
 * Receives the output of each S/MIME stage in turn: decrypted data, decompressed data, signed
 * content being verified, and finally the content itself. isEof marks the last block.
 */
interface Sink
{
	void processDecrypt(byte inputStream[], int offset, int length, boolean isEof);

	void processDecompress(byte inputStream[], int offset, int length, boolean isEof);

	void processVerify(byte inputStream[], int offset, int length, boolean isEof);

	void processContent(byte inputStream[], int offset, int length, boolean isEof);
}
