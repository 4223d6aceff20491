/*
 * Holds RSA key components as public BigIntegers and turns them into JCA key objects in loadKeys.
 * A public key is built from the modulus and public exponent. A private key takes the CRT form
 * when the public exponent and both primes are present, and otherwise uses only the modulus and
 * private exponent. Any failure while building becomes ProviderException 280. getKeyType reports
 * the modulus bit length, or 0 with no modulus.
 */
package SelveVik;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

class RsaKey extends AsymmetricKeyHolder
{
	public BigInteger modulus = null;
	public BigInteger publicExponent = null;
	public BigInteger privateExponent = null;
	public BigInteger primeP = null;
	public BigInteger primeQ = null;
	public BigInteger primeExponentP = null;
	public BigInteger primeExponentQ = null;
	public BigInteger crtCoefficient = null;

	public RsaKey() { this.keySize = 1; }

	public void loadKeys(String providerName) throws ProviderException
	{
		if (this.modulus == null) throw new ProviderException(280, "RSA key data contained no modulus.");
		// At least one exponent is required, since the modulus alone yields no key.
		if (this.publicExponent == null && this.privateExponent == null) throw new ProviderException(280, "RSA key data contained no public or private values.");

		try
		{
			KeyFactory fact = getKeyFactory("RSA", providerName);

			if (this.publicExponent != null)
			{
				this.publicKey = fact.generatePublic(new RSAPublicKeySpec(this.modulus, this.publicExponent));
			}
			if (this.privateExponent != null)
			{
				// Missing CRT values are derived and stored back into the fields: dP = d mod
				// (p-1), dQ = d mod (q-1), and qInv = q^-1 mod p. For d = 7 and p = 5, dP is 7 mod
				// 4 = 3.
				if (this.publicExponent != null && this.primeP != null && this.primeQ != null)
				{
					if (this.primeExponentP == null) this.primeExponentP = this.privateExponent.mod(this.primeP.subtract(BigInteger.ONE));
					if (this.primeExponentQ == null) this.primeExponentQ = this.privateExponent.mod(this.primeQ.subtract(BigInteger.ONE));
					if (this.crtCoefficient == null) this.crtCoefficient = this.primeQ.modInverse(this.primeP);
					this.privateKey = fact.generatePrivate(new RSAPrivateCrtKeySpec(this.modulus, this.publicExponent, this.privateExponent, this.primeP, this.primeQ, this.primeExponentP, this.primeExponentQ, this.crtCoefficient));
				}
				else
				{
					this.privateKey = fact.generatePrivate(new RSAPrivateKeySpec(this.modulus, this.privateExponent));
				}
			}
		}
		catch (Exception ex) { throw new ProviderException(280, "Could not validate RSA key data."); }

	}

	@Override
	public int getKeyType() { return (this.modulus != null) ? this.modulus.bitLength() : 0; }
}
