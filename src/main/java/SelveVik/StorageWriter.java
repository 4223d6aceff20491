/*
 * Contract for writing blobs, text, per-key boolean flags and attributes into storage addressed by
 * group, key and field names.
 */
package SelveVik;

public interface StorageWriter {

	public void writeBlob(String groupName, String keyName, String fieldName, byte[] content); 
	public void writeText(String groupName, String keyName, String fieldName, String content);
	public void writeFlags(String groupName, String[] keyNames, String fieldName, boolean[] flags);
	public void writeAttribute(String groupName, String fieldName);
}
