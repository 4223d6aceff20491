package SelveVik;

/**
 * Sink for written results; isDone reports whether it accepts more.
 */
public interface CertificateTrustVerifier {

	public void write(ConnectionLogger lg, byte[] bs, Object metadata, boolean[] enabledRefs);

	public boolean isDone();
	
}
