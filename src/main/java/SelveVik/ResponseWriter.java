/*
 * Declares callbacks for writing a response: the whole response text, entries, flag arrays, bytes
 * with a file marker, records and trailers, on top of MetadataListener.
 */
package SelveVik;

public interface ResponseWriter extends MetadataListener
{
	public abstract void flushResponse(String responseData);

	public abstract void writeEntry(String tableName, int secs, String value);

	public abstract void writeEntryFlags(String tierId, int x, boolean resizeable[]);

	public abstract void writeBytes(String tierId, byte[] bytes, boolean file);

	public abstract void writeRecord(String recordName, int fieldName, String c_name);

	public abstract void writeTrailer(String windName, int x, String y);
}
