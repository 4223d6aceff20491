/*
 * Holds a byte array with an optional reference timestamp and a flags field, both zero unless set.
 */
package SelveVik;

class ByteValue {
	public byte[] bytes = null;
	public long timestamp = 0;
	public int flags = 0;

	public ByteValue(byte[] bytes) {
		this.bytes = bytes;
	}

	public ByteValue(byte[] bytes, long refTime) {
		this.bytes = bytes;
		this.timestamp = refTime;
	}
}
