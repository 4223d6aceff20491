package SelveVik;

/**
 * Lifecycle implementation whose methods do nothing.
 */
class NoopCloseable implements Lifecycle {
    @Override
    public void stop() throws CodedException2 {
        /* Do nothing */
    }

    /**
     * Does nothing.
     */
    @Override
    public void start() {
    }
}
