/*
 * Holds one key/value pair, both empty strings by default, and reads or writes it as a single
 * sequence with the key before the value.
 */
package SelveVik;

class StringPair4 {

    public String key = "";
    public String value = "";

    public void readFields(AsnParser reader4) {
        reader4.beginSequence();

        // Read the key/value pair.
        key = reader4.readTime();
        value = reader4.readTime();

        reader4.endSequence();
    }

    public void writeFields(DerWriter writer) {
        writer.beginSequence();

        // Write the key/value pair.
        writer.writeString(key);
        writer.writeString(value);

        writer.endSequence();
    }
}
