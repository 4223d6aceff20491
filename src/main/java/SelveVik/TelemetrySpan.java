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
    @Override
    public void close() {
        finish();
    }
}
