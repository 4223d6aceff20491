package SelveVik;

/**
 * Base of the event listener interfaces: receives status messages and, while a secure
 * connection is set up, the certificate the remote host presented.
 */
public interface ProxyEventListener {
	public void onTlsStatus(String message);

	/**
	 * The remote host's certificate; set accept[0] to accept it. A listener that does not
	 * check certificates leaves the decision made so far as it is.
	 */
	public default void onCertificate(byte[] cert, String subject, String fingerprint, String certEncoded, boolean[] accept) {
		return;
	}
}
