package SelveVik;

/**
 * RSA key parameters as big-endian unsigned bytes (RFC 8017): the public part is the modulus and
 * public exponent; a private key adds the private exponent and the CRT values, which may be null.
 */
class RsaKeyData {

    public byte[] modulus;
    public byte[] publicExponent;
    public byte[] privateExponent;
    public byte[] primeP;
    public byte[] primeQ;
    // d mod (p - 1)
    public byte[] primeExponentP;
    // d mod (q - 1)
    public byte[] primeExponentQ;
    // q^-1 mod p
    public byte[] crtCoefficient;
}
