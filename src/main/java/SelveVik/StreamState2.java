/*
 * Holds state in public mutable fields; strings default to empty, byte arrays to empty, record
 * lists to new instances, and length to -1.
 */
package SelveVik;

/**
 * A plain data holder.
 */
class StreamState2
{
	public String name = "";
	public RecordList header = new RecordList();
	public byte[] payload = new byte[0];
	public int length = -1;
	public byte[] data = new byte[0];

	public String label = "";
	public RecordList trailer = new RecordList();
	/**
	 * Unlike payload and data, digest, checksum and signature start as null, so readers must check
	 * for null before using them.
	 */
	public byte[] digest = null;
	public String type = "";
	public String mode = "";
	public String extra = "";
	public String note = "";
	public byte[] checksum = null;
	public byte[] signature = null;
}
