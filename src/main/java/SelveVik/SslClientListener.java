/*
 * Callback interface that receives error, warning, failure and status codes, data and entry
 * payloads, text and an end signal.
 */
package SelveVik;

public interface SslClientListener {

    void onError(int ec, String loc);

    void onStatus(String id, int ec, String loc);

    void onData(byte[] id, boolean body);

    void onWarning(int ec, String loc);

    void onFailure(int ec, String loc);

    void onEnd();

    void onEntry(byte[] id, String abs, String rel, String body, boolean[] ex);

    void onText(String text);
}
