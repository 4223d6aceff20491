/*
 * Holds raw EdDSA public key bytes with their parameter spec behind the standard PublicKey
 * interface; getEncoded wraps the bytes in a PayloadMessage named by the identifier EdDsaKey
 * returns for the spec's algorithm.
 */
package SelveVik;

import java.security.PublicKey;
import java.util.Arrays;

class EdDsaPublicKey implements PublicKey
{
	private EdDsaParameterSpec params;
	/**
	 * Kept by reference and returned as is by getKeyBytes, so equals and hashCode follow any later
	 * change to the array.
	 */
	private byte[] keyBytes;

	public EdDsaPublicKey(byte[] keyBytes, EdDsaParameterSpec params)
	{
		this.params = params;
		this.keyBytes = keyBytes;
	}

	/**
	 * Eight bits per byte: a 32-byte key gives 256, and a null array gives 0.
	 */
	public int keySizeBits()
	{
		return keyBytes == null ? 0 : keyBytes.length * 8;
	}

	@Override
	public byte[] getEncoded()
	{
		PayloadMessage pm = new PayloadMessage();
		pm.name = EdDsaKey.oidForCurve(params.getAlgorithm());
		pm.payload = keyBytes;
		return pm.encode();
	}

	public EdDsaParameterSpec getSpec()
	{
		return params;
	}

	@Override
	public String getAlgorithm()
	{
		return "EdDSA";
	}

	@Override
	public String getFormat()
	{
		return "";
	}

	public byte[] getKeyBytes()
	{
		return keyBytes;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality compares key bytes only, and hashCode is derived from the same key bytes.
		if(!(obj instanceof EdDsaPublicKey)) return false;
		return ArrayUtil.contentEquals(this.getKeyBytes(), ((EdDsaPublicKey)obj).getKeyBytes());
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(keyBytes);
	}
}
