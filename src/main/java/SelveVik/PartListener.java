package SelveVik;

/**
 * Interface used to handle
 * event callbacks on a multi-part data stream.
 */

public interface PartListener extends WebSocketListener {
    /**
     * Callbacks fired while a multi-part stream is processed, one for each kind of item found.
     */
    public void onAttachment(String filename, int size, String contentType);
    public void onFlags(String mask, int numBools, boolean[] flags);
    public void onData(String label, byte[] data);
    public void onPart(String contentType, int size, String hdrsTxt);
    public void onField(String name, int size, String value);
    public void onEnd(String eventId);
    public void onPair(String type, String val);
}
