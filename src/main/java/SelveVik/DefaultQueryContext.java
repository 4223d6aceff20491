package SelveVik;

/**
 * Query context with no behaviour of its own; everything comes from ClientConfigWrapper.
 */
public class DefaultQueryContext
        extends ClientConfigWrapper {

    /**
     * Initialize the instance without an event listener.
     */
    public DefaultQueryContext() {
        this(null);
    }

    /**
     * Initialize the instance; the listener gets the wrapper's events.
     */
    public DefaultQueryContext(final StatusListener6 listener) {
        super(listener);
    }

}
