package SelveVik;

/**
 * Callback for coded messages.
 */
public interface MessageListener4 {
    void onEvent(int messageCode, String message);
}
