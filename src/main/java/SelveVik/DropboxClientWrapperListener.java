/*
 * Declares callbacks through which a producer reports output as it goes: a header with the column
 * count, column types, table and session details, fields, tags, raw rows, progress counts and a
 * closing finish.
 */
package SelveVik;

public interface DropboxClientWrapperListener {
	void writeHeader(int columns);

	void writeField(int fieldIndex, String value);

	void writeColumnTypes(int column, int charsetNumber, boolean[] types);

	void writeElement(String tableName, String elementName);

	void writeTag(int typecode, String tagName, String value);

	void writeProgress(int type, long currentRow, long totRows, int sess);

	void writeTableInfo(byte[] colcond, String schema, String table, String sess, boolean[] fields);

	void writeSession(String sess);

	void finish(int columnCount);

	void writeRow(int type, long currentRow, int offset, byte[] row);
}
