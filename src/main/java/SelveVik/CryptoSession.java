/*
 * Declares a key session. init loads the EcKeyParams that getParams returns. The session then
 * encrypts, signs and verifies hashes, with optional salt and trailer handling, and derives keys
 * from a peer's parameters. Each of these may throw CertificateParseException.
 */
package SelveVik;

/**
 * CryptoSession - Interface for managing a cryptographic session.
 */
public interface CryptoSession {
	public void init( EcKeyParams params) throws CertificateParseException;
	public void reset();
	public EcKeyParams getParams();
	public void setKeySize(int size);
	public byte[] encrypt(byte[] message) throws CertificateParseException;
	public boolean verify( byte[] hashText, byte[] signature)
		throws CertificateParseException;
	public byte[] sign(byte[] hashText, boolean saltAndTrailer, byte[] salt)
		throws CertificateParseException;
	public boolean verify(byte[] hashText, byte[] signature, boolean trailer,
		byte[] salt) throws CertificateParseException;
	/**
	 * The first overload asks for the output length in bytes; the second takes a name, key seed
	 * and namespace instead.
	 */
	public byte[] deriveKey( EcKeyParams peerParams, int lengthBytes,
		byte[] algorithm, byte[] salt, byte[] sharedInfo)
		throws CertificateParseException;
	public byte[] deriveKey( EcKeyParams peerParams, String name,
		byte[] keySeed, byte[] namespace, byte[] algorithm, byte[] salt,
		byte[] sharedInfo) throws CertificateParseException;
}
