/*
 * Declares a logging target that takes events, errors, codes, details and trace records as
 * separate string and integer arguments instead of a formatted message, plus a flush operation.
 * The interface fixes only the argument shapes; what each field means is left to implementations.
 */
package SelveVik;

public interface DiagnosticSink {
    void    logEvent(String name, String param1, int value, String param2);
    void    logPair(String key1, String key2, String value);
    void    flush();
    void    logError(String name, String param1, int value, String param2);
    void    logCode(int value, String name);
    void    logDetail(String key, String value);
    void    logFull(String key1, String key2, String value, String value2);
    void    logInfo(String key1, String key2, String value);
    void    logDebug(String key1, String key2, String value);
    void    logText(String text);
    void    logTrace(String key1, String key2, String value, String value2);
    void    logRecord(int value, String key1, int value2, String key2, String value3, String value4, String value5, int value6);
}
