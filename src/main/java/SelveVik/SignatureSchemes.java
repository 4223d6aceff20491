package SelveVik;

/**
 * TLS signature scheme code points: the TLS 1.3 names of RFC 8446 section 4.2.3 (with the short
 * rsa_pss_shaNNN form the settings use for rsa_pss_rsae_shaNNN), and the TLS 1.2 "hash-signature"
 * pairs of RFC 5246 section 7.4.1.4.1 (hash byte, then signature byte).
 */
final class SignatureSchemes {

    private static final String[] NAMES = {"rsa_pkcs1_sha1", "ecdsa_sha1", "rsa_pkcs1_sha256", "rsa_pkcs1_sha384",
            "rsa_pkcs1_sha512", "ecdsa_secp256r1_sha256", "ecdsa_secp384r1_sha384", "ecdsa_secp521r1_sha512",
            "rsa_pss_rsae_sha256", "rsa_pss_rsae_sha384", "rsa_pss_rsae_sha512", "ed25519", "ed448",
            "rsa_pss_pss_sha256", "rsa_pss_pss_sha384", "rsa_pss_pss_sha512"};
    private static final int[] CODES = {0x0201, 0x0203, 0x0401, 0x0501, 0x0601, 0x0403, 0x0503, 0x0603, 0x0804, 0x0805,
            0x0806, 0x0807, 0x0808, 0x0809, 0x080A, 0x080B};
    private static final String[] HASHES = {"md5", "sha1", "sha224", "sha256", "sha384", "sha512"};
    private static final String[] SIGNATURES = {"rsa", "dsa", "ecdsa"};

    private SignatureSchemes() {
    }

    /** The two-byte code of a scheme name; an unknown name is an error. */
    static int codeOf(String name) {
        String lower = name.trim().toLowerCase();
        if (lower.startsWith("rsa_pss_sha")) {
            lower = "rsa_pss_rsae_" + lower.substring("rsa_pss_".length());
        }
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(lower)) {
                return CODES[i];
            }
        }
        int dash = lower.indexOf('-');
        if (dash > 0) {
            int hash = indexOf(HASHES, lower.substring(0, dash));
            int signature = indexOf(SIGNATURES, lower.substring(dash + 1));
            if (hash >= 0 && signature >= 0) {
                return ((hash + 1) << 8) | (signature + 1);
            }
        }
        throw new ProviderException(202, "Unknown signature algorithm: " + name + ".");
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
