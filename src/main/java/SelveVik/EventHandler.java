package SelveVik;

/**
 * Generic interface to handle events. The data varies with the event.
 */
public interface EventHandler {

    /**
     * Handle an incoming event.
     *
     * @param eventName The event that occurred.
     * @param data      The event data.
     */
    void handle(String eventName, Object[] data);
}
