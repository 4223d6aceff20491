/*
 * Forwards written bytes to a TLS connection only while the key has no active connection or its
 * connection is allowed; otherwise the bytes are dropped without error. A CodedException from send
 * surfaces as a RuntimeException that keeps it as the cause.
 */
package SelveVik;

final class FilteredOutput extends ClientOutput
{
    private final TlsServerConnection sink;
    private final String key;
    private final ConnectionManager store;
    
    public FilteredOutput(final String key, final ConnectionManager store, final TlsServerConnection sink) {
        this.key = key;
        this.store = store;
        this.sink = sink;
    }
    
    @Override
    public void write(final byte[] array, final int n, final int n2) throws RuntimeException {
        if (this.store.findActiveConnection(this.key) == null || this.store.isConnectionAllowed(this.key)) {
            try {
                this.sink.send(array, n, n2);
            } catch (CodedException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }
}
