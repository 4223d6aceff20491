/*
 * Declares the write callbacks, extending TlsEventListener, that a destination implements to
 * receive records. Each method takes one kind of entry, such as identifiers, key-value pairs, flag
 * arrays, column definitions, index entries, raw byte blocks, counts and status values.
 */
package SelveVik;

/**
 * Writes protocol records or data items to a destination.
 *
 */
public interface DavClientListener extends TlsEventListener
{
    void writeIdentifier(int dataType, String identifier);

    void writeFieldEntry(String fieldName, int category, String value);

    void writeTypedValue(int dataType, String value);

    void writeKeyValue(String key, String value);

    void writeFlags(String category, boolean[] flags);

    /**
     * Size, digit and nullability details of a column arrive as strings, except isNullable.
     */
    void writeColumnDefinition(String name, 
            String dataType, String size, String decimalDigits, String remarks, boolean isNullable);

    void writeIndexEntry(String fieldName, int category, String value);

    void writeLabeledValue(int category, String label, String value);

    void writeRecordHeader(String label, String fieldName, String value, long category, String dataType, String format);

    void writeNameRef(String fieldName, String value);

    void writeMarker(int category);

    /**
     * The only callback that carries raw bytes, together with a long and an int beside its
     * category.
     */
    void writeBlock(int category, long prefix, int fieldName, byte[] value);

    void writeCount(int category);

    void writeStatus(int dataType, String identifier);
}
