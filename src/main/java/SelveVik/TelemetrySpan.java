/*
 * No-op tracing span: the constructor ignores its argument, and enter, exit, the log and record
 * methods and finish all have empty bodies, so the alias methods do nothing either. Implementing
 * AutoCloseable lets a span sit in try-with-resources, where close calls finish.
 */
package SelveVik;

public class TelemetrySpan implements AutoCloseable {
    public TelemetrySpan(Object obj) {

    }
    public void enter() {}
    public void exit() {}
    public void logEntry(String label, String value) {}
    public void recordError(Throwable err) {}
    public void logError(Throwable err) {}
    public void logMessage(String msg) {}
    public void finish() {}
    // The names the statement, paging and OAuth code use for enter, logEntry and recordError.
    public void start() { enter(); }
    public void setAttribute(String label, String value) { logEntry(label, value); }
    public void setTag(String label, String value) { logEntry(label, value); }
    public void recordException(Throwable err) { recordError(err); }
    public void checkpoint() { logMessage("checkpoint"); }
    @Override
    public void close() {
        finish();
    }
}
