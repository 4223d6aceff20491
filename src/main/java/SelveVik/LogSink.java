package SelveVik;

/**
 * Sink for log output; callers in this package check the level and isEnabled before calling log.
 */
public interface LogSink {
    
    public void writeBytes(String outputPrefix, byte[] message, int offset, int length);
    
    /**
     * Tests whether logging is enabled
     */
    public boolean isEnabled();
    
    public void appendBytes(String eventType, byte[] annotations, int offset, int length);

    /**
     * Gets the current log level
     */
    public int getLevel();
 
    /**
     * Posts a custom entry to the log 
     */
     public void log(int type, String payload, String metadata);
}
