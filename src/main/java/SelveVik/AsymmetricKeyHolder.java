/*
 * Holds an asymmetric key pair and its size for subclasses to fill, and builds KeyFactory
 * instances for them, forcing the BCFIPS provider whenever the store's FIPS-compliant flag is set.
 */
package SelveVik;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Class that stores private and public keys, and provides key factory.
 */
abstract class AsymmetricKeyHolder
{
	protected PrivateKey privateKey = null;
	protected PublicKey publicKey = null;
	protected int keySize = 0;

	public PrivateKey getPrivateKey()
	{
		return privateKey;
	}

	public PublicKey getPublicKey()
	{
		return publicKey;
	}

	public int getKeySize()
	{
		return keySize;
	}

	public abstract int getKeyType();

	protected static KeyFactory getKeyFactory(String alg, String providerName) throws Exception
	{
		// In FIPS mode any caller-supplied provider name is replaced; otherwise a null or empty
		// name uses the default provider lookup.
		if (AbstractStore.fipsCompliantApi) {
			providerName = "BCFIPS";
		}
		if (providerName != null && providerName.length() > 0) {
			return KeyFactory.getInstance(alg, providerName);
		}
		return KeyFactory.getInstance(alg);
	}
}
