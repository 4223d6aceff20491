/*
 * Sink for typed values. The byte writers take a slice given by offset and length, and they and
 * writeLob are the only methods declared to throw ProtocolException; the set methods take boolean
 * options.
 */
package SelveVik;

interface ValueWriter3 {
    void writeBytes(byte[] value, int offset, int length)
        throws ProtocolException;
    void writeBytesTyped(byte[] value, int offset, int length,
        int typeId)
        throws ProtocolException;
    void writeLob(ByteTransport value)
        throws ProtocolException;

    void writeString(String value);
    void writeNString(String value);
    
    void writeBoolean(boolean value);
    void writeDate(CertStoreConfig value);
    void writeObject(Object value);
    void writeInt(int value);
    void writeRef(CertificateSelector value);
    void setNullable(boolean value);
    void setUnsigned(boolean value);
    void writeValue(Object value);
    void setStrict(boolean value);
}
