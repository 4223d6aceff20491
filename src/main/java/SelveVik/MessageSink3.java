package SelveVik;

/**
 * Receives messages and counts.
 */
public interface MessageSink3 {
    /**
     * Receives a message together with its protocol code.
     */
    public void onMessage(int protocol, String message);
    
    /**
     * Receives a position and a size.
     */
    public void onCount(long pos, int size);
    
}
