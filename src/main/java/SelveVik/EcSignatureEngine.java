/*
 * Implements EdDsaEngine over the platform EC signer, AsymmetricCryptoSigner, for non-Edwards
 * curves only. initEdDsa or generateKey must run first, because each creates the signer that sign,
 * verify, reset, setSize and both derive methods call through; before that engine is null. The
 * flag-based sign and verify methods always throw. params holds the key given to initEdDsa, while
 * generateKey returns the exported key without storing it there.
 */
package SelveVik;

public class EcSignatureEngine implements EdDsaEngine {
	AsymmetricCryptoSigner engine = null;
	EcKeyParams params = new EcKeyParams();
	private String provider = "";

	public void setProvider(String value) {
		this.provider = value;
	}

	@Override
	public void initEdDsa(EcKeyParams key) throws ProtocolException {
		// Edwards keys are rejected before a new signer is made, so any earlier engine and params
		// stay in place.
		if (key.isEdwards())
			throw new ProtocolException("EdDSA is not supported in the platform crypto implementations");

		engine = new AsymmetricCryptoSigner("EC", provider);
		engine.importKey(key);
		this.params = key;
	}

	@Override
	public void reset() {
		engine.clearKeys();
	}

	@Override
	public EcKeyParams getParams() {
		return params;
	}

	public EcKeyParams generateKey(int curveId) throws ProtocolException {
		// EdDSA curve ids
		switch (curveId) {
			case 3:
			case 4:
			case 5:
			case 6:
				throw new ProtocolException("Generating EdDSA is not supported in the Java platform implementation.");
		}

		engine = new AsymmetricCryptoSigner("EC", provider);
		engine.setCurveId(curveId);

		// The exported key is only returned, so getParams still reports the key from the last
		// initEdDsa.
		return (EcKeyParams) engine.exportKey(true);
	}

	@Override
	public void setSize(int value) {
		engine.setEncodingMode(value);
	}

	@Override
	public byte[] sign(byte[] hash) throws ProtocolException {
		return engine.signHash(hash, "");
	}

	@Override
	public boolean verify(byte[] hash, byte[] signature) throws ProtocolException {
		return engine.verifyHash(hash, "", signature);
	}

	@Override
	public byte[] signWithFlag(byte[] data, boolean forPrehash, byte[] prehash) throws ProtocolException {
		throw new ProtocolException("EdDSA: Platform implementation does not support EdDSA.");
	}

	@Override
	public boolean verifyWithFlag(byte[] data, byte[] signature, boolean forPrehash, byte[] prehash) throws ProtocolException {
		throw new ProtocolException("EdDSA: Platform implementation does not support EdDSA.");
	}

	@Override
	public byte[] deriveKeyInt(EcKeyParams other, int otherAgreementKey, byte[] kdfMethod, byte[] mdMethod, byte[] psMethod) throws ProtocolException {
		return engine.deriveKeyWithKdf(other, otherAgreementKey, kdfMethod, mdMethod, psMethod);
	}

	@Override
	public byte[] deriveKeyString(EcKeyParams other, String kdfHash, byte[] kdfMethod, byte[] mdMethod, byte[] psMethod, byte[] partyASupplements, byte[] partyBSupplements) throws ProtocolException {
		return engine.deriveSharedSecret(other, kdfHash, kdfMethod, mdMethod, psMethod, partyASupplements, partyBSupplements);
	}
}
