/*
 * Receiver for output records, with one method per record shape: codes with names or labels,
 * name/value pairs, typed values, counts, flag arrays, full records, byte payloads, plain text,
 * indexes and scaled numbers.
 */
package SelveVik;

public interface RecordSink {
    void emitNamed(int code, String name);

    void emitTyped(String name, int type, String value);

    void emitCode(int code, String value);

    void emitCount(int count);

    void emitLabel(int code, String label);

    void emitPair(String name, String value);

    void emitTriple(int code, String name, String value);

    void emitFlags(String name, boolean[] flags);

    void emitRecord(String name, String type, String value, String detail, String extra, boolean flag);

    void emitBytes(byte[] data, String name, String type, String value, boolean[] flags);

    void emitText(String text);

    void emitIndex(int index);

    void emitNumber(int code, long value, int scale);
}
