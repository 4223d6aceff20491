/*
 * Presents an elliptic-curve private scalar, two further coordinates and curve parameters as a
 * java.security ECPrivateKey. getEncoded caches nothing: each call builds fresh EcKeyParams from
 * the stored curve name and hands them to EcKeyEncoder.
 */
package SelveVik;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

class EcPrivateKeyImpl
implements ECPrivateKey {
	protected BigInteger privateScalar = null;
	protected BigInteger domainA = null;
	protected BigInteger domainB = null;
	private ECParameterSpec curveParams;
	private String oidName;

	public EcPrivateKeyImpl(BigInteger privateScalar, BigInteger domainA, BigInteger domainB, ECParameterSpec curveParams, String oidName) {
		this.privateScalar = privateScalar;
		this.domainA = domainA;
		this.domainB = domainB;
		this.curveParams = curveParams;
		this.oidName = oidName;
	}

	@Override
	public BigInteger getS() {
		return this.privateScalar;
	}

	@Override
	public String getAlgorithm() {
		return "";
	}

	@Override
	public String getFormat() {
		return "";
	}

	@Override
	public byte[] getEncoded() {
		EcKeyEncoder encoder = new EcKeyEncoder();
		encoder.key = new EcKeyParams();
		// The curve name is set before getFieldLength is read from the same params object.
		encoder.key.setCurveName(this.oidName);
		encoder.key.privateKey = EcKeyParams.toFixedLength(this.privateScalar.toByteArray(), encoder.key.getFieldLength());
		// domainA and domainB become publicX and publicY. BigInteger.toByteArray can add a leading
		// zero sign byte, and toFixedLength receives that output together with the field length.
		encoder.key.publicX = EcKeyParams.toFixedLength(this.domainA.toByteArray(), encoder.key.getFieldLength());
		encoder.key.publicY = EcKeyParams.toFixedLength(this.domainB.toByteArray(), encoder.key.getFieldLength());
		return encoder.encode();
	}

	@Override
	public ECParameterSpec getParams() {
		return this.curveParams;
	}
}
