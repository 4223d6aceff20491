/*
 * Callbacks an implementer receives, one per shape of value: a counted string, a bit vector with
 * its size, binary data with a text form, named or labelled values, a message, a record, a table
 * given as several arrays, and a pair.
 */
package SelveVik;

public interface ConnectionServerFacadeListener {

    void onStringValue(String stringValue, int stringCount, String elementName);

    void onBooleanArray(String elementName, int bitSize, boolean[] bitVector);

    void onBinary(String body, byte[] body2, boolean streamStyle);

    void onNamedValue(String name, int index, String columns);

    void onLabeledValue(String id, int row, String name);

    void onMessage(String message);

    void onRecord(String body, byte[] imageData, String body2, String imageData3, String sender, boolean[] flippedStates);

    void onTable(String stringValue0, String stringValue1, String stringValue2, int[] counts, String[] elements, String[] stringValues3,
            String[] stringValues4);

    void onPair(String reference, String position);
}
