package SelveVik;

/**
 * Receives messages and counts.
 */
public interface SymmetricCipherListener {
    /**
     * Receives a message together with its protocol code.
     */
    public void onMessage(int protocol, String message);
    
    /**
     * Receives a position and a size.
     */
    public void onCount(long pos, int size);
    
}
