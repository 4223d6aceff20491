package SelveVik;

/**
 * Checks a server certificate chain; isVerifying reports whether it checks at all (a verifier that
 * does not leave the certificate to be only logged).
 */
public interface CertificateTrustVerifier {

	public void verifyChain(ConnectionLogger lg, byte[] bs, Object metadata, boolean[] enabledRefs);

	public boolean isVerifying();
	
}
