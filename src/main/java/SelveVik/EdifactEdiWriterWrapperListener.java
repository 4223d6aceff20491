package SelveVik;

/**
 * Receives the parts of a result.
 */
public interface EdifactEdiWriterWrapperListener {
    /** Processes error response. @param errorCode error code @param errorMessage description */
    void reportError(int errorCode, String errorMessage);

    /** Processes result data packet. @param packetData binary packet data */
    void onData(byte[] packetData);

    /** Processes result header. */
    void onHeader(int packetType, String packetLength, int columnCount, String columnName, String typeSpec, String typeCategory, int flags);
}
