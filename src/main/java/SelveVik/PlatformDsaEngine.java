/*
 * Adapts an AsymmetricCryptoSigner for DSA to the DsaEngine interface. setAlgorithm must come
 * before initialize, which builds the signer and imports the key. sign, verify and reset then
 * delegate to that signer.
 */
package SelveVik;

public class PlatformDsaEngine implements DsaEngine
{
	AsymmetricCryptoSigner signer;
	DsaKeyData key;
	private String algorithm = "";

	public PlatformDsaEngine()
	{
		signer = null;
		key = new DsaKeyData();
	}

	public void setAlgorithm(String value)
	{
		algorithm = value;
	}

	public void initialize(DsaKeyData value) throws ProtocolException
	{
		signer = new AsymmetricCryptoSigner("DSA", algorithm);
		signer.importKey(value);
		key = value;
	}

	public DsaKeyData getKey()
	{
		return key;
	}

	public void reset()
	{
		// Requires initialize first, since signer is null until then.
		signer.clearKeys();
	}

	public byte[] sign(byte[] input, String hashOid, int padMode) throws ProtocolException
	{
		return signer.signHash(input, hashOid);
	}

	public boolean verify(byte[] hash, byte[] input, String hashOid) throws ProtocolException
	{
		return signer.verifyHash(input, hashOid, hash);
	}
}
