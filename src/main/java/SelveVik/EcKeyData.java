/*
 * Holds the parts of an EC key (public point coordinates, private scalar, curve id) and builds key
 * objects from them. Static helpers convert between curve ids, names, OIDs and java.security
 * ECParameterSpec objects. A curveId of -1 means no curve is set throughout.
 */
package SelveVik;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

class EcKeyData extends AsymmetricKeyHolder
{
	public BigInteger publicPointX = null;
	public BigInteger publicPointY = null;
	public BigInteger privateScalar = null;

	/**
	 * -1 means unset: initFromData rejects it, getKeyType returns 0 and getCurveName returns null.
	 */
	public int curveId = -1;

	public EcKeyData() {
		this.keySize = 3;
	}

	public void initFromData(String data) throws ProviderException	{
		if (this.curveId == -1)
		{
			throw new ProviderException(280, "EC key data contained no EC parameter.");
		}

		// At least a complete public point or a private scalar is required.
		if (((this.publicPointX == null) || (this.publicPointY == null)) && (this.privateScalar == null))
		{
			throw new ProviderException(280, "EC key data contained no public or private values.");
		}

		try
		{
			String curveName = EcKeyParams.getName(this.curveId);
			ECParameterSpec spec = getCurveSpec(this.curveId);
			// A public key is built only when both coordinates exist. A private key is built
			// whenever the scalar exists, with the coordinates passed on even if they are null.
			if ((this.publicPointX != null) && (this.publicPointY != null)) {
				this.publicKey = new EcPublicKeyImpl(
					this.publicPointX, this.publicPointY,
					spec, curveName);
			}

			if (this.privateScalar != null)
				this.privateKey = new EcPrivateKeyImpl(this.privateScalar, this.publicPointX, this.publicPointY, spec, curveName);

		}
		catch (Exception e)
		{
			// Any failure is reported as code 280 with a generic message, and the original
			// exception is not attached.
			throw new ProviderException(280, "Could not validate EC key data.");
		}
	}

	@Override
	public int getKeyType()
	{
		if (this.curveId != -1)
			return EcKeyParams.getKeyType(this.curveId);
		return 0;
	}

	public static ECParameterSpec getCurveSpec(int curveId)
	{
		// ProtocolException is rethrown as ProviderException code 280 with the same message, so
		// callers need not declare it.
		try {
			return getCurveParameters(curveId);
		} catch (ProtocolException e) {
			throw new ProviderException(280, e.getMessage());
		}
	}

	public static ECParameterSpec getCurveParameters(int curveId)
			throws ProtocolException
	{
		EcCurve curve = EcCurve.fromOid(EcKeyParams.getOid(curveId));

		if (curve == null) {
			throw new ProtocolException("Error decoding key: Unsupported EC curve.");
		}

		// BigInteger(1, bytes) reads each curve byte array as unsigned, so a leading byte such as
		// 0x80 still gives a positive number. The null argument means the curve has no seed.
		EllipticCurve ellipticCurve = new EllipticCurve(
				new ECFieldFp(new BigInteger(1, curve.prime)),
				new BigInteger(1, curve.coefficientA),
				new BigInteger(1, curve.coefficientB), null);

		return new ECParameterSpec(ellipticCurve, new ECPoint(
			new BigInteger(1, curve.generatorX),
			new BigInteger(1, curve.generatorY)), new BigInteger(1, curve.order),
			curve.cofactor);
	}

	public static int getCurveIdByName(String name)
	{
		return EcKeyParams.getCurveId(name);
	}

	public static String getCurveName(int curveId) {
		if (curveId == -1) {
			return null;
		}

		// Ids 0, 1 and 2 map to fixed names, and any other id is resolved through EcKeyParams.
		if (curveId == 0)
			return "nistp256";
		if (curveId == 1)
			return "nistp384";
		if (curveId == 2)
			return "nistp521";
		return EcKeyParams.getIdentifier(curveId);
	}

	public static int getCurveIdFromSpec(ECParameterSpec spec)
	{
		if (spec == null) {
			return -1;
		}

		// The field is cast to ECFieldFp, so a spec over any other field type throws
		// ClassCastException. The spec's numbers are re-encoded into an EcCurve whose OID selects
		// the id.
		ECFieldFp field = (ECFieldFp)spec.getCurve().getField();
		EcCurve curve = new EcCurve(
			encodeInteger(field.getP()),
			encodeInteger(spec.getCurve().getA()),
			encodeInteger(spec.getCurve().getB()),
			encodeInteger(spec.getGenerator().getAffineX()),
			encodeInteger(spec.getGenerator().getAffineY()),
			encodeInteger(spec.getOrder()),
			spec.getCurve().getSeed());

		return EcKeyParams.getCurveIdByOid(curve.getOid());
	}

	protected static byte[] encodeInteger(BigInteger value)
	{
		if (value == null) {
			return null;
		}
		// toByteArray uses two's complement and may add a leading zero byte; for example, 255
		// gives {0x00, 0xFF}.
		return value.toByteArray();
	}
}
