/*
 * Implements RsaCryptoEngine on an AsymmetricCryptoSigner created for "RSA" with the provider name
 * given to setProvider. setConfig and generateKeyPair each build a new signer, so the provider
 * must be set before them to take effect. Encryption and decryption go to the signer's key wrap
 * and unwrap calls, and signing and verifying go to its hash and stream methods. The signer is
 * null until one of those two methods runs, so the other calls need one of them first.
 */
package SelveVik;

import java.io.InputStream;

public class RsaCryptoProvider implements RsaCryptoEngine {

    AsymmetricCryptoSigner rsaEngine = null;
    RsaKeyData keyPair = new RsaKeyData();
    private String provider = "";

    public void setProvider(String provider)  {
        this.provider = provider;
    }

    @Override
    public void setConfig(RsaKeyData rsaKeyData) throws ProtocolException  {
        rsaEngine = new AsymmetricCryptoSigner("RSA", provider);
        rsaEngine.importKey(rsaKeyData);
        // Only setConfig records key data for getConfig; generateKeyPair leaves keyPair unchanged.
        this.keyPair = rsaKeyData;
    }

    @Override
	public RsaKeyData getConfig()  {
        return keyPair;
    }

	public RsaKeyData generateKeyPair(int keysize) throws ProtocolException  {
        rsaEngine = new AsymmetricCryptoSigner("RSA", provider);
        rsaEngine.setKeySize(keysize);
        // The exported key is cast to RsaKeyData before it is returned.
        return (RsaKeyData)rsaEngine.exportKey(true);
    }

    @Override
	public void reset()  {
        rsaEngine.clearKeys();
    }

    @Override
	public byte[] encrypt(byte []ptext, boolean forSigning, byte []OAEPparam,
            String oaepHash, String mgfHash) throws ProtocolException  {
        return rsaEngine.wrapKey(ptext, forSigning, OAEPparam, oaepHash, mgfHash);
    }

    @Override
	public byte[] decrypt(byte []ctext, boolean forVerification, byte []OAEPparam,
            String oaepHash, String mgfHash) throws ProtocolException  {
        return rsaEngine.unwrapKey(ctext, forVerification, OAEPparam, oaepHash, mgfHash);
    }

    public byte[] decryptFromStream(InputStream ds, String hash, boolean doOaep, int saltLen) throws ProtocolException  {
        // Gets its result from the signer's signStream over the stream, not from a decryption
        // call.
        return rsaEngine.signStream(hash, ds, doOaep, saltLen);
    }

    @Override
	public byte[] sign(byte[] hashval, String hash, boolean doOaep, String mgfHash, int saltLen, boolean rsassa)
            throws ProtocolException  {

        return rsaEngine.signHash(hashval, hash, doOaep, mgfHash, saltLen, rsassa);
    }

    public boolean verifyStream(byte[] signature, InputStream ds, String hash, boolean useOaep, int saltLen)
            throws ProtocolException  {
        // The signer takes the stream first and the signature third.
        return rsaEngine.verifyStream(ds , hash, signature, useOaep, saltLen);
    }

    @Override
	public boolean verify(byte[] signature, byte[] hashval, String hash, boolean doOaep, String mgfHash, int saltLen,
            boolean isRsassaPss )
            throws ProtocolException  {
        return rsaEngine.verifyHash(hashval, hash, signature, doOaep, mgfHash, saltLen, isRsassaPss);
    }
}
