package SelveVik;

//Signer engine that creates and verifies signatures
public interface DsaEngine
{
	/**
	 * Must be called with key data before sign or verify.
	 */
	void initialize(DsaKeyData o) throws ProtocolException;

	void reset();

	DsaKeyData getKey();

	default DsaKeyData getKeyData() {
		return getKey();
	}

	//Creates a signature for the given input data.
	byte[] sign(byte[] data, String algorithm, int hashLength) throws ProtocolException;

	//Verifies the provided signature against the originData for the given algorithm.
	boolean verify(byte[] originData, byte[] encodedSignature, String algorithm)
		throws ProtocolException;
}
