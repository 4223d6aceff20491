/*
 * Receives severity-tagged messages, one variant also carrying detail text.
 */
package SelveVik;

public interface MessageSink {
    void report(int severity, String message);

    void reportDetail(int severity, String message, String detail);

    void reportSecondary(int severity, String message);
}
