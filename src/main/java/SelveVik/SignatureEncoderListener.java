package SelveVik;

/** Common interface for receiving events. */
public interface SignatureEncoderListener {
    void onEvent(int number, String text);

    /**
     * The flags array goes with the packet id, advice and size.
     */
    void onPacket(long id, int advice, int size, boolean[] flags);

    void onMessage(String text);
}
