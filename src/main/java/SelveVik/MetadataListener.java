/*
 * Callbacks that receive metadata results: named binary blobs, single named values, and tables
 * with column types, names, labels and values.
 */
package SelveVik;

public interface MetadataListener {
    void onBlob(String name, byte[] data, String contentType, String encoding, String fileName, boolean[] flags);

    void onValue(String name, String value);

    void onTable(String catalog, String schema, String table, int[] types, String[] names, String[] labels, String[] values);
}
