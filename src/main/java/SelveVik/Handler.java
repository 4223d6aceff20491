package SelveVik;

/**
 * Receives incoming data from a ConnectionView.
 */
public interface Handler {

    /**
     * Handles the incoming data.
     *
     * @param stream the source to handle.
     */
    public void handle(ConnectionView stream);
}
