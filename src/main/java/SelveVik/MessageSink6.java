/*
 * Adds binding calls: three string forms keyed by parameter id, two byte-array forms without one.
 */
package SelveVik;

public interface MessageSink6 extends LogSink {

    void bindString(int parameterId, String value);

    void bindNString(int parameterId, String value);

    void bindClobString(int parameterId, String value);

    void bindBytes(byte[] value);

    void bindBlob(byte[] value);
}
