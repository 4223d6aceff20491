/*
 * Callback contract for emitting result output: column descriptions and labels, single values
 * keyed by name or index, and whole rows as text, raw bytes or blobs. Only signatures are
 * declared, so call order and the meaning of the int and string arguments are left to each
 * implementation. writeNullableRow and writeBlob also receive a boolean array, which caller and
 * implementation share by reference.
 */
package SelveVik;

public interface RowSink
{
	void writeColumn(String catalog, String schema, String table, int dataType, String columnType);
	void writeLabel(int columnIndex, String label);
	void writeNamedInt(String columnName, int precision, String table);
	void writeTextRecord(int op, String prefix);
	void writeKeyValue(int columnMetadataIndex, String column);
	void writeBinaryRow(int columnIndex, String prefix, int row, String op, String table, byte[] data);
	void writeTriple(String dbTable, String fieldName, String columnInfo2);
	void writeTaggedText(int fetchLoopType, String dbTable, String fieldName);
	void writeSizedText(int keys, String catalog, int dataType, String columnName);
	void writeSizedValue(int typeId, String columnName, int count, String count2);
	void writeNullableRow(int operationType, String parameterTypeInfo, int i, String value_, boolean[] isNullBuffer);
	void writeMarker(int dataType, String columnName);
	void writeCount(int c, String count);
	void writeBlob(byte[] newBlobValue, String a, String b, String value, boolean[] isNullBuffer);
	void writeRaw(String value);
	void writeFields(String l1, String l4, String id, String parameterTypeInfo2, String snipet);
}
