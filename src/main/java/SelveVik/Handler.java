package SelveVik;

/**
 * Receives incoming data from a MetadataSource3.
 */
public interface Handler {

    /**
     * Handles the incoming data.
     *
     * @param stream the source to handle.
     */
    public void handle(MetadataSource3 stream);
}
