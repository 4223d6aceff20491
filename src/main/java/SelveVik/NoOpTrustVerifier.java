package SelveVik;

/**
 * A verifier that checks nothing: it ignores every certificate chain and reports that it does not
 * verify.
 */
public class NoOpTrustVerifier implements CertificateTrustVerifier {

    public static final NoOpTrustVerifier INSTANCE = new NoOpTrustVerifier();

    private NoOpTrustVerifier() {
    }

    @Override
    public void verifyChain(ConnectionLogger tabledef, byte[] key, Object node, boolean[] oversized) {
    }

    @Override
    public boolean isVerifying() {
        return false;
    }

}
