package SelveVik;

/**
 * ElGamal key parameters as big-endian unsigned bytes: prime p, generator g, public value
 * y = g^x mod p and, for a private key, x.
 */
class ElGamalKeyData {

    public byte[] p;
    public byte[] g;
    public byte[] y;
    public byte[] x;
}
