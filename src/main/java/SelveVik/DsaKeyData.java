package SelveVik;

/**
 * DSA key parameters as big-endian unsigned bytes (FIPS 186): domain parameters p, q, g, the
 * public value y and, for a private key, x. seed and counter are the domain generation values,
 * j the cofactor (p - 1) / q, as in the XML DSAKeyValue.
 */
class DsaKeyData {

    public byte[] p;
    public byte[] q;
    public byte[] g;
    public byte[] y;
    public byte[] x;
    public byte[] j;
    public byte[] seed;
    public byte[] counter;
    public int version;
}
