package SelveVik;

/**
 * The QueryCancelFlag class allows users of a connector to cancel any running operation.
 */

public class QueryCancelFlag {

    /**
     * Starts false. Cancellation stays set until reset() is called, so every later check throws.
     */
    private boolean cancelled;

    /**
     * Sets the CancelFlag to cancelled which makes the next check throw.
     */
    public void cancel() {
        this.cancelled = true;
    }

    /**
     * Checks if the user has cancelled the query and throws if they have.
     *
     * @throws QueryCancelledException
     */
    public void checkCancelled() throws Exception {
        if (this.cancelled) {
            throw new QueryCancelledException();
        }
    }

    /**
     * Reset the CancelFlag to not being cancelled.
     */
    public void reset() {
        this.cancelled = false;
    }
}
