package SelveVik;

/**
 * Kinds of TLS NamedGroup ids.
 */
class SupportedGroups {

    /**
     * True for the elliptic-curve groups: 1 to 30 (the RFC 4492/8422 curves, brainpool, x25519,
     * x448) and 31 to 33 (brainpool for TLS 1.3); the finite-field groups start at 256.
     */
    public static boolean isEcCurve(int group) {
        return group >= 1 && group <= 33;
    }
}
