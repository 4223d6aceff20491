/*
 * Interface declaring subpacket lookup by type, hasNext, callback-based addition and finish.
 */
package SelveVik;

public interface SignatureSource {

	ResultCursor getSignatureSubpacket(int type) throws CodedException2;

	boolean hasNext() throws CodedException2;

	void addSubpacket(Transform callback) throws CodedException2;

	void finish() throws CodedException2;
}
