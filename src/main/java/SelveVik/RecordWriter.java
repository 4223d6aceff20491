/*
 * Declares a field-by-field writer: each of its thirteen methods takes the field name first, then
 * the value or values to write under it, from single booleans and strings to arrays, byte payloads
 * and multi-part records.
 */
package SelveVik;

public interface RecordWriter {
   void putBoolean(String fieldName, boolean value);

   void putBooleanArray(String fieldName, boolean[] values);

   void putIndexedString(String fieldName, int index, String value);

   void putIndexedBooleanArray(String fieldName, int arrayType, boolean[] indexes);

   void putTaggedString(String fieldName, int tagId, String tagValue);

   /**
    * putKey and putEnd take only the field name and no value.
    */
   void putKey(String fieldName);

   void putLabeledString(String fieldName, int labelId, String value);

   void putQualifiedString(String fieldName, int formatCode, String encoding, String value);

   void putBinaryRecord(String fieldName, byte[] typeCode, String altText, String escapeSequence, String description, boolean[] flags);

   void putCompositeRecord(String fieldName, String mnemonic, String domain, int[] lineIndexes, String[] tagNames, String[] tagValues, String[] tagTypes);

   void putPair(String fieldName, String label);

   void putEnd(String fieldName);

   void putBytesWithId(String fieldName, long dataId, byte[] payload);
}
