/*
 * Forwards each RsaCryptoEngine call to an RsaEngine delegate, reordering or choosing arguments
 * where the delegate's signatures differ. setConfig replaces the delegate and caches the key data
 * that getConfig returns.
 */
package SelveVik;

public class CryptoProviderAdapter implements RsaCryptoEngine {

    RsaEngine engine = new RsaEngine(); // delegate

    // cached initialization keyPair data, used by getConfig()
    RsaKeyData keyPair = new RsaKeyData();

    @Override
    public void setConfig(RsaKeyData rsaKeyData) throws ProtocolException {
        // A new engine is built before the parameters are set, so the previous engine is no longer
        // used.
        engine = new RsaEngine();
        engine.setParameters(rsaKeyData);
        this.keyPair = rsaKeyData;
    }

    @Override
	public RsaKeyData getConfig() {
        return keyPair;
    }

	public RsaKeyData generateKeyPair(int keysize) throws ProtocolException {
       engine.setKeySize(keysize);
       // The generated parameters are returned but not stored in keyPair, so getConfig still
       // reports the data from the last setConfig.
       return engine.getParameters(true, false);
    }


    @Override
	public void reset() {
        engine.clearKeys();
    }

    @Override
    public byte[] encrypt(byte []ptext, boolean forSigning, byte []OAEPparam,
            String oaepHash, String mgfHash) throws ProtocolException {
        return engine.encrypt(ptext, forSigning, OAEPparam,  oaepHash,  mgfHash);
    }

    @Override
	public byte[] decrypt(byte []ctext, boolean forVerification, byte []OAEPparam,
            String oaepHash, String mgfHash) throws ProtocolException {
        return engine.decrypt(ctext, forVerification, OAEPparam,  oaepHash,  mgfHash);
    }

    @Override
	public byte[] sign(byte[] bsig, String mgfDigest, boolean rsaOaep, String hashToSign,
            int saltLen, boolean rsassaPss ) throws ProtocolException
    {
      // Only the PSS branch passes mgfDigest to the engine; the other overload doesn't take it.
      if (rsassaPss) {
        return engine.sign(bsig, mgfDigest,  rsaOaep, hashToSign, saltLen);
      } else {
        return engine.sign(bsig, rsaOaep, hashToSign, saltLen);
      }
    }

    @Override
	public boolean verify(byte[] signature, byte[] orgData, String mgfDigest, boolean rsaOaep, String hashToSign,
            int saltLen, boolean isVerifyPss )
            throws ProtocolException
    {
        // The engine takes the original data first and the signature third, the reverse of this
        // method's parameter order.
        return engine.verify(orgData, mgfDigest, signature, rsaOaep, hashToSign, saltLen, isVerifyPss);
    }
}
