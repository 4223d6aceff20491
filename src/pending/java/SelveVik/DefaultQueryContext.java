package SelveVik;

/**
 * Query context with no behaviour of its own; everything comes from ClientConfigWrapper.
 */
public class DefaultQueryContext
        extends ClientConfigWrapper {

    /**
     * Initialize the instance without a progress listener.
     */
    public DefaultQueryContext() {
        this(null);
    }

    /**
     * Initialize the instance.
     */
    public DefaultQueryContext(final ProgressListener progressListener) {
        super(progressListener);
    }

}
