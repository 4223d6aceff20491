package SelveVik;

/**
 * An elliptic-curve key: the curve (a name such as "secp256r1" or its OID), the public point as
 * encoded (SEC 1 or the raw Edwards/Montgomery form) and the key type.
 */
class EcKey {
    public String curve;
    public byte[] publicPoint;
    public int keyType;

    public void setCurve(String curve) {
        this.curve = curve;
    }

    public void setPublicPoint(byte[] publicPoint) {
        this.publicPoint = publicPoint;
    }
}
