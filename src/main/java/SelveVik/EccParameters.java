/*
 * Holds the state for an elliptic-curve key exchange: the local key pair in ecPrivateKey and the
 * curve plus peer public key in ecParams. The curve must be set first, through setCurveId,
 * setCurve or setParams, because each of those creates ecParams on demand. loadPrivateKey,
 * setPeerKey and getCurveId all read ecParams and fail if it was never created. getSharedSecret
 * passes both objects to CipherEngine.ecdhDerive. Curve ids are stored in an internal numbering
 * and converted to and from TLS ids at the public edges.
 */
package SelveVik;

import java.math.BigInteger;

class EccParameters extends DhKeyExchange {
  private EcKeyParams ecPrivateKey = null;
  private EcKeyParameters ecParams = null;
  public byte[] getFirstValue() {
    // Raw keys return their stored public key bytes; any other key is encoded from its point with
    // the flag false.
    return this.ecPrivateKey.isRaw() ? this.ecPrivateKey.publicKey : this.ecPrivateKey.encodePoint(false);
  }
  public byte[] getFirstValueBytes() {
    return getFirstValue();
  }
  public void setFirstValue(BigInteger a) {}
  public void setSecondValue(BigInteger b) {}
  public void computeSharedSecret() {}
  /**
   * The bits argument is not read. The key size follows from the curve already held in ecParams.
   */
  public void generateKeyPairOfSize(int bits) throws ProtocolException {
    loadPrivateKey();
  }
  public byte[] getSharedSecret() {
    return CipherEngine.ecdhDerive(this.ecPrivateKey, this.ecParams);
  }
  public byte[] getSharedSecretBytes() {
    return getSharedSecret();
  }
  public void loadPrivateKey() throws ProtocolException {
    this.ecPrivateKey = CipherEngine.generateEdDsaKey(this.ecParams.curve);
  }
  public void setPrivateKey(EcKeyParams key) {
    this.ecPrivateKey = key;
  }
  /**
   * keySize is in bits. A 32-byte raw key gives 256. A decoded point gives its X length times 8,
   * or 0 when decodePoint leaves publicX null.
   */
  public void setPeerKey(byte[] bytes) {
    if(this.ecParams.isRaw()) {
      this.ecParams.publicKey = bytes;
      this.keySize = bytes.length * 8;
    } else {
      this.ecParams.decodePoint(bytes);
      this.keySize = (this.ecParams.publicX == null) ? 0 : (this.ecParams.publicX.length * 8);
    }
  }
  /**
   * Copies params into the existing or newly made ecParams, passing false, and then takes keySize
   * from the result.
   */
  public void setParams(EcKeyParams params) {
    if(this.ecParams == null)
      this.ecParams = new EcKeyParameters();
    this.ecParams.copyFrom(params, false);
    this.keySize = this.ecParams.getKeySize();
  }
  public void setCurveId(int id) {
    if(this.ecParams == null)
      this.ecParams = new EcKeyParameters();
    this.ecParams.curve = id;
  }
  /**
   * id is a TLS curve id. When updateKeySize is true, strength is set to that TLS id itself, not
   * to a bit count.
   */
  public void setCurve(int id, boolean updateKeySize) {
    setCurveId(fromTlsId(id));
    if(updateKeySize)
      this.strength = id;
  }
  public int getCurveId() {
    return toTlsId(this.ecParams.curve);
  }
  /**
   * The mapping is many-to-one: internal 3 and 5 both give 29, and 4 and 6 both give 30. So
   * toTlsId(3) is 29, but fromTlsId(29) is 5. Ids without a case throw ProviderException.
   */
  public static int toTlsId(int id) {
    int result;
    switch(id) {
      case 0:
        result = 23;
        return result;
      case 1:
        result = 24;
        return result;
      case 2:
        result = 25;
        return result;
      case 3:
        result = 29;
        return result;
      case 5:
        result = 29;
        return result;
      case 4:
        result = 30;
        return result;
      case 6:
        result = 30;
        return result;
    }
    throw new ProviderException("Unknown ECC curve algorithm.");
  }
  /**
   * Only five TLS ids are accepted. Each one maps back to a single internal id, and any other id
   * throws ProviderException.
   */
  public static int fromTlsId(int id) {
    int result;
    switch(id) {
      case 23:
        result = 0;
        return result;
      case 24:
        result = 1;
        return result;
      case 25:
        result = 2;
        return result;
      case 29:
        result = 5;
        return result;
      case 30:
        result = 6;
        return result;
    }
    throw new ProviderException("Unknown TLS ECC curve id.");
  }
}
