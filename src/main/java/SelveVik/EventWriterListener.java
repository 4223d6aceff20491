/*
 * Callbacks for writing output: named strings, name and type pairs, named boolean arrays, byte
 * arrays with their array, offset and length names plus null flags, and raw text.
 */
package SelveVik;

public interface EventWriterListener {
    void writeString(int fieldCount, String columnName);

    void writeStringPair(int fieldCount, String columnName, String typeName);

    void writeBooleans(String name, boolean[] flags);

    void writeBytes(byte[] value, String arrayName, String offsetName, String lengthName, boolean[] nullFlags);

    void writeText(String text);
}
