package SelveVik;

/**
 * TLS NamedGroup ids of the elliptic curves (RFC 8422, RFC 7027, RFC 8446), by curve name or OID.
 */
class NamedCurve {

    /** The group id for a curve name or dotted OID, or -1 when the curve has none. */
    public static int idOf(String curve) {
        if (curve == null) {
            return -1;
        }
        String name = curve.toLowerCase();
        if (name.equals("secp256r1") || name.equals("prime256v1") || name.equals("p-256") || name.equals("1.2.840.10045.3.1.7")) {
            return 23;
        } else if (name.equals("secp384r1") || name.equals("p-384") || name.equals("1.3.132.0.34")) {
            return 24;
        } else if (name.equals("secp521r1") || name.equals("p-521") || name.equals("1.3.132.0.35")) {
            return 25;
        } else if (name.equals("secp256k1") || name.equals("1.3.132.0.10")) {
            return 22;
        } else if (name.equals("brainpoolp256r1") || name.equals("1.3.36.3.3.2.8.1.1.7")) {
            return 26;
        } else if (name.equals("brainpoolp384r1") || name.equals("1.3.36.3.3.2.8.1.1.11")) {
            return 27;
        } else if (name.equals("brainpoolp512r1") || name.equals("1.3.36.3.3.2.8.1.1.13")) {
            return 28;
        } else if (name.equals("x25519") || name.equals("1.3.101.110")) {
            return 29;
        } else if (name.equals("x448") || name.equals("1.3.101.111")) {
            return 30;
        }
        return -1;
    }
}
