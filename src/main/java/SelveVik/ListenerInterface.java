/*
 * Callback set that extends TlsEventListener and reports messages, events, warnings, errors, a
 * start signal, name/value details, data chunks with offset and final/response flags, id ranges,
 * named values and four comparison counts.
 */
package SelveVik;

public interface ListenerInterface extends TlsEventListener
{
    void onMessage(int code, String message);

    void onEvent(String name, int code, String message);

    void onWarning(int code, String message);

    void onError(int code, String message);

    void onStart();

    void onDetail(int code, String name, String value);

    void onData(int id, String name, int offset, byte[] data, boolean isFinal, boolean requireResponse);

    void onRange(String id, int min, int max);

    void onNamed(String id, int value);

    void onCounts(int missingLen, int mismatchLen, int cmpLen, int diffPos);

    void onDataAlt(int id, String name, int offset, byte[] data, boolean isFinal, boolean requireResponse);
}
