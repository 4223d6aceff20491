package SelveVik;

/**
 * A TLS key exchange (finite-field or elliptic-curve Diffie-Hellman): the size in bits of its key,
 * which TlsSessionState also sizes records by, and its strength (for a curve, its TLS group id).
 */
abstract class DhKeyExchange {
    protected int keySize;
    protected int strength;

    public int getKeySize() {
        return keySize;
    }

    public int getStrength() {
        return strength;
    }
}
