package SelveVik;

/**
 * HMAC engine over SHA384; the no-argument constructor passes a null secret.
 */
public class Sha384Digest2 extends HmacEngine {

  public Sha384Digest2() throws ProtocolException {
    this(null);
  }

  public Sha384Digest2(byte[] secret) throws ProtocolException {
    super("SHA384", secret);
  }

}
