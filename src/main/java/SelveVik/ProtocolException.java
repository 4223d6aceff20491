package SelveVik;

/**
 * Checked exception with an optional detail message.
 */
public class ProtocolException extends Exception {

    /**
     * Creates a new instance of <code>ProtocolException</code> without detail message.
     */
    public ProtocolException() {
    }


    /**
     * Creates a new instance of <code>ProtocolException</code> with the specified detail message.
     *
     * @param log0 the detail message.
     */
    public ProtocolException(final String log0) {
        // The message may be null, and it is passed on unchanged to Exception.
        super(log0);
    }
}
