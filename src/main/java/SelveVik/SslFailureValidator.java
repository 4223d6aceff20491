/*
 * A single stateless verifier that fails every check. verifyChain sets cpMapping[0] to false and
 * logs a configuration error, and isVerifying always returns true.
 */
package SelveVik;

public class SslFailureValidator implements CertificateTrustVerifier
{
    public static final SslFailureValidator INSTANCE = new SslFailureValidator();

    private SslFailureValidator() {
    }

    @Override
    public void verifyChain( ConnectionLogger logger, byte[] message, Object record, boolean[] cpMapping ) {
        cpMapping[0] = false;
        logger.logMessage( 1, Messages.ERROR,
                "Cannot validate SSL connection due to configuration error. See the log for details." );
    }

    @Override
    public boolean isVerifying() {
        return true;
    }
}
