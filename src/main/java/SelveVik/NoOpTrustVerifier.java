package SelveVik;

/**
 * A writer that discards every row and never reports completion.
 */
public class NoOpTrustVerifier implements CertificateTrustVerifier {

    public static final NoOpTrustVerifier INSTANCE = new NoOpTrustVerifier();

    private NoOpTrustVerifier() {
    }

    @Override
    public void write(ConnectionLogger tabledef, byte[] key, Object node, boolean[] oversized) {
    }

    @Override
    public boolean isDone() {
        return false;
    }

}
