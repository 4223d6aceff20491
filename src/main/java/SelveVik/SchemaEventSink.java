/*
 * Callback interface, extending MetadataListener, for schema events reported through overloads of
 * addEntry, removeEntry and replaceEntry whose positional values carry no names of meaning, plus
 * dropEntry, onClientDisconnected, addFlags and addBlob. No method has a default body, so an
 * implementer must supply every overload. Overloads are told apart only by parameter types and
 * order, so a call with mismatched argument types can bind to a different overload.
 */
package SelveVik;

public interface SchemaEventSink extends MetadataListener
{
	void addEntry(String a_value1, int a_value2, String a_value3);	
	void addEntry(String a_value1, int a_value2, String a_value3, String a_value4);
    void removeEntry(String a_value1, int a_value2, String a_value3);	
    void addEntry(String a_value1, String a_value2, String a_value3, String[] a_value4);				
    void addEntry(String a_value1, String a_value2, String a_value3, boolean a_value4, int[] a_value5, String[] a_value6);								
    void addEntry(String a_value1, String a_value2, boolean a_value3, int[] a_value4, String[] a_value5);								
    void addEntry(String a_value1, String a_value2, String a_value3, boolean a_value4, String[] a_value5, String[] a_value6, int[] a_value7, String[] a_value8);					
    /**
     * removeEntry and replaceEntry here share the five parameter types of one addEntry overload,
     * so the three can be called with the same values.
     */
    void removeEntry(String a_value1, String a_value2, boolean a_value3, int[] a_value4, String[] a_value5);										
    void replaceEntry(String a_value1, String a_value2, boolean a_value3, int[] a_value4, String[] a_value5);								
    void addEntry(String a_value1, String a_value2, long a_value3, boolean a_value4, String[] a_value5, int[] a_value6, String[] a_value7);					
    void addEntry(String a_value1, String a_value2, boolean a_value3, String[] a_value4, int[] a_value5, String[] a_value6);					
    void removeEntry(String a_value1, String a_value2, boolean a_value3, String[] a_value4, int[] a_value5, String[] a_value6);					
    void removeEntry(String a_value1, String a_value2, String a_value3, boolean a_value4, int[] a_value5, String[] a_value6);							
    void addEntry(String a_value1, String a_value2, long a_value3, boolean a_value4, boolean a_value5, boolean a_value6, String[] a_value7, int[] a_value8, String[] a_value9);		
	void addEntry(String a_value1, String a_value2, int a_value3, String a_value4, String a_value5, String[] a_value6, String[] a_value7, boolean[] a_value8);
	void dropEntry(String a_value1);
	void onClientDisconnected(String a_value1);
	void addFlags(String a_value1, int a_value2, boolean[] a_value3);	
	/**
	 * The last three methods each start with a table and a primary key, then take a length, a blob
	 * with its mime value and id, or a chunk size, count and file.
	 */
	void addEntry(String a_table, String a_primaryKey, int a_maxLength);
	void addBlob(String a_table, String a_primaryKey, int a_mime, long a_blobId, byte[] a_data);
	void addEntry(String a_table, String a_primaryKey, int a_chunkSize, int a_count, String a_file);	
}
