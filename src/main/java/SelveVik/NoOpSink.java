package SelveVik;

/**
 * A writer that discards every row and never reports completion.
 */
public class NoOpSink implements CertificateTrustVerifier {

    public static final NoOpSink INSTANCE = new NoOpSink();

    private NoOpSink() {
    }

    @Override
    public void write(ConnectionLogger tabledef, byte[] key, Object node, boolean[] oversized) {
    }

    @Override
    public boolean isDone() {
        return false;
    }

}
