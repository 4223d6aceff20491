package SelveVik;

/**
 * The events of the AS4 client (As4Client) that its handler receives. As4Client hands each of these
 * on to the handler it was created with; the TLS server certificate and status events
 * (TlsEventListener's onServerCertificate and onTlsStatus) reach the handler from SecureTcpClient directly.
 */
public interface RowWriter extends TlsEventListener
{
	/** Connected: status code and description. */
	void startGroup(int statusCode, String description);

	/** Disconnected: status code and description. */
	void endGroup(int statusCode, String description);

	/** A transfer ended (direction: 0 request, 1 response). */
	void openLevel(int direction);

	/** An error: code and description. */
	void writeIndexed(int errorCode, String description);

	/** A response header field and its value. */
	void writeNamedValue(String field, String value);

	/** A log line: the level name and the message. */
	void writeAttribute(String logLevel, String message);

	/** The key an encrypted message was encrypted for: issuer, serial number, subject key identifier, algorithm. */
	void writeTextElement(String issuer, String serialNumber, String subjectKeyIdentifier, String encryptionAlgorithm);

	/** A cookie the server set: name, value, expires, domain, path, secure. */
	void writeFlaggedElement(String name, String value, String expires, String domain, String path, boolean secure);

	/** The signer of a signed message: issuer, serial number, subject key identifier, the encoded certificate if known. */
	void writeBinaryElement(String issuer, String serialNumber, String subjectKeyIdentifier, byte[] certEncoded);

	/** A transfer started (direction). */
	void closeLevel(int direction);

	/** A UsernameToken to check: user, password (the handler may set [0]), password type, accept flag [0]. */
	void writeArrayElement(String user, String[] password, String passwordType, boolean[] accept);

	/** Transfer progress: direction, bytes so far, percent done (-1 when unknown), the data. */
	void writeBlob(int direction, long bytesTransferred, int percentDone, byte[] data);
}
