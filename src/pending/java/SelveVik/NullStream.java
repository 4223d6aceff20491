package SelveVik;

/**
 * Stream sink with a no-op {@code close()} and a length of -1.
 */
final class NullStream extends StreamSink {

    /**
     * Passes a null underlying stream to the base sink.
     */
    public NullStream() {
        super(null);
    }

    @Override
    public void close() throws RuntimeException {
    }

    @Override
    public long length() {
        // -1 signals that the length is unknown.
        return -1;
    }
}
