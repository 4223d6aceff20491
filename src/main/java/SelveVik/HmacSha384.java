package SelveVik;

/**
 * HMAC engine over SHA384; the no-argument constructor passes a null secret.
 */
public class HmacSha384 extends HmacEngine {

  public HmacSha384() throws ProtocolException {
    this(null);
  }

  public HmacSha384(byte[] secret) throws ProtocolException {
    super("SHA384", secret);
  }

}
