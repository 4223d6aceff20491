/*
 * Holds raw EdDSA private and public key bytes with their curve parameters; getEncoded packs both
 * into a PrivateKeyInfo whose algorithm is the identifier mapped from the curve.
 */
package SelveVik;

import java.security.PrivateKey;

/**
 * EdDSA private key.
 */
class EdDsaPrivateKey implements PrivateKey {

	private byte[] privateKey;

	private byte[] publicKey;

	private String name;

	private EdDsaParameterSpec curve;

	public EdDsaPrivateKey(byte[] privateKey, byte[] publicKey, String algorithmName, EdDsaParameterSpec curve) {
		this.curve = curve;
		this.privateKey = privateKey;
		this.publicKey = publicKey;
		this.name = algorithmName;
	}

	/**
	 * Size in bits from the private key bytes, 0 when absent; for example 32 bytes give 256.
	 */
	public int bitLength() {
		return privateKey == null ? 0 : privateKey.length * 8;
	}

	@Override
	public byte[] getEncoded() {
		PrivateKeyInfo keyInfo = new PrivateKeyInfo();
		keyInfo.algorithm = EdDsaKey.oidForCurve(curve.getAlgorithm());
		keyInfo.privateKey = privateKey;
		keyInfo.publicKey = publicKey;
		return keyInfo.encode();
	}

	/**
	 * Returns the stored array itself, so a caller's changes alter this key.
	 */
	public byte[] getPrivateKeyBytes() {
		return privateKey;
	}

	public EdDsaParameterSpec getCurve() {
		return curve;
	}

	@Override
	public String getAlgorithm() {
		return "EdDSA";
	}

	@Override
	public String getFormat() {
		return "";
	}
}
