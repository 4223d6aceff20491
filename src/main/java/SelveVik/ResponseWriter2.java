/*
 * Output interface for coded messages, warnings, debug lines, names, schema details, row data, SQL
 * and raw payloads or chunks; it declares signatures only.
 */
package SelveVik;

public interface ResponseWriter2
{
	void writeMessage(int code, String message);

	void writeWarning(int code, String message);

	void writeDebug(int code, String message);

	void writeNamedMessage(int code, String name, String message);

	void writeNames(String[] names);

	void writeSchemaInfo(String str, String str2, String str3, String[] names, boolean flag);

	void writeRowData(byte[] data, String str, String str2, String str3, String str4, String str5, boolean[] flags);

	void writeSql(String sql);

	void writePayload(byte[] data);

	void writeChunk(byte[] data);
}
