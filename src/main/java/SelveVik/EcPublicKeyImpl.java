package SelveVik;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * Public key holding an affine point, its curve parameters and a curve name; the name, not the
 * parameters, drives encoding and equality.
 */
class EcPublicKeyImpl implements ECPublicKey {

  private ECPoint a_point;
  /** Curve Parameter specification */
  private ECParameterSpec a_params;

  private String a_curveName;

  public EcPublicKeyImpl(BigInteger x, BigInteger y, ECParameterSpec params, String curveName){
    a_point = new ECPoint(x,y);
    a_params = params;
    a_curveName = curveName;
  }

  /** Returns the Q point. */
  @Override
 public ECPoint getW() { return a_point; }

  /** Returns the algorithm: "ECC". */
  @Override
 public String getAlgorithm() { return "ECC"; }

  /** Returns the encoding format name, which is empty. */
  @Override
 public String getFormat() { return ""; }

  /** Returns the curve name together with the encoded point. */
  @Override
 public byte[] getEncoded() {
    EcKeyParams params = new EcKeyParams();
    params.setCurve(a_curveName);

    // toByteArray may add a leading sign byte or drop leading zeros, so each coordinate is fitted
    // to the curve's field length before the point is encoded.
    params.publicX = EcKeyParams.fitToLength(a_point.getAffineX().toByteArray(),params.getFieldLength());
    params.publicY = EcKeyParams.fitToLength(a_point.getAffineY().toByteArray(),params.getFieldLength());
    // The false argument is passed to encodePoint for the point encoding.
    byte[] encPoint = params.encodePoint(false);

    EcKeyInfo keyInfo = new EcKeyInfo();
    keyInfo.curveName = a_curveName;
    keyInfo.publicKey = encPoint;

    return keyInfo.encode();

  }

  /** Returns the associated EC Parameter specification */
  @Override
 public ECParameterSpec getParams() { return a_params; }

  /** Compares this public key to another public key. Returns true only
  if the other key is also an EcPublicKeyImpl with the same point and curve name. */
  @Override
 public boolean equals(Object other) {

    // Keys of other ECPublicKey classes never compare equal, even with the same point.
    if(!(other instanceof EcPublicKeyImpl))
      return false;

    EcPublicKeyImpl compare_this = (EcPublicKeyImpl) other;

    // A null curve name here throws, although hashCode tolerates a null name.
    return ((a_point.getAffineX().equals(compare_this.a_point.getAffineX())) &&
            (a_point.getAffineY().equals(compare_this.a_point.getAffineY()))  &&
            (a_curveName.equals(compare_this.a_curveName)));
  }

  /** Computes the hash code from the point and the curve name. */
  @Override
 public int hashCode() {
    return a_point.hashCode() * 31 + (a_curveName != null ? a_curveName.hashCode() : 0);
  }


}
